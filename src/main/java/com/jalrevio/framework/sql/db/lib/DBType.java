/*
 * Catalogue of supported database engines, each carrying a JDBC driver class name, a default host
 * and port, a MessageFormat URL template and a dialect label. Building the constants tries to load
 * every driver class, so the enum's first use registers the drivers found on the classpath and
 * prints a stack trace for each one that is absent. getByDBDriver looks a type up by driver class
 * name, getChoices maps driver names to dialects, and getURL fills the template.
 */
package com.jalrevio.framework.sql.db.lib;

import java.text.MessageFormat;
import java.util.HashMap;

public enum DBType {

	SQLServer("net.sourceforge.jtds.jdbc.Driver", "localhost", "1321",
			"jdbc:jtds:sqlserver://{0}:{1};databaseName={2};user={3};password={4};useCursors=true;domain={5}", "SQLServer"),
	HSQL("org.hsqldb.jdbc.JDBCDriver", "localhost", "9500", 
			"jdbc:hsqldb:file:{2};user={3};password={4};", "HSQL"),
	MySQL("com.mysql.jdbc.Driver", "localhost", "3306",
			"jdbc:mysql://{0}:{1}/{2}?zeroDateTimeBehavior=convertToNull", "MySQL"), 
	PostgreSQL("org.postgresql.Driver", "localhost", "5432",
			"jdbc:postgresql://{0}:{1}/{2}", "Postgres"),
	Oracle("oracle.jdbc.OracleDriver", "localhost", "1327",
			"jdbc:oracle:thin:@//{0}:{1}/{2}", "Oracle"), 
	OpenEdge("com.ddtek.jdbc.openedge.OpenEdgeDriver", "127.0.0.1", "1000",
			"jdbc:datadirect:openedge://{0}:{1};databaseName={2}", "Progress");

	private String driver;
	private String host;
	private String port;
	private String url;
	private String dialect;

	DBType(String driver, String host, String defaultPort, String url, String dialect) {
		this.driver = driver;
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		this.host = host;
		this.port = defaultPort;
		this.url = url;
		this.dialect=dialect;
	}

	public static HashMap<String, String> getChoices() {
		HashMap<String, String> choices = new HashMap<String, String>();
		for (DBType type : DBType.values()) {
			// Keyed by driver class name; every constant has a distinct driver, so no entry is
			// overwritten.
			choices.put(type.getDriver(), type.getDialect());
		}
		return choices;
	}

	public static DBType getByDBDriver(String driver) {

		for (DBType type : values()) {
			if (type.driver.equals(driver))
				return type;
		}
		// A null driver also lands here, since equals(null) is false.
		throw new IllegalStateException("This driver is not supported:"
				+ driver);
	}

	public String getDriver() {
		return this.driver;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * Enum constants are shared across the JVM, so this setter and the other setters change the
	 * value for every user of that constant.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDialect() {
		return this.dialect;
	}

	public String getURL(String host, String port, String dbName,
			String username, String password) {
		// a "DOMAIN\\user" login is split into domain and user name
		String domain = "";
		// Example: CORP\alice gives domain CORP and user name alice; without a backslash the
		// domain stays empty.
		if (username.contains("\\")) {
			String array[] = username.split("\\\\");
			username = array[1];
			domain = array[0];
		}
		// Arguments map to {0} host, {1} port, {2} dbName, {3} user, {4} password, {5} domain;
		// HSQL uses only {2} to {4}, SQLServer uses all six, and the rest use only {0} to {2}.
		return MessageFormat.format(this.url, host, port, dbName, username,
				password, domain);
	}

	public String getName() {
		return toString();
	}
}
