/*
 * Facade that opens a database connection from a JSON configuration and sends entity-level
 * operations to a data access object chosen by entity name. The constructor wraps the
 * configuration in a connection and a manager. Each save, lookup and removal then asks that
 * manager for a fresh DAO and delegates to it, turning map results back into JSON. Schema updates
 * skip the DAO and apply a model read from JSON to the connection's data source.
 */
package com.jalrevio.framework.sql.db.api;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.lib.SQLApplicationManger;
import com.jalrevio.framework.sql.db.lib.SQLDao;
import com.jalrevio.framework.sql.db.schema.DBImportExportUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.ddlutils.model.Database;

public class APIManagerImpl {

	SQLApplicationManger sqlManager=null;
	
	public APIManagerImpl(JSONObject db_config) throws Exception {
		DatabaseConnection databaseConnection = new DatabaseConnection(db_config);
		this.sqlManager = new SQLApplicationManger(databaseConnection);
	}
	
	public void createUpdateSchema(JSONObject schema) throws IOException {
		Database db=DBImportExportUtils.fromJSON(schema);
		DBImportExportUtils.updateDatabase(sqlManager.getDbconnection().getDataSource(), db);
	}

	public JSONObject save(String entity, Map data) throws InvocationTargetException, IllegalAccessException, InterruptedException {
		SQLDao dao = sqlManager.getDAO(entity);
		return new JSONObject(dao.save(data));
	}
	
	public JSONObject getByJSON(String entity, JSONObject query) throws InvocationTargetException, IllegalAccessException {
		SQLDao dao = sqlManager.getDAO(entity);
		Map ret=dao.getBy(query,false);
		// A null map from the DAO yields null, not an empty JSON object.
		return ret == null ? null : new JSONObject(ret);
	}
	
	public void remove(String entity, JSONObject data) {
		SQLDao dao = sqlManager.getDAO(entity);
		dao.remove(data);
	}

	public void removeAll(String entity) {
		SQLDao dao = sqlManager.getDAO(entity);
		dao.removeAll();
	}
}
