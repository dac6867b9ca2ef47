/*
 * Records file-processing status in the INTERFACE_FILE_LOG table through a ConnectionPool, with
 * connection settings read once from properties when the class loads. initConnectionPool builds
 * the pool; the two record writers build parameterised SQL and pass it to the private varargs
 * executeUpdate, and getFileStatus reads the newest status. Each operation borrows a connection,
 * keeps its statement and result set in a fresh DBUtil instance, and then calls close, which
 * releases them and returns the connection. Every static operation except closeConnectionPool and
 * initConnectionPool is synchronized on the class, so only one runs at a time. SQL failures are
 * logged and reported through TraceLogUtil instead of being thrown.
 */
package com.jalnovia.util;

import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.ValueCheck;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBUtil
{
    /**
     * Bound into TENANT_ID by every insert, update and query here, so rows of other tenants are
     * neither read nor changed.
     */
    private static final String TENANT = Property.getValue("TENANT");

    private static Logger logger = Logger.getLogger(DBUtil.class);

    private static String ssDriver = Property.getValue("ssDriver");

    private static String ssURL = Property.getValue("ssURL");

    private static String ssHost = Property.getValue("ssHost");

    private static String ssPort = Property.getValue("ssPort");

    private static String ssDB = Property.getValue("ssDB");

    /**
     * User and password are stored encoded in the properties and decoded once, when the class is
     * initialised.
     */
    private static String ssUser = EncryptUtil.decode(Property.getValue("ssUser"));

    private static String ssPassword = EncryptUtil.decode(Property.getValue("ssPassword"));

    /**
     * Instance fields only so that close can release them; each static operation creates its own
     * DBUtil, so no two calls share them.
     */
    private PreparedStatement stat = null;

    private ResultSet rs = null;

    public DBUtil()
    {

    }

    /**
     * Create connection pool
     * 
     * @return
     */
    public static ConnectionPool initConnectionPool()
    {
        String driver;
        String url;
        if (!ValueCheck.isTrimNullEmpty(ssDriver) && !ValueCheck.isTrimNullEmpty(ssURL))
        {
            driver = ssDriver;
            url = ssURL;
        }
        else
        {
            driver = "com.mysql.jdbc.Driver";
            url = "jdbc:mysql://" + ssHost + ":" + ssPort + "/" + ssDB;
        }
        ConnectionPool connPool = new ConnectionPool(driver, url, ssUser, ssPassword);
        // A failure in createPool is logged and reported, not thrown, and the pool object is
        // returned either way.
        try
        {
            connPool.createPool();
        }
        catch (Exception e)
        {
            logger.error("Fail to create connection pool.");
            logger.error(e.getMessage());
            logger.error(e, e);
            TraceLogUtil.trackLog("ERR_203", 13, "Fail to create connection pool:" + e.getMessage());
        }
        return connPool;
    }

    /**
     * 关闭结果集、语句并归还连接
     */
    private void close(ConnectionPool connPool, Connection conn)
    {
        try
        {
            // The result set is closed before its statement, and each field is set to null so a
            // repeated close skips it.
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
            if (stat != null)
            {
                stat.close();
                stat = null;
            }
            logger.debug("Close DB connection Successfully.");
        }
        catch (Exception e)
        {
            logger.error("Close DB connection failed.");
            logger.error(e.getMessage());
            logger.error(e, e);
            TraceLogUtil.trackLog("ERR_204", 13, "Close DB connection failed:" + e.getMessage());
        }
        finally
        {
            // Done in finally so the connection goes back to the pool even when closing the result
            // set or statement throws.
            if (conn != null)
            {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Record file download status to INTERFACE_FILE_LOG
     * 
     * @param connPool
     * @param paramMap
     * @return
     */
    public synchronized static int insertFileLog(ConnectionPool connPool, Map<String, String> paramMap)
    {
        // Nine placeholders, then literal zeros for THEORETICAL_LINE, THEORETICAL_SIZE,
        // ACTUAL_LINE and ACTUAL_SIZE, then ERR_CODE and EXCEPTION_INFO placeholders, with
        // PROC_TIME set by NOW(); the eleven values below must follow this order.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO INTERFACE_FILE_LOG (FILE_NAME,TENANT_ID,INTERFACE_CODE,DATA_DATE");
        sql.append(",SERIAL_NUMBER,FILE_TYPE,REMOTE_PATH,LOCAL_PATH,FILE_STATUS,THEORETICAL_LINE,THEORETICAL_SIZE");
        sql.append(",ACTUAL_LINE,ACTUAL_SIZE,ERR_CODE,EXCEPTION_INFO,PROC_TIME) VALUES (");
        sql.append("?,?,?,?,?,?,?,?,?");
        sql.append(",0,0,0,0");
        sql.append(",?,?,NOW())");

        // Returns the inserted row count, 1 on success and 0 when the statement failed; a key
        // absent from paramMap binds null.
        return executeUpdate(connPool, sql.toString(),
                paramMap.get("FILE_NAME"),
                String.valueOf(TENANT),
                paramMap.get("INTERFACE_CODE"),
                paramMap.get("DATA_DATE"),
                paramMap.get("SERIAL_NUMBER"),
                paramMap.get("FILE_TYPE"),
                paramMap.get("REMOTE_PATH"),
                paramMap.get("LOCAL_PATH"),
                paramMap.get("FILE_STATUS"),
                paramMap.get("ERR_CODE"),
                paramMap.get("EXCEPTION_INFO"));
    }

    /**
     * Update the file_status in INTERFACE_FILE_LOG
     * 
     * @param dataFileName
     * @param newStatus
     * @return
     */
    public synchronized static int updateFileStatus(ConnectionPool connPool, String dataFileName, String newStatus, String errorCode, String errorDesc)
    {
        // Changes every row with this file name for the tenant, not just the newest, so the count
        // returned can exceed 1.
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE INTERFACE_FILE_LOG");
        sql.append(" SET FILE_STATUS = ?,");
        sql.append(" ERR_CODE = ?,");
        sql.append(" EXCEPTION_INFO = ?,");
        sql.append(" PROC_TIME = NOW()");
        sql.append(" WHERE FILE_NAME = ?");
        sql.append(" AND TENANT_ID = ?");

        // Argument order matches the placeholders: status, error code, description, file name,
        // tenant.
        return executeUpdate(connPool, sql.toString(),
                String.valueOf(newStatus),
                errorCode,
                errorDesc,
                String.valueOf(dataFileName),
                String.valueOf(TENANT));
    }

    /**
     * 执行数据库更新
     */
    public synchronized static int executeUpdate(ConnectionPool connPool, String sql)
    {
        // An empty array binds nothing, so the SQL must contain no placeholders.
        return executeUpdate(connPool, sql, new String[0]);
    }

    // binds the given values to the statement's placeholders in order
    private synchronized static int executeUpdate(ConnectionPool connPool, String sql, String... params)
    {
        logger.debug("sql:" + sql);
        DBUtil db = new DBUtil();
        int count = 0;
        Connection conn = null;
        try
        {
            conn = connPool.getConnection();
            db.stat = conn.prepareStatement(sql);
            // JDBC parameter indexes start at 1, so params[0] fills the first placeholder.
            for (int i = 0; i < params.length; i++)
            {
                db.stat.setString(i + 1, params[i]);
            }
            // count stays 0 if a SQLException is caught; other exceptions propagate after finally
            // has returned the connection.
            count = db.stat.executeUpdate();
        }
        catch (SQLException e)
        {
            logger.error("Failed to execute update:" + sql);
            logger.error(e.getMessage());
            logger.error(e, e);
            TraceLogUtil.trackLog("ERR_205", 13, "Failed to execute update:" + sql + " " + e.getMessage());
        }
        finally
        {
            db.close(connPool, conn);
        }
        return count;
    }

    /**
     * Get the newest record which contains specified fileName in
     * INTERFACE_FILE_LOG
     * 
     * @param fileName
     * @return
     */
    public synchronized static String getFileStatus(ConnectionPool connPool, String fileName)
    {
        StringBuffer sql = new StringBuffer();
        // Stays empty both when no row matches and when the query fails.
        String result = "";
        sql.append(" SELECT FILE_STATUS FROM INTERFACE_FILE_LOG ");
        sql.append(" WHERE FILE_NAME = ?");
        sql.append(" AND TENANT_ID = ?");
        // Descending PROC_TIME puts the newest record first, and only that first row is read.
        sql.append(" ORDER BY PROC_TIME DESC");

        DBUtil db = new DBUtil();
        Connection conn = null;
        try
        {
            conn = connPool.getConnection();
            db.stat = conn.prepareStatement(sql.toString());
            db.stat.setString(1, String.valueOf(fileName));
            db.stat.setString(2, String.valueOf(TENANT));
            db.rs = db.stat.executeQuery();
            // query the newest record.
            if (db.rs.next())
            {
                result = db.rs.getString(1);
            }
        }
        catch (SQLException e)
        {
            logger.error("Fail to get file status:" + sql);
            logger.error(e.getMessage());
            logger.error(e, e);
            TraceLogUtil.trackLog("ERR_205", 13, "Failed to execute query:" + sql + " " + e.getMessage());
        }
        finally
        {
            db.close(connPool, conn);
        }
        return result;
    }

    /**
     * Shuts down the whole pool; a failure is logged and reported under the same code as close.
     */
    public static void closeConnectionPool(ConnectionPool connPool)
    {
        try
        {
            connPool.closeConnectionPool();
        }
        catch (SQLException e)
        {
            logger.error("Close DB connection failed.");
            logger.error(e.getMessage());
            logger.error(e, e);
            TraceLogUtil.trackLog("ERR_204", 13, "Close DB connection failed:" + e.getMessage());
        }
    }
}
