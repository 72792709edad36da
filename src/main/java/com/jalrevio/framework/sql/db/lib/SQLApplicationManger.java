/*
 * Wraps one DatabaseConnection and uses its DdlUtils Platform and database model to build SQL, run
 * inserts, updates, counts and selects, and hand out DAOs. Most data operations make one platform
 * call and then call closeConnection. Query rows arrive as flat column maps, which reorganizeMap
 * turns into nested maps by splitting dotted keys. Paged listings pair a windowed fetch with a
 * separate count query in a GenericResult.
 */
package com.jalrevio.framework.sql.db.lib;

import com.jalrevio.framework.sql.db.schema.DBSchema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.dynabean.SqlDynaBean;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class SQLApplicationManger {
	/**
	 * Null until set by the constructor or setDbconnection; every data and schema method
	 * dereferences it, so the no-argument constructor needs setDbconnection before use.
	 */
	private DatabaseConnection dbconnection = null;

	public SQLApplicationManger() {
		
	}
	public SQLApplicationManger(DatabaseConnection databaseConnection) {
		setDbconnection(databaseConnection);
	}

	public void setDbconnection(DatabaseConnection databaseConnection) {
		this.dbconnection = databaseConnection;
	}
	
	public DatabaseConnection getDbconnection() {
		return dbconnection;
	}
	
	public DBSchema getDatabaseSchema() {
		return dbconnection.getDatabaseSchema();
	}
	private Platform getPlatform() {
		return dbconnection.getPlatform();
	}

	public void update(SqlDynaBean bean) {
		getPlatform().update(getDatabase(), bean);
		dbconnection.closeConnection();
	}

	public void insert(SqlDynaBean bean) {
		getPlatform().insert(getDatabase(), bean);
		dbconnection.closeConnection();
	}

	public Database getDatabase() {
		return dbconnection.getDatabase();
	}
	// ////////////////////////////////////////////////
	// Generate SQL Statements
	// ////////////////////////////////////////////////
	public Table getTableByName(String tableName) {
		return getDatabaseSchema().getTableByName(tableName);
	}

	public String getInsertSQL(Table table, Map map, Boolean genPlaceholders) {
		return getPlatform().getSqlBuilder().getInsertSql(table, map, genPlaceholders);
	}

	public String getUpdateSQL(Table table, Map map, Boolean genPlaceholders) {
		return getPlatform().getSqlBuilder().getUpdateSql(table, map, genPlaceholders);
	}
		
	public String getDeleteSQL(Table table, Map map, Boolean genPlaceholders) {
		return getPlatform().getSqlBuilder().getDeleteSql(table, map, genPlaceholders);
	}
	
	// ////////////////////////////////////////////////
	// Fetch Data
	// ////////////////////////////////////////////////
	public int count(SQLSelectParameters sqlSelectParameters) {
		BasicDynaBean bean = (BasicDynaBean) getPlatform().query(getDatabase(), sqlSelectParameters.toCountQuery()).next();
		// The count comes from the first map value of the first row, so the name of the count
		// column does not matter.
		Number count = (Number) bean.getMap().values().toArray()[0];
		dbconnection.closeConnection();
		return count.intValue();
	}

	public GenericResult<Map> list(String sql) {
		Platform platform = getPlatform();
		List<BasicDynaBean> list = (List<BasicDynaBean>) platform.fetch(getDatabase(), sql);
		dbconnection.closeConnection();
		List<Map> resultset = new ArrayList<Map>();

		for (BasicDynaBean sqlDynaBean : list) {
			Map map = reorganizeMap(sqlDynaBean.getMap());
			resultset.add(map);
		}
		GenericResult<Map> result = new GenericResult<Map>();
		// Unpaged results report every row as a single page.
		result.setTotalrecords(resultset.size());
		result.setRows(resultset);
		result.setCurrpage(1);
		result.setTotalpages(1);
		return result;
	}
	
	public GenericResult<Map> list(SQLSelectParameters sqlSelectParameters) {
		String listQuery = sqlSelectParameters.toSelectQuery();
		String rows = sqlSelectParameters.getRows();
		String page = sqlSelectParameters.getPage();

		// Without a rows value the query is not paged and falls back to the plain list.
		if (rows == null)
			return list(listQuery);

		if (page == null)
			page = SQLSelectParameters.DEFAULT_PAGE_NUMBER;

		List<Map> resultset = new ArrayList<Map>();

		int elementsPerBlock = Integer.parseInt(rows);
		int pageNumber = Integer.parseInt(page);

		Integer offset = 0;
		Integer limit = Integer.valueOf(SQLSelectParameters.DEFAULT_PAGE_SIZE);
		// Example: rows 10 and page 3 give offset 20 and limit 30. A rows value of 0 keeps offset
		// 0 and the default page size. Non-numeric text throws NumberFormatException.
		if (elementsPerBlock != 0) {
			offset = elementsPerBlock * (pageNumber - 1);
			limit = offset + elementsPerBlock;
		}
		Platform platform = getPlatform();
		// With offset 20 and limit 30 this passes 20 and 29, the window of rows 20 through 29.
		List<BasicDynaBean> list = (List<BasicDynaBean>) platform.fetch(getDatabase(), listQuery, offset, limit - 1);
		dbconnection.closeConnection();
		for (BasicDynaBean sqlDynaBean : list) {
			Map map = reorganizeMap(sqlDynaBean.getMap());
			resultset.add(map);
		}

		GenericResult<Map> result = new GenericResult<Map>();
		// The total comes from a separate count query, so it covers the whole selection, not just
		// this page.
		result.setTotalrecords(count(sqlSelectParameters));
		result.setRows(resultset);
		result.setCurrpage(pageNumber);
		result.setRecords(elementsPerBlock);
		// Ceiling division: 25 records at 10 per page gives (25 + 9) / 10 = 3 pages; 0 rows per
		// page counts as 1 page.
		result.setTotalpages(elementsPerBlock == 0 ? 1 : (result.getTotalrecords() + elementsPerBlock - 1) / elementsPerBlock);
		return result;
	}

	// Stores the value under a dotted key ("a.b.c") as nested maps
	void putKeyValue(String key, Object value, Map<String, Object> map) {
		// Example: key a.b with value x gives {a={b=x}}; a key with no dot is stored directly.
		String keys[] = key.split("\\.");
		for (int x = 0; x < keys.length - 1; x++) {
			if (!map.containsKey(keys[x])) 
				map.put(keys[x], new HashMap<String, Object>());
			Object val = map.get(keys[x]);
			if (val instanceof Map) {
				map = (Map<String, Object>) val;
			} else {
				// An intermediate key that already holds a non-map value is replaced by a new map,
				// so column a followed by a.b discards the value of a.
				map.put(keys[x], new HashMap<String, Object>());
				map = ((Map<String, Object>) map.get(keys[x]));
			}
		}
		
		// An existing key is never overwritten, so whichever key reaches here first keeps its
		// value; with HashMap input that order is not defined.
		if (!map.containsKey(keys[keys.length - 1])) 
			map.put(keys[keys.length - 1], value);
	}

	public Map reorganizeMap(Map map) {
		Map<String, Object> data = new HashMap<String, Object>();
		for (Object obj : map.keySet()) {
			putKeyValue((String) obj, map.get(obj), data);
		}
		return data;
	}

	// ////////////////////////////////////////////////
	// Manage DAO
	// ////////////////////////////////////////////////
	public SQLDao getDAO(String entity) {
		// A new SQLViewDao is built on each call and shares this manager; nothing is cached.
		return new SQLViewDao(this, entity);
	}
		
	public int execute(String updateSQL) {
		try {
			// executeUpdate returns the affected row count. SQLException is rethrown as the
			// unchecked DatabaseOperationException, and closeConnection runs in finally whether or
			// not the statement failed.
			return getPlatform().borrowConnection().createStatement().executeUpdate(updateSQL);
		} catch (SQLException e) {
			throw new DatabaseOperationException(e);
		} finally {
			dbconnection.closeConnection();
		}
	}

	// Schema-related
	public List<String> listEntities() {
		DBSchema schema = getDatabaseSchema();
		return schema.listTableNames();
	}

	public List<String> listColumns(String entity) {
		return getDatabaseSchema().listColumns(entity, 20);
	}

	public List<Column> getLocalColumnList(String entity) {
		return getDatabaseSchema().getLocalColumnList(entity);
	}
	
	public List<String> listLocalColumns(String entity) {
		return getDatabaseSchema().listLocalColumns(entity);
	}
	
	/**
	 * Like the other SQL text helpers below, this builds a throwaway DAO for the table and returns
	 * only the SQL it generates, without running it.
	 */
	public String getUpdateSQL(String tableName) {
		SQLDao dao = new SQLViewDao(this, tableName);
		return dao.getUpdateSQL();
	}

	public String getInsertSQL(String tableName) {
		SQLDao dao = new SQLViewDao(this, tableName);
		return dao.getInsertSQL();
	}

	public String getListSQL(String tableName) {
		// Only the table name is set on a fresh parameter object built from the current schema.
		SQLSelectParameters sqlSelectParameters = new SQLSelectParameters(getDatabaseSchema());		
		sqlSelectParameters.setTableName(tableName);
		return getListSQL(sqlSelectParameters);
	}
	public String getListSQL(SQLSelectParameters sqlSelectParameters) {
		return sqlSelectParameters.toSelectQuery();
	}
	
	public String getDeleteSQL(String tableName) {
		SQLDao dao = new SQLViewDao(this, tableName);
		return dao.getDeleteSQL();
	}
}
