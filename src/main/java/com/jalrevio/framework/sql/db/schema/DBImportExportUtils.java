/*
 * Moves Apache DdlUtils Database models between a live database, DdlUtils XML files and json-smart
 * JSON, and applies a target model to a database. Reading goes through a Platform, with delimited
 * identifiers turned on each time so names are quoted and compared case-sensitively. The toJSON
 * overloads walk the model from Database to Table, then to Column, Index (with its IndexColumn
 * entries) and ForeignKey (with its Reference entries), and fromJSON rebuilds it from the same
 * keys. differences compares the live model with a target model; updateDatabaseInfo turns that
 * comparison into readable text, while updateDatabase applies it.
 */
package com.jalrevio.framework.sql.db.schema;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddForeignKeyChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddPrimaryKeyChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.ColumnChange;
import org.apache.ddlutils.alteration.ColumnOrderChange;
import org.apache.ddlutils.alteration.ModelComparator;
import org.apache.ddlutils.alteration.RemoveColumnChange;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemovePrimaryKeyChange;
import org.apache.ddlutils.alteration.RemoveTableChange;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;

/**
 * The Class DBImportExportUtils.
 */
public final class DBImportExportUtils {

	/**
	 * Instantiates a new DB import export utils.
	 */
	private DBImportExportUtils() {

	}

	/**
	 * Turns on delimited identifiers on the Platform object the connection returns, reads the
	 * model named by the connection's database name, writes it as DdlUtils XML to the path, prints
	 * it, and returns it.
	 */
	public static Database exportDatabaseSchema(DatabaseConnection databaseConnection, String path) {
		Platform platform = databaseConnection.getPlatform();
		platform.setDelimitedIdentifierModeOn(true);
		Database db = platform.readModelFromDatabase(databaseConnection.getDbName());
		new DatabaseIO().write(db, path);
		System.out.println(db.toString());
		return db;
	}

	public static JSONObject toJSON(DatabaseConnection dbc) throws Exception {

		// Any exception from reading the live model, including a missing platform, propagates to
		// the caller.
		return toJSON(getDatabase(dbc));
	}

	/**
	 * Tables are stored under "controls", the same key that a table uses for its columns. fromJSON
	 * reads these exact keys, so the two methods must change together.
	 */
	public static JSONObject toJSON(Database db) {
		JSONObject jdb = new JSONObject();
		jdb.put("name", db.getName());
		JSONArray tables = new JSONArray();
		for (Table table : db.getTables()) {
			tables.add(toJSON(table));
		}
		jdb.put("controls", tables);
		return jdb;
	}

	/**
	 * To JSON.
	 *
	 * @param table
	 *            the table
	 * @return the JSON table
	 */
	public static JSONObject toJSON(Table table) {
		// The table object carries name, its columns under "controls", and arrays under "indices"
		// and "foreign_keys", which are all written even when empty.
		JSONObject j_table = new JSONObject();
		j_table.put("name", table.getName());
		JSONArray j_columns = new JSONArray();
		for (Column column : table.getColumns()) {
			j_columns.add(toJSON(column));
		}
		j_table.put("controls", j_columns);

		JSONArray j_indices = new JSONArray();
		for (Index index : table.getIndices()) {
			j_indices.add(toJSON(index));
		}
		j_table.put("indices", j_indices);

		JSONArray j_foreign_keys = new JSONArray();
		for (ForeignKey foreignKey : table.getForeignKeys()) {
			j_foreign_keys.add(toJSON(foreignKey));
		}
		j_table.put("foreign_keys", j_foreign_keys);
		return j_table;
	}

	public static JSONObject toJSON(Index index) {
		JSONObject j_index = new JSONObject();
		j_index.put("name", index.getName());
		// is_unique is written as a JSON boolean; toBool on import accepts either that or the
		// string "true".
		j_index.put("is_unique", index.isUnique());
		JSONArray j_index_columns = new JSONArray();
		for (IndexColumn indexColumn : index.getColumns()) {
			j_index_columns.add(toJSON(indexColumn));
		}
		j_index.put("columns", j_index_columns);
		return j_index;
	}

	public static JSONObject toJSON(IndexColumn indexColumn) {
		JSONObject j_index_column = new JSONObject();
		j_index_column.put("name", indexColumn.getName());
		j_index_column.put("size", indexColumn.getSize());
		return j_index_column;
	}

	public static JSONObject toJSON(ForeignKey foreignKey) {
		JSONObject j_foreign_key = new JSONObject();
		j_foreign_key.put("name", foreignKey.getName());
		// Only the referenced table's name is stored under "tableName"; the owning table is
		// implied by where the key sits in the JSON.
		j_foreign_key.put("tableName", foreignKey.getForeignTableName());
		JSONArray j_references = new JSONArray();
		for (Reference reference : foreignKey.getReferences()) {
			j_references.add(toJSON(reference));
		}
		j_foreign_key.put("references", j_references);
		return j_foreign_key;
	}

	public static JSONObject toJSON(Reference reference) {
		JSONObject j_reference = new JSONObject();
		j_reference.put("foreign_column_name", reference.getForeignColumnName());
		j_reference.put("local_column_name", reference.getLocalColumnName());
		// fromJSON does not read "sequence" back, so on import the reference order follows the
		// array order.
		j_reference.put("sequence", reference.getSequenceValue());
		return j_reference;
	}

	/**
	 * To JSON.
	 *
	 * @param column
	 *            the column
	 * @return the JSON column
	 */
	public static JSONObject toJSON(Column column) {
		JSONObject j_column = new JSONObject();
		j_column.put("name", column.getName());
		// defaultValue and size may be null here, and the SQL type is stored under "fieldType".
		j_column.put("defaultValue", column.getDefaultValue());
		j_column.put("primaryKey", column.isPrimaryKey());
		j_column.put("required", column.isRequired());
		j_column.put("size", column.getSize());
		j_column.put("autoIncrement", column.isAutoIncrement());
		j_column.put("fieldType", column.getType());
		return j_column;

	}

	/**
	 * To bool.
	 *
	 * @param obj
	 *            the obj
	 * @return the boolean
	 */
	static Boolean toBool(Object obj) {
		// Strings compare case-insensitively, so "TRUE" gives true and "yes" gives false. Among
		// non-strings only Boolean.TRUE gives true, so null, 1 or a missing key all give false,
		// and the result is never null.
		if (obj instanceof String) {
			return ((String) obj).equalsIgnoreCase("true");
		} else {
			return Boolean.TRUE.equals(obj);
		}
	}

	/**
	 * Creates the database.
	 *
	 * @param databaseConnection
	 *            the database connection
	 * @param db
	 *            the db
	 */
	public static void createDatabase(DatabaseConnection databaseConnection, Database db) {

		// The database is created if absent, and then the model is applied through updateDatabase,
		// which does nothing when the comparison finds no differences.
		databaseConnection.createDBIfNotExist();
		updateDatabase(databaseConnection.getDataSource(), db);

	}

	/**
	 * From json.
	 *
	 * @param json
	 *            the json
	 * @return the database
	 */
	public static Database fromJSON(String json) {

		// The parsed top level must be a JSON object; an array or scalar makes the cast throw
		// ClassCastException.
		return fromJSON((JSONObject) JSONValue.parse(json));
	}

	/**
	 * From JSON.
	 *
	 * @param jsonObject
	 *            the json object
	 * @return the database
	 */
	public static Database fromJSON(JSONObject jsonObject) {
		Database db = new Database();
		db.setName((String) jsonObject.get("name"));

		// The first pass builds every table and its columns without any error handling. A missing
		// "controls" array or a size or defaultValue that is not a JSON string (for example the
		// number 255) throws out of the whole method.
		for (Object jtable : (JSONArray) jsonObject.get("controls")) {
			Table table = new Table();
			table.setName((String) ((JSONObject) jtable).get("name"));
			for (Object jcolumnobj : ((JSONArray) ((JSONObject) jtable).get("controls"))) {
				JSONObject jcolumn = (JSONObject) jcolumnobj;
				Column column = new Column();
				column.setName((String) jcolumn.get("name"));
				column.setDefaultValue((String) jcolumn.get("defaultValue"));
				column.setSize((String) jcolumn.get("size"));
				// The flags go through toBool, so JSON true and "true" both work and a missing
				// flag means false.
				column.setRequired(toBool(jcolumn.get("required")));
				column.setAutoIncrement(toBool(jcolumn.get("autoIncrement")));
				column.setPrimaryKey(toBool(jcolumn.get("primaryKey")));
				column.setType((String) jcolumn.get("fieldType"));
				table.addColumn(column);

			}
			db.addTable(table);
		}
		// second pass: foreign keys and indices once every table has been added
		for (Object jtable : (JSONArray) jsonObject.get("controls")) {
			Table table = db.findTable((String) ((JSONObject) jtable).get("name"));
			// One try covers all foreign keys of a table. The first failure, such as a bad cast or
			// an unknown "tableName" whose null table then fails on findColumn, skips that table's
			// remaining keys and prints a message, while keys already added stay on the table.
			try {
				for (Object j_foreign_keyObj : (JSONArray) ((JSONObject) jtable).get("foreign_keys")) {
					JSONObject j_foreign_key = (JSONObject) j_foreign_keyObj;
					ForeignKey foreignKey = new ForeignKey();

					foreignKey.setName((String) j_foreign_key.get("name"));
					foreignKey.setForeignTableName((String) j_foreign_key.get("tableName"));
					Table foreignTable = db.findTable((String) j_foreign_key.get("tableName"));
					foreignKey.setForeignTable(foreignTable);
					for (Object j_referenceObj : (JSONArray) j_foreign_key.get("references")) {
						JSONObject j_reference = (JSONObject) j_referenceObj;
						Reference reference = new Reference();
						reference.setLocalColumnName((String) j_reference.get("local_column_name"));
						reference.setForeignColumnName((String) j_reference.get("foreign_column_name"));
						reference.setLocalColumn(table.findColumn((String) j_reference.get("local_column_name")));
						reference.setForeignColumn(
								foreignTable.findColumn((String) j_reference.get("foreign_column_name")));
						foreignKey.addReference(reference);
					}
					table.addForeignKey(foreignKey);
				}

			} catch (Exception e) {
				System.out.println("Error parsing Foreign Key for Table " + table.getName());
			}
			// Indices get their own try, so an index failure leaves the table's foreign keys in
			// place; here too, indices added before a failure remain.
			try {
				for (Object j_indexObj : (JSONArray) ((JSONObject) jtable).get("indices")) {
					JSONObject j_index = (JSONObject) j_indexObj;
					Index newIndex;
					Boolean is_unique = toBool(j_index.get("is_unique"));
					// A missing or false is_unique yields a NonUniqueIndex.
					if (is_unique) {
						newIndex = new UniqueIndex();
					} else {
						newIndex = new NonUniqueIndex();
					}
					newIndex.setName((String) j_index.get("name"));
					for (Object j_columnObj : (JSONArray) j_index.get("columns")) {
						JSONObject j_column = (JSONObject) j_columnObj;
						IndexColumn indexColumn = new IndexColumn();
						indexColumn.setName((String) j_column.get("name"));
						indexColumn.setSize((String) j_column.get("size"));
						// The index column is linked to the table's Column object by name, which
						// works because every column was added in the first pass.
						indexColumn.setColumn(table.findColumn((String) j_column.get("name")));
						newIndex.addColumn(indexColumn);
					}
					table.addIndex(newIndex);

				}

			} catch (Exception e) {
				System.out.println("Error parsing Indices for Table " + table.getName());
			}

		}

		return db;

	}

	/**
	 * Gets the database.
	 *
	 * @param dbc
	 *            the dbc
	 * @return the database
	 * @throws Exception
	 *             the exception
	 */
	public static Database getDatabase(DatabaseConnection dbc)
			throws Exception {

		// With no platform, the method throws instead of reading. Afterward, one connection is
		// taken from the platform's DataSource and closed at once; if that fails, a SQLException
		// is thrown even though the model was already read.
		Platform platform = dbc.getPlatform();
		if (platform == null) {
			throw new Exception("unable to create platform");
		} else {
			platform.setDelimitedIdentifierModeOn(true);
			Database db = platform.readModelFromDatabase(dbc.getDbName());
			DataSource ds = platform.getDataSource();
			if (ds != null) {
				Connection connection = ds.getConnection();
				if (connection != null) {
					connection.close();
				}
			}
			return db;
		}

	}

	public static Database readDDLFile(File ddlfile) {
		// Returns null when the file does not exist, so callers must check before using the
		// result.
		if (ddlfile.exists()) {
			return new DatabaseIO().read(ddlfile);
		}
		return null;
	}

	public static void writeDDLFile(Database db, File ddlfile) {
		// A path that is a directory is ignored without notice. Otherwise missing parent folders
		// are created first, and the result of mkdirs is not checked.
		if (!ddlfile.isDirectory()) {
			File parentfolder = ddlfile.getParentFile();
			if (parentfolder != null && !parentfolder.exists()) {
				parentfolder.mkdirs();
			}
			new DatabaseIO().write(db, ddlfile.getAbsolutePath());
		}
	}

	public static void updateDatabase(DatabaseConnection dbc, File ddlfile)
			throws SQLException {

		DataSource dataSource = dbc.getDataSource();
		updateDatabase(dataSource, ddlfile);

	}

	/**
	 * Update database.
	 *
	 * @param dataSource
	 *            the data source
	 * @param ddlfile
	 *            the ddlfile
	 */
	public static void updateDatabase(DataSource dataSource, File ddlfile) {
		// Unlike readDDLFile, this does not check that the file exists before reading it.
		Database db = new DatabaseIO().read(ddlfile);
		updateDatabase(dataSource, db);
	}

	public static Set<String> updateDatabaseInfo(DataSource dataSource, Database targetModel) {
		// Only describes the changes and applies nothing. Because the result is a HashSet, order
		// is lost and equal messages merge: two index additions on table X give a single "Add
		// Index to Table X".
		List info = differences(dataSource, targetModel);

		Set<String> actionList = new HashSet<>();
		for (Object actionObj : info) {
			if (actionObj instanceof RemoveColumnChange) {
				RemoveColumnChange item = (RemoveColumnChange) actionObj;
				actionList.add("Remove Column " + item.getColumn().getName() + " from table " + item.getChangedTable().getName());
			} else if (actionObj instanceof RemoveTableChange) {
				RemoveTableChange item = (RemoveTableChange) actionObj;
				actionList.add("Remove Table " + item.getChangedTable().getName());
			} else if (actionObj instanceof RemoveForeignKeyChange) {
				RemoveForeignKeyChange item = (RemoveForeignKeyChange) actionObj;
				actionList.add("Remove Foreign Key " + item.getForeignKey().getName() + " from table " + item.getChangedTable().getName());
			} else if (actionObj instanceof RemovePrimaryKeyChange) {
				RemovePrimaryKeyChange item = (RemovePrimaryKeyChange) actionObj;
				actionList.add("Remove Primary Key from Table " + item.getChangedTable().getName());
			} else if (actionObj instanceof RemoveIndexChange) {
				RemoveIndexChange item = (RemoveIndexChange) actionObj;
				actionList.add("Remove Index from Table " + item.getChangedTable().getName());

			} else if (actionObj instanceof AddColumnChange) {
				AddColumnChange item = (AddColumnChange) actionObj;
				actionList.add("Add Column " + item.getNewColumn().getName() + " to table " + item.getChangedTable().getName());

			} else if (actionObj instanceof AddTableChange) {
				AddTableChange item = (AddTableChange) actionObj;
				actionList.add("Add Table " + item.getNewTable().getName());

			} else if (actionObj instanceof AddForeignKeyChange) {
				AddForeignKeyChange item = (AddForeignKeyChange) actionObj;
				actionList.add("Add Foreign Key Changed Table is " + item.getChangedTable().getName());

			} else if (actionObj instanceof AddPrimaryKeyChange) {
				AddPrimaryKeyChange item = (AddPrimaryKeyChange) actionObj;
				actionList.add("Add Primary Key to Table " + item.getChangedTable().getName());
			} else if (actionObj instanceof AddIndexChange) {
				AddIndexChange item = (AddIndexChange) actionObj;
				actionList.add("Add Index to Table " + item.getChangedTable().getName());
			} else if (actionObj instanceof ColumnChange) {
				ColumnChange item = (ColumnChange) actionObj;
				// The target column is looked up by the changed table and column names, so the
				// target model must contain both for the message to be built.
				Column target = targetModel.findTable(item.getChangedTable().getName()).findColumn(item.getChangedColumn().getName());
				actionList.add(
						"Change " + item.getChangedColumn().getName() + " Column Data Type From " + typeOf(item.getChangedColumn())
								+ " to " + typeOf(target) + " For Table " + item.getChangedTable().getName());
			} else if (actionObj instanceof ColumnOrderChange) {
				ColumnOrderChange item = (ColumnOrderChange) actionObj;
				actionList.add("Change  Column order For Table " + item.getChangedTable().getName());

			} else {
				// Change types without a case above are reported by their simple class name.
				actionList.add(actionObj.getClass().getSimpleName());
			}

		}
		return actionList;

	}

	private static String typeOf(Column column) {
		// A VARCHAR with size "255" gives "VARCHAR(255)"; a BIGINT with a null size gives just
		// "BIGINT".
		return column.getSize() == null ? column.getType() : column.getType() + "(" + column.getSize() + ")";
	}

	/**
	 * Differences.
	 *
	 * @param dataSource
	 *            the data source
	 * @param targetModel
	 *            the target model
	 * @return the list
	 */
	public static List differences(DataSource dataSource, Database targetModel) {
		// A new Platform is built from the DataSource and the live schema is read under the model
		// name "model". The comparison runs from that live model to the target, and an empty list
		// means they match.
		Platform platform = PlatformFactory.createNewPlatformInstance(dataSource);
		platform.setDelimitedIdentifierModeOn(true);
		Database database = platform.readModelFromDatabase("model");
		// The delimited-identifier flag is passed as the comparator's case-sensitivity, so names
		// differing only in case count as different.
		return new ModelComparator(platform.getPlatformInfo(), platform.isDelimitedIdentifierModeOn()).compare(database, targetModel);
	}

	public static void changeDatabase(DataSource dataSource, Database targetModel, boolean alterDb) {
		Platform platform = PlatformFactory.createNewPlatformInstance(dataSource);
		platform.setDelimitedIdentifierModeOn(true);
		if (alterDb) {
			// With alterDb set, existing tables are altered and the first failed statement stops
			// the run.
			platform.alterTables(targetModel, false);
		} else {
			// Otherwise createTables drops the model's tables first and recreates them, stopping
			// on the first error.
			platform.createTables(targetModel, true, false);
		}

	}

	/**
	 * Update database.
	 *
	 * @param dataSource
	 *            the data source
	 * @param targetModel
	 *            the target model
	 */
	public static void updateDatabase(DataSource dataSource, Database targetModel) {
		Platform platform = PlatformFactory.createNewPlatformInstance(dataSource);
		platform.setDelimitedIdentifierModeOn(true);
		// differences builds its own Platform from the same DataSource to read the live model,
		// separate from the one used to apply changes.
		List differences = differences(dataSource, targetModel);
		if (differences.size() == 0) {
			return;
		}
		// Alter runs before create, so existing tables are changed and missing ones added; an
		// alter statement that fails stops the update and its exception is thrown.
		platform.alterTables(targetModel, false);
		// Tables are not dropped, and errors are passed over, so CREATE statements for tables that
		// already exist fail without stopping the update.
		platform.createTables(targetModel, false, true);
	}

	/**
	 * Save.
	 *
	 * @param dbc
	 *            the dbc
	 */
	public static void save(DatabaseConnection dbc, File ddlfile) {
		try {
			// Any failure while reading or writing is printed rather than thrown, so the file may
			// be left unwritten without the caller knowing.
			new DatabaseIO().write(getDatabase(dbc), ddlfile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCreateSQL(DataSource dataSource, Database targetModel) {
		Platform platform = PlatformFactory.createNewPlatformInstance(dataSource);
		platform.setDelimitedIdentifierModeOn(true);
		// Only builds the SQL text; with dropTablesFirst true, it includes drop statements before
		// the creates, and nothing is executed.
		return platform.getCreateTablesSql(targetModel, true, true);
	}

}
