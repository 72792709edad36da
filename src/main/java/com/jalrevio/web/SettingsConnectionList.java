/*
 * Implements ConnectionList over a map from connection name to a JSON db_config string. getByName
 * parses a name's JSON and builds its DatabaseConnection on the first request, then returns that
 * same instance from a concurrent cache. listConnectionNames lists every configured name, whether
 * or not it has been opened.
 */
package com.jalrevio.web;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.rest.Impl.ConnectionList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The connections that the settings name, each opened on first use and kept.
 */
public class SettingsConnectionList implements ConnectionList {

	private final Map<String, String> settings;
	private final Map<String, DatabaseConnection> connections = new ConcurrentHashMap<String, DatabaseConnection>();

	public SettingsConnectionList(Map<String, String> settings) {
		this.settings = settings;
	}

	@Override
	public DatabaseConnection getByName(String connectionName) {
		// computeIfAbsent on a ConcurrentHashMap builds at most one connection per name, even when
		// first requests arrive together.
		return connections.computeIfAbsent(connectionName,
				name -> new DatabaseConnection((JSONObject) JSONValue.parse(settings.get(name))));
	}

	@Override
	public List<String> listConnectionNames() {
		// Returns a copy, so callers cannot change the settings' key set through the list.
		return new ArrayList<String>(settings.keySet());
	}
}
