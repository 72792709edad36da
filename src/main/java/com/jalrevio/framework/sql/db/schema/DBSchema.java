/*
 * Wraps a DdlUtils Database model and answers schema questions about it: the columns, primary keys
 * and foreign keys of a table found by case-insensitive name. Two recursive walks follow foreign
 * keys out from a table up to a depth limit. processColumns maps dotted column paths to quoted
 * column references, and leftJoinColumns builds the LEFT JOIN clauses whose aliases those
 * references name. Both build an alias the same way, as the prefix and the local column name
 * joined by a dot, so callers should pass the same root prefix and depth to both.
 */
package com.jalrevio.framework.sql.db.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

public class DBSchema {

	/**
	 * The model every query reads. It comes from a new empty database, a DDL file or an instance
	 * the caller passes in.
	 */
	Database database = null;

	public DBSchema(String name) {

		database = DBCreateUpdateUtils.newDatabase(name);

	}

	public DBSchema(File file) {
		database = DBImportExportUtils.readDDLFile(file);
	}

	public DBSchema(Database database) {
		this.database = database;

	}

	public List<Column> getLocalColumnList(String tableName) {

		Table table = getTableByName(tableName);
		List<Column> columns = new ArrayList<Column>();
		for(Column column : table.getColumns()) {

			columns.add(column);

		}

		return columns;

	}

	public List<String> listLocalColumns(String tableName) {

		Table table = getTableByName(tableName);
		List<String> columns = new ArrayList<String>();
		for(Column column : table.getColumns()) {

			columns.add(column.getName());

		}

		return columns;

	}

	/**
	 * Scans the tables linearly, comparing names without regard to case, and returns the first
	 * match or null when none matches. The per-table methods use the result directly, so they need
	 * the name of an existing table.
	 */
	public Table getTableByName(String tableName) {

		for(Table table : database.getTables()) {

			if(table.getName().equalsIgnoreCase(tableName)) {

				return table;
			}

		}


		return null;

	}

	public List<String> listPrimaryKeys(String tableName) {

		Table table = getTableByName(tableName);
		List<String> primaryKeys = new ArrayList<String>();
		for(Column column : table.getPrimaryKeyColumns()) {

			primaryKeys.add(column.getName());

		}

		return primaryKeys;

	}

	public List<Table> listForeignTables(String tableName) {

		List<Table> foreignTables = new ArrayList<Table>();
		for(ForeignKey foreignKey : listForeignKeys(tableName)) {

			foreignTables.add(foreignKey.getForeignTable());

		}

		return foreignTables;

	}



	public List<ForeignKey> listForeignKeys(String tableName) {

		Table table = getTableByName(tableName);
		return Arrays.asList(table.getForeignKeys());

	}

	/**
	 * Returns the name of the first primary key column, or the fallback "id" when the table has
	 * none. Columns of a composite key after the first are ignored.
	 */
	public String getPrimaryKey(String tableName) {

		String primaryKey ="id";
		List<String> primaryKeys = listPrimaryKeys(tableName);
		if(primaryKeys.size()>0) {

			primaryKey = primaryKeys.get(0);

		}

		return primaryKey;

	}


	public String leftJoinColumns(String tableName, List<String> columnNames,int depth) {
		return leftJoinColumns(tableName,tableName,columnNames,depth);
	}

	/**
	 * Tells whether any requested column lies under the given alias, so a join is built only when
	 * something needs it. This is a plain prefix test, so alias order.customer also matches
	 * order.customer_id.name.
	 */
	boolean columnNameStartsWithRef(List<String> columnNames, String tableRef) {

		for(String columnName : columnNames) {

			if(columnName.startsWith(tableRef)) {
				return true;

			}
		}

		return false;

	}




	public String leftJoinColumns(String tableName,String prefix, List<String> columnNames,int depth) {
		return leftJoinColumns(tableName, prefix, columnNames, depth, 0);
	}


	/**
	 * Example: table order, prefix order, a foreign key from customer_id to customer.id, requested
	 * column order.customer_id.name and depth 1 produce LEFT JOIN "customer" AS
	 * "order.customer_id" ON "order".customer_id="order.customer_id".id. It then recurses into
	 * customer with prefix order.customer_id at current depth 1, which adds nothing because depth
	 * is no longer greater.
	 */
	private String leftJoinColumns(String tableName,String prefix, List<String> columnNames, int depth, int current_depth) {

		String leftJoin = " ";
		String leftTableName = prefix;
		if(leftTableName==null || leftTableName.equalsIgnoreCase("")) {

			leftTableName="";

		} else {
			// The left side of each ON condition is qualified by the quoted parent alias. With an
			// empty prefix the local column stays unqualified.
			leftTableName = "\"" + leftTableName + "\".";
		}

		if(prefix==null || prefix.equalsIgnoreCase("")) {
			prefix="";
		} else {
			prefix += ".";
		}

		List<ForeignKey> foreignKeys = listForeignKeys(tableName);


		int next_depth = current_depth +1;

		for(ForeignKey fKey : foreignKeys) {

			for(Reference reference : fKey.getReferences()) {

				String localColumnName = reference.getLocalColumnName();

				// A reference whose local column has the same name as the table is skipped.
				if(!localColumnName.equalsIgnoreCase(tableName)) {

					String tableReference = prefix + localColumnName;

					if(columnNameStartsWithRef(columnNames,tableReference)) {	
						// Joins stop once current_depth reaches depth, which also bounds foreign
						// key cycles such as a table that references itself.
						if(depth>current_depth) {	

							leftJoin+=" LEFT JOIN \"" +fKey.getForeignTableName()+"\"";

							leftJoin+=" AS \"" + tableReference + "\" ON ";
							leftJoin+=leftTableName+localColumnName+"="+"\""+tableReference+"\"." +reference.getForeignColumnName() + " ";
							leftJoin+=leftJoinColumns(fKey.getForeignTableName(),tableReference, columnNames, depth,next_depth);

						}

					}



				}

			}


		}

		return leftJoin;

	}

	public Map<String,String> listColumnRefs(String tableName,int depth) {	
		return listColumnRefs(tableName,tableName,depth);
	}

	private Map<String,String> listColumnRefs(String tableName,String prefix,int depth) {	


		Map<String,String> ret = new HashMap<String,String>();

		Map<String,Map<String,Object>> data = processColumns(tableName, prefix,null,depth, 0);

		for(String key : data.keySet()) {

			ret.put(key, (String)data.get(key).get("ref"));

		}

		return ret;

	}





	public Column getColumn(String tableName, String column_reference) {

		// Always walks five levels from the table itself. column_reference must be a key the walk
		// produces: either a bare column name of the table or a dotted path such as
		// order.customer_id.name.
		Map<String,Map<String,Object>> data = processColumns(tableName, tableName,null,5, 0);	

		return (Column)data.get(column_reference).get("column");

	}


	/**
	 * Fills one map shared across the whole recursion. The root table's columns go in only on the
	 * first call, when columns is null, keyed by bare name with a null ref. Each joined table's
	 * columns are keyed by alias plus column name, and a later entry with the same key overwrites
	 * an earlier one.
	 */
	private Map<String,Map<String,Object>> processColumns(String tableName,String prefix, Map<String,Map<String,Object>> columns,int depth, int current_depth) {

		if(columns==null) {


			columns= new HashMap<String,Map<String,Object>>();		

			Table table = getTableByName(tableName);
			for(Column column : table.getColumns()) {
				Map<String,Object> metaData = new HashMap<String,Object>();
				metaData.put("ref",null);	
				metaData.put("column",column);	
				columns.put(column.getName(),metaData);
			}

		}


		if(prefix==null || prefix.equalsIgnoreCase("")) {
			prefix="";
		} else {
			prefix += ".";
		}



		for(ForeignKey foreignKey : listForeignKeys(tableName)) {

			Table foreignTable = foreignKey.getForeignTable();
			String fTableName = foreignTable.getName();
			// Only the first reference of each foreign key names the alias, so a multi-column key
			// still yields a single alias.
			String localColumnName = foreignKey.getReferences()[0].getLocalColumnName();

			if(!localColumnName.equalsIgnoreCase(tableName)) {

				if(depth>current_depth) {	

					String tableReference = prefix+localColumnName;

					for(Column column : foreignTable.getColumns()) {

						Map<String,Object> metaData = new HashMap<String,Object>();
						// Example: root order, local column customer_id and column name give the
						// key order.customer_id.name and the ref "order.customer_id"."name", which
						// points at the alias that leftJoinColumns creates.
						metaData.put("ref","\""+tableReference+"\".\"" + column.getName() +"\"");
						metaData.put("column",column);	
						columns.put(tableReference+"."+column.getName(), metaData);

					}


					processColumns(fTableName,prefix + localColumnName, columns,depth, current_depth + 1);	


				}


			}


		}

		return columns;

	}


	/**
	 * Key order follows the HashMap, so the list has no stable order. The table's own columns come
	 * back as bare names and joined ones as dotted paths.
	 */
	public List<String> listColumns(String tableName, int depth) {

		Map<String, String> map = listColumnRefs(tableName, depth);	

		List<String> columns = new ArrayList<String>();

		for(String key : map.keySet()) {		
			columns.add(key); 
		}

		return columns;

	}

	/**
	 * Goes only one level deep and names columns by foreign table, not by alias, so two keys to
	 * the same table give the same names twice.
	 */
	public List<String> listForeignColumns(String tableName) {

		List<String> columns = new ArrayList<String>();
		for(Table table : listForeignTables(tableName)) {

			String fTableName = table.getName();
			for(Column column : table.getColumns()) {

				columns.add(fTableName + "." + column.getName());

			}

		}

		return columns;

	}

	public Database getDatabase() {
		return database;
	}
	
	
	public List<Table> listTables() {
		
		return Arrays.asList(database.getTables());
		
	}
	
	public List<String> listTableNames() {
		
		List<String> tableNameList = new ArrayList<String>();
		for(Table table : listTables()) {
			
			tableNameList.add(table.getName());
			
		}
		
		return tableNameList;
		
		
		
	}
}
