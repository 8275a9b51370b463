/*
 * Stand-in for the IBM i database and the IBM Toolbox for Java driver that reaches it (test code
 * only, never in the main jar). It accepts jdbc:as400://HOST[:PORT];... and hands on to an H2
 * database (mem:as400, MODE=DB2) on the H2 TCP server at HOST:PORT, rewriting only the DB2 for i
 * SQL that H2's DB2 mode lacks.
 */
package com.ibm.as400.access;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AS400JDBCDriver extends org.h2.Driver {

	private static final String PREFIX = "jdbc:as400://";

	/** A quoted literal, with its doubled quotes. */
	private static final Pattern LITERAL = Pattern.compile("'[^']*+(?:''[^']*+)*+'");

	static {
		try {
			DriverManager.registerDriver(new AS400JDBCDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// Everything after the first ';' is dropped, so URL properties are ignored here, unlike
		// the Toolbox driver, which reads them.
		String host = url.substring(PREFIX.length()).split(";")[0];
		return wrap(super.connect("jdbc:h2:tcp://" + host + "/mem:as400;MODE=DB2;DB_CLOSE_DELAY=-1", info), Connection.class);
	}

	/** Rewrites the SQL text given to execute methods and wraps the statements that are made. */
	private static <T> T wrap(Object target, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && method.getName().startsWith("execute")) {
				args[0] = toH2((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement ? wrap(result, Statement.class) : result;
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		}));
	}

	/** Rewrites DB2 for i SQL outside quoted literals for H2's DB2 mode. */
	private static String toH2(String sql) {
		StringBuilder out = new StringBuilder();
		Matcher literal = LITERAL.matcher(sql);
		int end = 0;
		while (literal.find()) {
			out.append(rewrite(sql.substring(end, literal.start()))).append(literal.group());
			end = literal.end();
		}
		return out.append(rewrite(sql.substring(end))).toString();
	}

	private static String rewrite(String sql) {
		// system naming LIB/FILE
		sql = sql.replaceAll("([\\w$#@])/([\\w$#@])", "$1.$2");
		// CHAR FOR BIT DATA keeps the bytes of the binary RAW_DATA
		sql = sql.replaceAll("(?i)(cast\\s*\\(\\s*[\\w.]*raw_data\\s+as\\s+)char\\b", "$1binary");
		// a 14-digit timestamp string
		return sql.replaceAll("(?i)(\\bas\\s+timestamp)\\s*\\)", "$1 format 'YYYYMMDDHH24MISS')");
	}
}
