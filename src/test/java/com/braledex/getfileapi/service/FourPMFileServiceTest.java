/*
 * Integration tests start an H2 TCP server on a free port, point the as400.host property at it and
 * load stubs/as400.sql through one shared connection before any test runs. One test launches
 * Caller in a separate JVM and checks its exit code, its output and the rows it leaves in
 * MYLIB/DSCFPMPF. The others call FourPMFileService in process through run and compare the status
 * left in MemoryStorage. Tests that need other data build their own schemas from MYLIB tables, and
 * each changed property is restored in a finally block.
 */
package com.braledex.getfileapi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.braledex.crossroads.phoenix.common.StringTools;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the transfer against the IBM i stand-in of stubs/, on a server started on a free port and
 * loaded from stubs/as400.sql.
 */
public class FourPMFileServiceTest {

	private static Server server;
	private static Connection con;

	@BeforeAll
	public static void startStandIn() throws Exception{
		// -ifNotExists lets the first remote connection create the in-memory database.
		server = Server.createTcpServer("-tcpPort", String.valueOf(freePort()), "-ifNotExists").start();
		// Set before connecting, and passed on to the Caller subprocess as a -D option.
		System.setProperty("as400.host", "localhost:" + server.getPort());
		con = Network.ConnectAS400();
		try(FileReader script = new FileReader("stubs/as400.sql")){
			RunScript.execute(con, script);
		}
	}

	@AfterAll
	public static void stopStandIn() throws Exception{
		con.close();
		server.stop();
	}

	@Test
	public void callerCopiesTheNewRowsDecrypted() throws Exception{
		// A separate JVM on the same classpath, so the exit code and the printed response can both
		// be checked; stderr is merged into the output.
		Process caller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Das400.host=" + System.getProperty("as400.host"), "-cp", System.getProperty("java.class.path"),
				Caller.class.getName(), "20261130", "000000", "MYLIB").redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String output = new String(caller.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);

		assertEquals(CommonConstants.SUCCESSFUL, caller.waitFor(), output);
		assertTrue(output.contains("Response : " + CommonConstants.SUCCESSFUL), output);
		// Ordering by REF_CONN fixes the order in which the two copied rows are checked.
		try(Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("Select REF_CONN, HOST_TXCD, MNEC_FLAG, RAW_DATA from MYLIB/DSCFPMPF order by REF_CONN")){
			assertTrue(rs.next());
			assertEquals("C0001", rs.getString(1).trim());
			assertEquals("1600", rs.getString(2));
			assertEquals("N", rs.getString(3));
			assertEquals("AFS1600FPM O'BRIEN/TRADING 4PM FILE 20261130 AMOUNT 0001250.00", rs.getString(4));
			assertTrue(rs.next());
			assertEquals("C0002", rs.getString(1).trim());
			assertEquals("0200", rs.getString(2));
			assertEquals("Y", rs.getString(3));
			assertEquals("AFS0200DSC PAYMENT BATCH 0042 CLEARED", rs.getString(4));
			assertFalse(rs.next());
		}
	}

	@Test
	public void outcomesAreReportedAsStatus() throws Exception{
		// A seven-digit date must be rejected as invalid input.
		assertEquals(CommonConstants.INVALID_INPUT_DATA, run("2026113", "000000", "MYLIB"));
		assertEquals(CommonConstants.NO_RECORD_FOUND, run("20261201", "0", "MYLIB"));
		// NOLIB has no tables, so the select fails.
		assertEquals(CommonConstants.SELECT_SQL_EXECUTION_ERROR, run("20261130", "000000", "NOLIB"));

		// CM and KS without DSCFPMPF
		try(Statement stmt = con.createStatement()){
			stmt.execute("Create schema INSLIB");
			stmt.execute("Create table INSLIB/CM as select * from MYLIB/CM");
			stmt.execute("Create table INSLIB/KS as select * from MYLIB/KS");
		}
		// CM and KS exist, so the select succeeds and the insert into the missing DSCFPMPF fails.
		assertEquals(CommonConstants.INSERT_SQL_EXECUTION_ERROR, run("20261130", "000000", "INSLIB"));

		String host = System.getProperty("as400.host");
		// Nothing listens on a fresh free port, so connecting fails.
		System.setProperty("as400.host", "localhost:" + freePort());
		try{
			assertEquals(CommonConstants.DB2_CONNECTION_ERROR, run("20261130", "000000", "MYLIB"));
		}finally{
			System.setProperty("as400.host", host);
		}
	}

	@Test
	public void keyAndIvAreSettings() throws Exception{
		String payload = "AFS1600FPM ROTATED KEY", key = "ROTATED_KEY_0016", iv = "0102030405060708090A0B0C0D0E0F10";
		// 312 spaces plus the 22-character payload give 334 bytes, matching ENTRY_SIZE below;
		// copyOf pads with two zero bytes to 336, which is 21 AES blocks, as NoPadding needs.
		byte[] plain = Arrays.copyOf(String.format("%312s%s", "", payload).getBytes(StandardCharsets.US_ASCII), 336);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(StringTools.packHex(iv)));
		try(Statement stmt = con.createStatement()){
			stmt.execute("Create schema KEYLIB");
			stmt.execute("Create table KEYLIB/CM as select * from MYLIB/CM where REF_CONN = 'C0001'");
			// 336 cipher bytes print as 672 hex digits; the zero padding keeps leading zero bytes
			// that BigInteger would drop.
			stmt.execute("Update KEYLIB/CM set ENTRY_SIZE = 334, RAW_DATA = X'" + String.format("%0672x", new BigInteger(1, cipher.doFinal(plain))) + "'");
			stmt.execute("Create table KEYLIB/KS as select * from MYLIB/KS");
			// where 1 = 0 copies the columns with no rows, so the check below sees only this run's
			// insert.
			stmt.execute("Create table KEYLIB/DSCFPMPF as select * from MYLIB/DSCFPMPF where 1 = 0");
		}
		System.setProperty("decrypt.key", key);
		System.setProperty("decrypt.iv", iv);
		try{
			assertEquals(CommonConstants.SUCCESSFUL, run("20261130", "000000", "KEYLIB"));
		}finally{
			// Cleared so later tests in this JVM don't pick up the rotated key.
			System.clearProperty("decrypt.key");
			System.clearProperty("decrypt.iv");
		}
		try(Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("Select HOST_TXCD, RAW_DATA from KEYLIB/DSCFPMPF")){
			assertTrue(rs.next());
			assertEquals("1600", rs.getString(1));
			assertEquals(payload, rs.getString(2));
		}
	}

	/** Runs the service as Caller joins it and returns the status it leaves. */
	private static int run(String date, String time, String srclibl) throws Exception{
		// Status is reset before the run and read after it, because the service reports its
		// outcome there rather than returning it.
		MemoryStorage.initStatus();
		new FourPMFileService().run(date, time, srclibl);
		return MemoryStorage.getStatus();
	}

	private static int freePort() throws Exception{
		// Port 0 lets the operating system choose; the socket is closed so the port can be bound
		// again.
		try(ServerSocket socket = new ServerSocket(0)){
			return socket.getLocalPort();
		}
	}
}
