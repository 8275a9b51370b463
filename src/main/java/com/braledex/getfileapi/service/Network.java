/*
 * Opens and closes the JDBC connection to the AS400 through the IBM Toolbox driver.
 */
package com.braledex.getfileapi.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Network {

	public static Connection ConnectAS400(){
		Connection con=null;

		//Load AS400JDBC Driver
		try {
			Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		} catch (ClassNotFoundException ex) {
			System.out.println("Unable to load driver!");
			ex.printStackTrace();
			// A missing driver ends the whole process immediately with exit code 8.
			System.exit(CommonConstants.UNABLE_TO_LOAD_JDBC_AS400_DRIVER);
		} 
		try {
			// naming=system lets the SQL name tables as LIBRARY/FILE. The host comes from the
			// as400.host system property.
			con = DriverManager.getConnection("jdbc:as400://" + System.getProperty("as400.host", "10.40.73.97") + ";naming=system;translate binary=true;");		
			System.out.println("Connected to As400!");

		} catch (SQLException ex) {
			// A failed connection is only logged, and null is returned to the caller.
			System.out.println("Global isFI failed to connect "+ ex);
		} 
		return con ;
	}

	public static void DisconnectAS400(Connection con) throws SQLException{
		con.close();
		System.out.println("Connection Close!");
	}
}
