-- INTERFACE_FILE_LOG: one row per interface file, written by com.jalnovia.util.DBUtil and the
-- download and validate threads.
-- FILE_TYPE: 0 check file, 1 data file.
-- FILE_STATUS: 0 not downloaded, 1 downloaded, 2 validated, 3 validation failed, 99 download failed.
CREATE TABLE IF NOT EXISTS INTERFACE_FILE_LOG (
    FILE_NAME        VARCHAR(255)  NOT NULL,
    TENANT_ID        VARCHAR(64)   NOT NULL,
    INTERFACE_CODE   VARCHAR(64),
    DATA_DATE        VARCHAR(32),
    SERIAL_NUMBER    VARCHAR(64),
    FILE_TYPE        VARCHAR(2),
    REMOTE_PATH      VARCHAR(1024),
    LOCAL_PATH       VARCHAR(1024),
    FILE_STATUS      VARCHAR(4),
    THEORETICAL_LINE BIGINT        DEFAULT 0,
    THEORETICAL_SIZE BIGINT        DEFAULT 0,
    ACTUAL_LINE      BIGINT        DEFAULT 0,
    ACTUAL_SIZE      BIGINT        DEFAULT 0,
    ERR_CODE         VARCHAR(16),
    EXCEPTION_INFO   VARCHAR(1024),
    PROC_TIME        DATETIME,
    KEY IDX_INTERFACE_FILE_LOG_NAME (FILE_NAME, TENANT_ID)
);
