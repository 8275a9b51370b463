/*
 * Status and exit codes kept in MemoryStorage and returned by Caller through System.exit.
 * INITIALIZE remains only if no step records an outcome, and NO_RECORD_FOUND means the select
 * matched no rows.
 */
package com.braledex.getfileapi.service;

public class CommonConstants {

	public static final int SUCCESSFUL = 0;
	public static final int NO_RECORD_FOUND = 4;
	public static final int INITIALIZE = 99;
	public static final int EXCEPTION_FIRST_LAYER_ERROR = 1;
	public static final int RAW_DATA_BYTE_TO_STRING_CONVERSION_ERROR = 2;
	public static final int TRANSCODE_BYTE_TO_STRING_CONVERSION_ERROR = 3;
	public static final int DB2_CONNECTION_ERROR = 5;
	public static final int SELECT_SQL_EXECUTION_ERROR = 6;
	public static final int INSERT_SQL_EXECUTION_ERROR = 7;
	public static final int UNABLE_TO_LOAD_JDBC_AS400_DRIVER = 8;
	public static final int INVALID_INPUT_DATA = 9;

}
