/*
 * Gives one named table, the entity, a data-access API by handing reads, writes and SQL text
 * generation to the SQLApplicationManger passed at construction. Lookups build SQLSelectParameters
 * with equality conditions and go through sqlManager.list, and getBy narrows the rows to one map.
 * Writes fill a SqlDynaBean made by newBean and pass it to the manager's insert or update. save
 * chooses between them by first reading the row with the map's primary key, and getBeanObjectMap
 * converts loose map values to each column's JDBC type.
 */
package com.jalrevio.framework.sql.db.lib;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaBeanPropertyMapDecorator;
import org.apache.ddlutils.dynabean.SqlDynaBean;
import org.apache.ddlutils.dynabean.SqlDynaClass;
import org.apache.ddlutils.dynabean.SqlDynaProperty;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public abstract class SQLDao {
	/**
	 * Every query, statement and schema lookup in this class goes through this manager; the
	 * constructor always replaces the null default.
	 */
	SQLApplicationManger sqlManager = null;
	private String entity = null;

	protected SQLDao(SQLApplicationManger sqlManager, String entity) {
		this.sqlManager = sqlManager;
        this.entity = entity;
	}

	public SQLApplicationManger getSQLManager() {
		return sqlManager;
	}

	public SqlDynaBean newBean() {
		// Each call builds a new, empty bean whose properties are the columns of the entity's
		// table in the manager's database model.
		return (SqlDynaBean) sqlManager.getDatabase().createDynaBeanFor(sqlManager.getTableByName(entity));
	}

	public List<String> listPrimaryKeys() {
		Table table = sqlManager.getTableByName(entity);
		List<String> primaryKeys = new ArrayList<String>();
		for (Column column : table.getPrimaryKeyColumns()) {
			primaryKeys.add(column.getName());
		}
		return primaryKeys;
	}

	/**
	 * Only the first key column is used, so on a composite key (a, b) the result is "a" and b is
	 * ignored by remove(Object) and getById(Object); a table with no key falls back to "id".
	 */
	public String getPrimaryKey() {
		String primaryKey = "id";
		List<String> primaryKeys = listPrimaryKeys();
		if (primaryKeys.size() > 0) {
			primaryKey = primaryKeys.get(0);
		}
		return primaryKey;
	}

	public List<String> listColumns() {
		return sqlManager.listColumns(entity);
	}

	public List<Column> getLocalColumnList() {
		return sqlManager.getLocalColumnList(entity);
	}

	public List<String> listLocalColumns() {
		return sqlManager.listLocalColumns(entity);
	}

	public void removeAll() {
		String sql = "delete from " + entity;
		sqlManager.execute(sql);
	}

	public String remove(Map<String, Object> map) {
		// An empty map is refused, so clearing the table is only possible through removeAll; the
		// generated delete text is returned after it runs.
		if (map.isEmpty())
			throw new IllegalArgumentException("remove needs a column value of " + entity + "; removeAll removes every row");
		String sql = getDeleteSQL(map);
		sqlManager.execute(sql);
		return sql;
	}

	public String remove(Object val) {
		String pkey = getPrimaryKey();
		Column col = getColumn(pkey);
		// String ids are coerced for numeric key columns, e.g. "42" becomes Integer 42; non-digit
		// text throws NumberFormatException, and a null column (no match among the key columns)
		// leaves the value as given.
		if (col != null && col.isOfNumericType() && val instanceof String) {
			val = Integer.parseInt((String) val);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(pkey, val);

		return remove(map);
	}

	/**
	 * Searches only the primary key columns, ignoring case, and returns null when none matches,
	 * such as the "id" fallback on a keyless table.
	 */
	private Column getColumn(String key) {
		Table table = sqlManager.getTableByName(entity);
		for (Column column : table.getPrimaryKeyColumns()) {
			if (key.equalsIgnoreCase(column.getName())) {
				return column;
			}
		}
		return null;
	}

	public GenericResult<Map> list(String sql) throws RemoteException {
		return list(sql, null, null);
	}

	/**
	 * Null page and rows are stored as given, replacing the parameter object's defaults of 1 and
	 * 25.
	 */
	public GenericResult<Map> list(String sql, String page, String rows) throws RemoteException {
		SQLSelectParameters sqlSelectParameters = new SQLSelectParameters(sqlManager.getDatabaseSchema());
		sqlSelectParameters.setSql(sql);
		sqlSelectParameters.setPage(page);
		sqlSelectParameters.setRows(rows);
		sqlSelectParameters.setTableName(entity);
		return sqlManager.list(sqlSelectParameters);
	}

	public GenericResult<Map> list(SQLSelectParameters sqlSelectParameters) throws RemoteException {
		sqlSelectParameters.setTableName(entity);
		return sqlManager.list(sqlSelectParameters);
	}

	public GenericResult<Map> list() throws RemoteException {
		SQLSelectParameters sqlSelectParameters = new SQLSelectParameters(sqlManager.getDatabaseSchema());
		sqlSelectParameters.setTableName(entity);
		return sqlManager.list(sqlSelectParameters);
	}

	public GenericResult<Map> search(String search) throws RemoteException {
		SQLSelectParameters sqlSelectParameters = new SQLSelectParameters(sqlManager.getDatabaseSchema());
		sqlSelectParameters.setTableName(entity);
		return sqlManager.list(sqlSelectParameters);
	}

	/**
	 * Each map entry becomes an EQUAL_TO condition; for a String[] value only its first element is
	 * used, and keys must be Strings because of the cast.
	 */
	public List listBy(final Map<String, Object> map) {

		SQLSelectParameters sqlSelectParameters = new SQLSelectParameters(sqlManager.getDatabaseSchema());
		sqlSelectParameters.setTableName(entity);
		// add defined search conditions
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof String[]) {
				value = (((String[]) value)[0]);
			}
			// A null value aborts the whole lookup with null rather than a list, which getBy
			// treats as no result.
			if (value == null) {
				return null;
			} else {
				sqlSelectParameters.addWhereClause((String) key, ComparisonOperator.EQUAL_TO, value);
			}
		}
		return sqlManager.list(sqlSelectParameters).getRows();
	}

	public Map getById(final Map<String, Object> map, boolean resultMustBeOne)
			throws InvocationTargetException, IllegalAccessException {
		// Renames an "id" key to the real key column when they differ, e.g. {id: 7} on key user_id
		// becomes {user_id: "7"}; the value becomes text and the caller's map changes in place.
		if (map.containsKey("id") && !map.containsKey(getPrimaryKey())) {
			String idVal = map.get("id").toString();
			map.remove("id");
			map.put(getPrimaryKey(), idVal);
		}
		return getBy(map, resultMustBeOne);
	}

	public Map<String, Object> getById(final Object idval)
			throws InvocationTargetException, IllegalAccessException {
		String pkey = getPrimaryKey();
		return getBy(pkey, idval);
	}

	public Map<String, Object> getBy(final String field, final Object idval)
			throws InvocationTargetException, IllegalAccessException {
		return getBy(field, idval, true);
	}

	public Map<String, Object> getBy(final String field, final Object idval,
			boolean resultMustBeOne) throws InvocationTargetException,
			IllegalAccessException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(field, idval);
		return getBy(map, resultMustBeOne); // when resultMustBeOne is true,
											// anything but exactly one
											// matching row yields null
	}

	/**
	 * Returns null when listBy gave null, the list is empty, or resultMustBeOne is set and the
	 * count is not one; otherwise the last row, so three matches with resultMustBeOne false yield
	 * the third.
	 */
	public Map<String, Object> getBy(final Map<String, Object> map,
			boolean resultMustBeOne) throws InvocationTargetException,
			IllegalAccessException {
		List rows = listBy(map);

		if ((rows != null) && (rows.size() != 1)) {
			if (resultMustBeOne) {
				return null;
			}
		}
		if (rows != null && rows.size() > 0) {
			Object obj = rows.get(rows.size() - 1);
			if (obj != null && obj instanceof Map) {
				return (Map) obj;
			}
		}
		return null;
	}

	public void update(SqlDynaBean bean) {
		sqlManager.update(bean);
	}

	public void insert(SqlDynaBean bean) {
		sqlManager.insert(bean);
	}

	public DynaBean getDynaBean(final Map map) throws InvocationTargetException,
			IllegalAccessException {
		// Values are first converted to column types by getBeanObjectMap, so keys that are not
		// columns of the table never reach the bean.
		DynaBean bean = newBean();
		Map<String, Object> data = getBeanObjectMap(map);
		BeanUtils.populate(bean, data);
		return bean;
	}

	public List<SqlDynaProperty> getEntityProperties() {
		SqlDynaBean entityBean = newBean();
		SqlDynaClass dynaClass = (SqlDynaClass) entityBean.getDynaClass();
		return Arrays.asList(dynaClass.getSqlDynaProperties());
	}

	/**
	 * Builds the typed map column by column; map keys must equal property names exactly, and
	 * columns absent from the map are left out rather than set to null.
	 */
	public Map<String, Object> getBeanObjectMap(final Map map) {
		Map<String, Object> objectMap = new HashMap<String, Object>();
		for (SqlDynaProperty dynaProperty : getEntityProperties()) {

			String key = dynaProperty.getName();
			if (map.containsKey(key)) {
				Object obj = map.get(key);
				String val = null;
				if (obj != null) {
					val = obj.toString();
				}
				Column column = dynaProperty.getColumn();
				// Text columns take the raw value, null included, without any conversion.
				if (column.isOfTextType()) {
					objectMap.put(key, map.get(key));
					continue;
				}
				// Blank or null numeric values are dropped. The type code picks the parse: DECIMAL
				// "3.50" gives Double 3.5, BIGINT gives Long, and BIT takes "1", "true" or "t" in
				// any case as true, anything else as false.
				if (column.isOfNumericType() && val != null
						&& !val.equalsIgnoreCase("")) {
					switch (column.getTypeCode()) {
					case Types.INTEGER:
						objectMap.put(key, Integer.parseInt(val));
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
					case Types.DOUBLE:
					case Types.FLOAT:
					case Types.REAL:
						objectMap.put(key, Double.parseDouble(val));
						break;
					case Types.BIGINT:
						objectMap.put(key, Long.parseLong(val));
						break;
					case Types.BIT:
					case Types.BOOLEAN:
						Boolean boolVal = false;
						if (val.equalsIgnoreCase("1")
								|| val.equalsIgnoreCase("true")
								|| val.equalsIgnoreCase("t")) {
							boolVal = true;
						}
						objectMap.put(key, boolVal);
						break;
					default: // TODO other cases of numeric columns
						objectMap.put(key, Integer.parseInt(val));
						break;
					}
				} else {
					// Binary, special and any other unlisted types are dropped with only a console
					// message; date, time and timestamp values are kept as their text.
					if (column.isOfBinaryType()) {
						System.out
								.println("Attention !! SQLDao was Unable to Convert Binary Parameter "
										+ key + " To a " + column.getType());
					} else if (column.isOfSpecialType()) {
						System.out
								.println("Attention !! SQLDao was Unable to Convert Special Type Parameter "
										+ key + " To a " + column.getType());
					} else {
						if (column.isPrimaryKey() && !column.isAutoIncrement()) {
							System.out
									.println("Attention !! SQLDao TODO --> Auto Increment  "
											+ key + " To a " + column.getType());
						}
						switch (column.getTypeCode()) {
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							objectMap.put(key, val);
							break;
						default:
							System.out
									.println("Attention !! SQLDao was Unable to Convert Type Parameter "
											+ key
											+ " To a "
											+ column.getType());
							break;
						}
					}
				}
			}
		}
		return objectMap;
	}

	public void update(DynaBean bean) throws Exception, IllegalAccessException {
		SqlDynaBean sqlDynaBean = newBean();
		// The source bean is exposed as a map through DynaBeanPropertyMapDecorator so
		// BeanUtils.populate can copy it into a fresh bean for this table before the update.
		BeanUtils.populate(sqlDynaBean, new DynaBeanPropertyMapDecorator(bean));
		update(sqlDynaBean);
	}

	public void insert(DynaBean bean) throws InvocationTargetException,
			IllegalAccessException {
		SqlDynaBean sqlDynaBean = newBean();
		BeanUtils.populate(sqlDynaBean, new DynaBeanPropertyMapDecorator(bean));
		insert(sqlDynaBean);
	}

	/**
	 * Without a primary key value, or when no single row has that key, the map is inserted as a
	 * new row, e.g. {id: 5} with no row 5 inserts row 5. The returned map is the bean after the
	 * write.
	 */
	public Map save(Map<String, Object> map) throws IllegalAccessException,
			InvocationTargetException, InterruptedException {

		SqlDynaBean entityBean = newBean();

		Object id = map.get(getPrimaryKey());
		if (id != null) {
			DynaBean item = null;
			Map record = getById(id);
			if (record != null) {
				item = getDynaBean(record);
			}
			if (item != null) {
				// The stored row is applied first and the caller's map second, so supplied values
				// win and columns missing from the map keep their stored values.
				BeanUtils.populate(entityBean, new DynaBeanPropertyMapDecorator(
						item));
				BeanUtils.populate(entityBean, map);
				update(entityBean);
			} else {
				BeanUtils.populate(entityBean, map);
				insert(entityBean);
			}
		} else {
			BeanUtils.populate(entityBean, map);
			insert(entityBean);
		}
		return entityBean.getMap();
	}

	public String getUpdateSQL() {
		// No-argument forms pass every column of an empty bean with genPlaceholders true; the
		// single-map forms below pass false.
		return getUpdateSQL(newBean().getMap(), true);
	}

	public String getInsertSQL() {
		return getInsertSQL(newBean().getMap(), true);
	}

	public String getDeleteSQL() {
		return getDeleteSQL(newBean().getMap(), true);
	}

	public String getUpdateSQL(Map bean) {

		return getUpdateSQL(bean, false);
	}

	public String getInsertSQL(Map bean) {

		return getInsertSQL(bean, false);
	}

	public String getDeleteSQL(Map bean) {

		return getDeleteSQL(bean, false);
	}

	public String getUpdateSQL(Map map, Boolean genPlaceholders) {
		Table table = sqlManager.getDatabaseSchema().getTableByName(entity);
		return sqlManager.getUpdateSQL(table, map, genPlaceholders);
	}

	public String getInsertSQL(Map map, Boolean genPlaceholders) {
		Table table = sqlManager.getDatabaseSchema().getTableByName(entity);
		return sqlManager.getInsertSQL(table, map, genPlaceholders);
	}

	public String getDeleteSQL(Map map, Boolean genPlaceholders) {
		Table table = sqlManager.getDatabaseSchema().getTableByName(entity);
		return sqlManager.getDeleteSQL(table, map, genPlaceholders);
	}

	public String getListSQL() {
		return sqlManager.getListSQL(entity);
	}

	public String getListSQL(SQLSelectParameters sqlSelectParameters) {
		sqlSelectParameters.setTableName(entity);
		return sqlManager.getListSQL(sqlSelectParameters);
	}

}
