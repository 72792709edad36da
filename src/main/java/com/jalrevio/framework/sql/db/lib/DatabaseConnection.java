/*
 * Wraps a DBCP pooled data source built from a JSON config, and hands out the DdlUtils platform
 * and schema model read through it. Every connection the pool gives out, whether to this class, to
 * DdlUtils or to users of getDataSource, is recorded in a per-thread list. closeConnection closes
 * and clears that list, so a thread should call it when its work is done. The platform is made
 * once and reused, while getDatabase and getDatabaseSchema reread the live schema on each call.
 */
package com.jalrevio.framework.sql.db.lib;

import com.jalrevio.framework.sql.db.schema.DBSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.minidev.json.JSONObject;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.model.Database;

/**
 * One database, configured by "driver", "host", "port", "dbname", "username" and "password";
 * host and port default to those of the driver's DBType.
 */
public class DatabaseConnection {

	private final String driver;
	private final String url;
	private final String dbName;
	private final String username;
	private final String password;
	// the connections that each thread borrowed since its last closeConnection()
	private final ThreadLocal<List<Connection>> connections = ThreadLocal.withInitial(ArrayList::new);
	/**
	 * The anonymous subclass records each connection for the calling thread before returning it,
	 * so closeConnection can find connections that callers took from this data source.
	 */
	private final BasicDataSource dataSource = new BasicDataSource() {
		@Override
		public Connection getConnection() throws SQLException {
			Connection connection = super.getConnection();
			connections.get().add(connection);
			return connection;
		}
	};
	private Platform platform = null;

	public DatabaseConnection(JSONObject db_config) {
		driver = (String) db_config.get("driver");
		// DBType supplies the URL layout and the default host and port for this driver.
		DBType dbType = DBType.getByDBDriver(driver);
		dbName = (String) db_config.get("dbname");
		username = (String) db_config.get("username");
		password = (String) db_config.get("password");
		// The port goes through String.valueOf because the JSON value may be a number or a string:
		// 5432 as a Long becomes "5432". A missing host or port falls back to the DBType default.
		url = dbType.getURL((String) db_config.getOrDefault("host", dbType.getHost()),
				String.valueOf(db_config.getOrDefault("port", dbType.getPort())), dbName, username, password);
		dataSource.setDriverClassName(driver);
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Platform getPlatform() {
		// The platform is created on first use only; delimited mode makes DdlUtils quote
		// identifiers, so names are kept exactly as given.
		if (platform == null) {
			platform = PlatformFactory.createNewPlatformInstance(dataSource);
			platform.setDelimitedIdentifierModeOn(true);
		}
		return platform;
	}

	public Database getDatabase() {
		// Reads the live schema on each call, with dbName as the model name, so changes made since
		// the last call show up.
		return getPlatform().readModelFromDatabase(dbName);
	}

	public DBSchema getDatabaseSchema() {
		return new DBSchema(getDatabase());
	}

	public String getDbName() {
		return dbName;
	}

	public void closeConnection() {
		// Only connections that are still open are closed. A failure on one is printed, and the
		// loop goes on to the rest.
		for (Connection connection : connections.get()) {
			try {
				if (!connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The list is cleared even when some closes failed, so the next call does not retry them.
		connections.get().clear();
	}

	public void createDBIfNotExist() {
		try {
			// A successful connect means the database exists. The connection goes straight back to
			// the pool, but it stays in this thread's list until closeConnection.
			dataSource.getConnection().close();
		} catch (SQLException e) {
			// Any SQLException is taken as a missing database. DdlUtils picks the platform from
			// the driver and URL and creates the database with the same credentials.
			PlatformFactory.createNewPlatformInstance(new PlatformUtils().determineDatabaseType(driver, url))
					.createDatabase(driver, url, username, password, null);
		}
	}
}
