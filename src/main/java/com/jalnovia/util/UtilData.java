/*
 * Holds shared string constants grouped into nested interfaces: date and time patterns, result
 * codes with their message texts, transfer types, file type markers and suffixes, directory names
 * and path separators. There are no methods; callers read fields directly, for example
 * UtilData.ERR_CODE.ERR_1001. Nested interfaces and interface fields are implicitly public and
 * static, so every field is a public static final constant.
 */
package com.jalnovia.util;

import java.io.File;

public interface UtilData {

	// 通用正则表达式
	static interface PARAM_PATTERN {
		/**
		 * Checks day counts per month and allows 0229 only in leap years. For example, 20240229
		 * matches through the "24" year ending, 20000229 matches through the century branch, and
		 * 19000229 fails both branches.
		 */
		public static final String YYYYMMDD = "^(?:(?!0000)[1-9][0-9]{3}(?:(?:0[1-9]|1[0-2])(?:0[1-9]|1[0-9]|2[0-8])|(?:0[13-9]|1[0-2])(?:29|30)|(?:0[13578]|1[02])31)|(?:[0-9]{2}(?:0[48]|[2468][048]|[13579][26])|(?:0[48]|[2468][048]|[13579][26])00)0229)$";
		/**
		 * Month-level date written with day 00, so 20240300 matches while 20240301 does not.
		 */
		public static final String YYYYMM00 = "^(?!0000)[1-9][0-9]{3}(0[1-9]|1[0-2])00$";
		public static final String YYYYMM = "^(?!0000)[1-9][0-9]{3}(0[1-9]|1[0-2])$";
		/**
		 * Dashed form of the same leap-year rules, but the year part is [0-9]{4}, so a leading
		 * zero year such as 0999-01-01 passes here while 09990101 fails YYYYMMDD.
		 */
		public static final String YYYY_MM_DD = "^(?:(?!0000)[0-9]{4}-(?:(?:0[1-9]|1[0-2])-(?:0[1-9]|1[0-9]|2[0-8])|(?:0[13-9]|1[0-2])-(?:29|30)|(?:0[13578]|1[02])-31)|(?:[0-9]{2}(?:0[48]|[2468][048]|[13579][26])|(?:0[48]|[2468][048]|[13579][26])00)-02-29)$";
		public static final String YYYY_MM = "^(?!0000)[1-9][0-9]{3}-(0[1-9]|1[0-2])$";
		/**
		 * 24-hour HHmmss time with no separators, so 235959 matches and 240000 does not.
		 */
		public static final String DEADLINE = "^(([0-1][0-9])|2[0-3])[0-5][0-9][0-5][0-9]$";

	}

	// 程序报错信息描述 以各种命令分别定义在不同接口中
	static interface ERR_DESC {

		// 程序正常执行命令 可以在这里定义正常信息的描述
		public static final String ERR_0000_DOWNLOAD_SUCCESS = "Download successful.";

		/**
		 * The ERR_0000_* texts all pair with the single code ERR_CODE.ERR_0000.
		 */
		public static final String ERR_0000_OK = "OK";

		public static final String ERR_0000_PASS = "PASS";

		// 程序执行异常命令 可以在这里定义错误信息的描述
		public static final String ERR_1000_1 = "Compressed data file not exist.";

		/**
		 * ERR_1000_1 and ERR_1000_2 share the code ERR_CODE.ERR_1000; the other texts pair with
		 * the code of the same suffix.
		 */
		public static final String ERR_1000_2 = "Uncompressed data file not exist.";

		public static final String ERR_1001 = "Uncompress data file error.";

		public static final String ERR_1002 = "Record count is different with the validation files.";
		
		public static final String ERR_1003 = "File size is different with the validation files.";
		
		public static final String ERR_1004 = "Record"
				+ "\u00a0Format\u00a0"
				+ "Not\u00a0Match\u00a0"
				+ "Interface\u00a0Specification "
				+ "File\u00a0format\u00a0is\u00a0different\u00a0with\u00a0interface.";

		/**
		 * Like ERR_1004, this mixes non-breaking spaces with a single ordinary space between its
		 * two sentences.
		 */
		public static final String ERR_1005 = "Records\u00a0Exceed\u00a0Normal\u00a0Threshold "
				+ "Records\u00a0count\u00a0is\u00a0over\u00a0the\u00a0normal\u00a0threshold.";

		public static final String ERR_1006 = "There were errors during downloading.";
		
		public static final String ERR_2000 = "No record in the validation file.";

		public static final String ERR_2001 = "Some data files in the validation file download failed.";
		
		public static final String ERR_2002 = "No data file exists.";
		
		public static final String ERR_2003 = "Some data files validate failed.";
		
		public static final String ERR_2004 = "Rename the tmp file to normal failed.";
		
		public static final String ERR_2005 = "Failed to read the content of the CHK file.";
		
		public static final String ERR_99 = "The number of parameters is not correct.";

	}

	// 程序正常执行退出码 及 执行异常情况下的错误码 以各种命令分别定义在不同接口中
	static interface ERR_CODE {

		// 程序正常执行 可以根据情况自行定义错误码
		public static final String ERR_0000 = "0000";

		// 程序执行异常 可以根据情况自行定义错误码
		public static final String ERR_1000 = "1000";

		/**
		 * These codes are strings, so compare them with equals rather than ==.
		 */
		public static final String ERR_1001 = "1001";

		public static final String ERR_1002 = "1002";

		public static final String ERR_1003 = "1003";
		
		public static final String ERR_1004 = "1004";
		
		public static final String ERR_1005 = "1005";

		public static final String ERR_1006 = "1006";

		public static final String ERR_2000 = "2000";

		public static final String ERR_2001 = "2001";
		
		public static final String ERR_2002 = "2002";
		
		public static final String ERR_2003 = "2003";
		
		public static final String ERR_2004 = "2004";
		
		public static final String ERR_2005 = "2005";
		
		/**
		 * Only two digits long, unlike the four-digit codes around it.
		 */
		public static final String ERR_99 = "99";

		// 程序正常执行
		public static final String ERR_3001 = "3001";

		// 程序执行异常
		public static final String ERR_3002 = "3002";

	}
	
	/**
	 * 文件下载类型，FTP，SFTP
	 * 
	 */
	static interface FTP_TYPE {

		/**
		 * Upper-case values, so a case-sensitive comparison with "ftp" fails.
		 */
		public static final String FTP = "FTP";

		public static final String SFTP = "SFTP";

	}
	
	/**
	 * 文件的类型：数据文件，校验文件
	 * */
	static interface FILE_TYPE {
		// 文件类型：校验文件
		public static final String CHECK_FILE = "0";
		// 文件类型：数据文件
		public static final String DAT_FILE = "1";
		// 校验文件文件后缀
		public static final String CHK_TYPE = ".CHK";
		// 数据文件文件后缀
		public static final String DAT_TYPE = ".DAT";
		/**
		 * A name ending in .DAT.gz also ends with neither DAT_TYPE nor CHK_TYPE, so a suffix check
		 * on DAT_TYPE alone misses compressed files.
		 */
		public static final String DAT_gz_TYPE = ".DAT.gz";
	}
	
	/**
	 * 文件的下载状态：Database INTERFACE_FILE_LOG FILE_STATUS
	 * */
	static interface FILE_STATUS {
		// 未下载
		public static final String NOT_DOWNLOAD = "0";
		// 下载成功
		public static final String DOWNLOAD_SUCCESS = "1";
		// 验证通过
		public static final String VALIDATE_SUCCESS = "2";
		// 验证失败
		public static final String VALIDATE_FAILED = "3";
		// 入库成功
		public static final String LOAD_SUCCESS =  "4";
		// 入库失败
		public static final String LOAD_FAILED = "5";
		// 下载失败
		public static final String DOWNLOAD_FAILED =  "99";
	}
	
	/**
	 * 文件路径相关的目录名
	 */
	static interface FILE_PATH_PARAM {
		// 待加载文件目录名
		public static final String STAGE = "staging";
		// 临时文件目录名
		public static final String SOURCE = "source";
		// 坏数据记录文件目录名
		public static final String BAD = "bad";
		// CHK文件损坏时移动的目录
		public static final String CORRUPTION = "corruption";
		/**
		 * Plain directory names with no separator; a path is built by joining them with a value
		 * from FILE_SEPARATOT.
		 */
		public static final String BAK = "bak";
		public static final String BAK2 = "bak2";
		public static final String DUP = "dup";
		public static final String DUP2 = "dup2";
	}
	
	/**
	 * 路径分隔符等
	 */
	static interface FILE_SEPARATOT {
		// 文件路径分隔符
		public static final String SEPARATOR = File.separator;
		
		/**
		 * Fixed forward slash whatever the host system, while SEPARATOR follows the local JVM and
		 * is a backslash on Windows.
		 */
		public static final String LINUX_SEPARATOR = "/";
	}

}
