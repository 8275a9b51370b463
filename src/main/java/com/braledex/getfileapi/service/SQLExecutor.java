/*
 * Builds and runs the two SQL statements of a run. The first selects log rows newer than a
 * caller-given timestamp from library srclibl, and the second inserts the converted rows into
 * DSCFPMPF in the same library as one multi-row statement. Inputs are checked before they are
 * joined into the SQL text, and failures are reported through MemoryStorage rather than thrown.
 * The select's column labels and the rows built from it are what InsertExecute receives.
 */
package com.braledex.getfileapi.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class SQLExecutor {

	/**
	 * Returns an open result set, or null after setting INVALID_INPUT_DATA or
	 * SELECT_SQL_EXECUTION_ERROR.
	 */
	public static ResultSet SelectExecute(String date, String time, String srclibl, Connection con){

		ResultSet rsselect = null;

		String stime = null;

		//Prepare Time
		if(time.length() == 0){
			// Time is left-padded with zeros to six digits, so 930 becomes 000930. Input longer
			// than six characters leaves stime null and is rejected below.
			stime = "000000";

		}else if(time.length() == 1){
			stime = "00000" + time;

		}else if(time.length() == 2){
			stime = "0000" + time;

		}else if(time.length() == 3){
			stime = "000" + time;

		}else if(time.length() == 4){
			stime = "00" + time;

		}else if(time.length() == 5){
			stime = "0" + time;

		}else if(time.length() == 6){
			stime = time;

		}

		// Requires exactly 8 date digits and 6 time digits, all digits, plus an acceptable library
		// name. The 14-digit timestamp goes into the SQL unquoted, and the library becomes part of
		// the table names.
		if(date.length() == 8 && !date.isEmpty() && stime != null && stime.length() == 6 && !stime.isEmpty()
				&& (date + stime).chars().allMatch(Character::isDigit) && isLibraryName(srclibl)){

			//Prepare timestamp
			String timestamp = date + stime;

			//Build Select Sql Statement
			String sqlSelectStmt = "Select A.DATE_LOGD, A.TIME_LOGD, A.TIMS_LOGD, A.REF_CONN, A.REF_REQS, Cast(A.RAW_DATA as char(2000)) as HOST_TXCD, B.COMP_FLAG, A.ENTRY_SIZE, B.PH_MMAP as MNEC_FLAG, Cast(A.RAW_DATA as char(2000)) as RAW_DATA from " +
					srclibl  + "/CM A, " + srclibl  + "/KS B " +
					"where " +
					"A.REF_CONN = B.REF_CONN " +
					"and A.REF_REQS = B.REF_REQS " +
					"and A.REF_NODE = B.REF_NODE " +
					"and A.SERVER_NAME = B.SERVER_NAME " +
					"and A.ENTRY_TYPE = 'S' " +
					"and A.CODEPAGE = 'ASCII' " +
					"and A.THREA00001 = 'JAVAEP' " +
					"and (substr(B.PH_MMAP,1,7) = 'AFS1600' " +
					"or substr(B.PH_MMAP,1,7) = 'AFS0200') " +
					"and B.COMP_FLAG = 'T' " +
					"and cast(case length(cast( " +
					"A.DATE_LOGD as varchar(8))) " +
					"when 0 then '00000000' " +
					"when 1 then '0000000' || cast(A.DATE_LOGD as varchar(8)) " +
					"when 2 then '000000'  || cast(A.DATE_LOGD as varchar(8)) " +
					"when 3 then '00000'   || cast(A.DATE_LOGD as varchar(8)) " +
					"when 4 then '0000'    || cast(A.DATE_LOGD as varchar(8)) " +
					"when 5 then '000'     || cast(A.DATE_LOGD as varchar(8)) " +
					"when 6 then '00'      || cast(A.DATE_LOGD as varchar(8)) " +
					"when 7 then '0'       || cast(A.DATE_LOGD as varchar(8)) " +
					"else                     cast(A.DATE_LOGD as varchar(8)) " +
					"end || case length(cast(A.TIME_LOGD as varchar(6))) " +
					"when 0 then '000000' " +
					"when 1 then '00000' || cast(A.TIME_LOGD as varchar(6)) " +
					"when 2 then '0000'  || cast(A.TIME_LOGD as varchar(6)) " +
					"when 3 then '000'   || cast(A.TIME_LOGD as varchar(6)) " +
					"when 4 then '00'    || cast(A.TIME_LOGD as varchar(6)) " +
					"when 5 then '0'     || cast(A.TIME_LOGD as varchar(6)) " +
					"else                   cast(A.TIME_LOGD as varchar(6)) " +
					"end as timestamp) > cast(cast( " + timestamp + " " +
					"as varchar(14)) as timestamp) " +
					"and " +
					"cast(case length(cast( " +
					"A.DATE_LOGD as varchar(8))) " +
					"when 0 then '00000000' " +
					"when 1 then '0000000' || cast(A.DATE_LOGD as varchar(8)) " +
					"when 2 then '000000'  || cast(A.DATE_LOGD as varchar(8)) " +
					"when 3 then '00000'   || cast(A.DATE_LOGD as varchar(8)) " +
					"when 4 then '0000'    || cast(A.DATE_LOGD as varchar(8)) " +
					"when 5 then '000'     || cast(A.DATE_LOGD as varchar(8)) " +
					"when 6 then '00'      || cast(A.DATE_LOGD as varchar(8)) " +
					"when 7 then '0'       || cast(A.DATE_LOGD as varchar(8)) " +
					"else                     cast(A.DATE_LOGD as varchar(8)) " +
					"end || case length(cast(A.TIME_LOGD as varchar(6))) " +
					"when 0 then '000000' " +
					"when 1 then '00000' || cast(A.TIME_LOGD as varchar(6)) " +
					"when 2 then '0000'  || cast(A.TIME_LOGD as varchar(6)) " +
					"when 3 then '000'   || cast(A.TIME_LOGD as varchar(6)) " +
					"when 4 then '00'    || cast(A.TIME_LOGD as varchar(6)) " +
					"when 5 then '0'     || cast(A.TIME_LOGD as varchar(6)) " +
					"else                   cast(A.TIME_LOGD as varchar(6)) " +
					"end as timestamp) <= (select current timestamp - 5 second " +
					"from sysibm.sysdummy1) " + 
					"order by A.DATE_LOGD, A.TIME_LOGD, A.TIMS_LOGD ";

			//Select Sql Statement
			Statement stmtselect = null;

			try{
				//Execute Statement
				stmtselect = con.createStatement();
				// Joins CM and KS on connection, request, node and server, and keeps entries of
				// type S with COMP_FLAG T and PH_MMAP starting AFS1600 or AFS0200. It selects rows
				// whose zero-padded DATE_LOGD plus TIME_LOGD is after the given timestamp and at
				// least five seconds before the database's current time, oldest first. RAW_DATA is
				// cast twice so that separate HOST_TXCD and RAW_DATA columns exist.
				rsselect = stmtselect.executeQuery(sqlSelectStmt);

			}catch(SQLException ex){
				ex.printStackTrace();
				MemoryStorage.setStatus(CommonConstants.SELECT_SQL_EXECUTION_ERROR);
			}
		} else{
			// Any failed check in the condition above ends here without touching the database.
			MemoryStorage.setStatus(CommonConstants.INVALID_INPUT_DATA);
		}

		return rsselect;
	}

	/**
	 * Accepts 1 to 10 characters. The first is a letter, $, # or @, and the rest may also be
	 * digits, underscores or dots. Null is rejected.
	 */
	private static boolean isLibraryName(String name){
		return name != null && name.matches("[A-Za-z$#@][A-Za-z0-9$#@_.]{0,9}");
	}

	public static void InsertExecute(String[] columnLabels, ArrayList<String[]> arrresult, String srclibl, Connection con){
		// Checked again because the library is joined into the target table name.
		if(!isLibraryName(srclibl)){
			MemoryStorage.setStatus(CommonConstants.INVALID_INPUT_DATA);
			return;
		}

		//Build Insert Sql Statement
		StringBuilder sqlInsStmt = new StringBuilder();
		//Append Label
		StringBuilder sqlInsLabel = new StringBuilder();
		//Append Value
		StringBuilder sqlInsValue = new StringBuilder();

		//Build Column
		for (int i = 1; i <= columnLabels.length; i++){
			// ENTRY_SIZE is dropped from the column list and, in the loop below, from every value
			// tuple.
			if(!columnLabels[i-1].equalsIgnoreCase("ENTRY_SIZE")){

				//Append "(" on front
				if(i == 1){
					sqlInsLabel.append("( ");
				}

				//Append Column Label
				sqlInsLabel.append(columnLabels[i-1]);

				//Append , at the back
				if(i != columnLabels.length){
					sqlInsLabel.append(", ");

					//Append ")" on last
				}else if(i == columnLabels.length){
					sqlInsLabel.append(" )");
				}
			}
		}

		//Build Insert Value
		for(int i = 1; i <= arrresult.size(); i++){
			for(int j = 1; j <= columnLabels.length; j++){
				if(!columnLabels[j-1].equalsIgnoreCase("ENTRY_SIZE")){

					//Append "(" on front
					if(j == 1){
						sqlInsValue.append("( ");
					}

					//Append Value
					if(columnLabels[j-1].equalsIgnoreCase("REF_CONN") || columnLabels[j-1].equalsIgnoreCase("HOST_TXCD") || columnLabels[j-1].equalsIgnoreCase("COMP_FLAG") || columnLabels[j-1].equalsIgnoreCase("MNEC_FLAG") || columnLabels[j-1].equalsIgnoreCase("RAW_DATA")){
						// These text columns are quoted with inner quotes doubled, so O'K becomes
						// 'O''K'. Other columns are appended unquoted.
						String value = arrresult.get(i-1)[j-1];
						//Escape single quotes inside the literal
						sqlInsValue.append("'" + (value == null ? null : value.replace("'", "''")) + "'");
					} else{
						sqlInsValue.append(arrresult.get(i-1)[j-1]);
					}

					//Append , at the back
					if(j != columnLabels.length){
						sqlInsValue.append(", ");

						//Append ")" on last
					}else if(j == columnLabels.length){
						sqlInsValue.append(" )");
					}
				}
			}

			//Append , at the back
			if(i != arrresult.size()){
				// Tuples are separated by commas, giving one statement of the form Insert into
				// LIB/DSCFPMPF( A, B )values( ... ), ( ... ).
				sqlInsValue.append(", ");
			}
		}

		//Build DSCFPMPF insert statement
		sqlInsStmt.append("Insert into " + srclibl + "/DSCFPMPF");
		sqlInsStmt.append(sqlInsLabel);
		sqlInsStmt.append("values");
		sqlInsStmt.append(sqlInsValue);
		System.out.println("SQL Insert statement : " + sqlInsStmt.toString());

		//Execute Insert Sql
		try{
			Statement stmtinsert = con.createStatement();

			//Get Total Insert Record
			int rsinsert = stmtinsert.executeUpdate(sqlInsStmt.toString());

			//Manually Commit
			con.commit();

			System.out.println("Total Record inserted : " + rsinsert);

			//Set Status
			if(rsinsert < 1){
				// Zero inserted rows counts as a failure, even though the commit has already run.
				MemoryStorage.setStatus(CommonConstants.INSERT_SQL_EXECUTION_ERROR);
			} else{
				MemoryStorage.setStatus(CommonConstants.SUCCESSFUL);
			}

		} catch(SQLException ex){
			ex.printStackTrace();
			// An SQL error while creating, executing or committing leaves
			// INSERT_SQL_EXECUTION_ERROR.
			MemoryStorage.setStatus(CommonConstants.INSERT_SQL_EXECUTION_ERROR);
		}
	}
}
