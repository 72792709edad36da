/*
 * Builds Apache DdlUtils schema model objects (databases, tables, columns and foreign keys) with
 * fixed SQL type names. All the typed column helpers funnel into the seven-argument newColumn, so
 * every column is built the same way. The objects returned are detached: callers must add columns
 * and keys to a Table and tables to a Database themselves. toString and print render a model as
 * pretty-printed JSON through Jackson.
 */
package com.jalrevio.framework.sql.db.schema;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

public class DBCreateUpdateUtils {

	public static Database newDatabase(String dbName) {
		Database database = new Database();
		database.setName(dbName);
		return database;

	}

	public static Table newTable(String tableName) {
		Table table = new Table();
		table.setName(tableName);
		return table;
	}

	public static Column newColumn(String name, String typeName, String size, boolean primaryKey, boolean required,
			boolean autoIncrement, String default_value) {
		Column column = new Column();
		column.setName(name);
		column.setType(typeName);
		column.setPrimaryKey(primaryKey);
		column.setRequired(required);
		column.setAutoIncrement(autoIncrement);
		column.setSize(size);
		// The default is applied only when one is given, so a null leaves the Column's own default
		// untouched.
		if (default_value != null) {
			column.setDefaultValue(default_value);
		}
		return column;
	}

	public static Column newColumn(String name, String typeName, String size, boolean primaryKey, boolean required,
			boolean autoIncrement) {
		return newColumn(name, typeName, size, primaryKey, required, autoIncrement, null);
	}

	/**
	 * Integer columns map to BIGINT rather than INTEGER, and they are never keys or
	 * auto-incremented.
	 */
	public static Column newInt(String name) {
		return newColumn(name, "BIGINT", null, false, false, false);
	}

	public static Column newInt(String name, boolean required) {
		return newColumn(name, "BIGINT", null, false, required, false);
	}

	public static Column newPrimaryKey(String name, boolean autoIncrement) {
		return newColumn(name, "BIGINT", null, true, true, autoIncrement);
	}

	/**
	 * A UUID key is a required VARCHAR(255) primary key with no auto-increment, so the caller must
	 * supply the values.
	 */
	public static Column newUUIDKey(String name) {
		return newColumn(name, "VARCHAR", "255", true, true, false);
	}

	/**
	 * The given name is used both as the local column of the single Reference and as the base of
	 * the key name, so "owner_id" gives a key named "owner_id_fkey". The key is not attached to
	 * any table here.
	 */
	public static ForeignKey newForeignKey(String name, String foreignTableName, String foreignColumnName) {
		ForeignKey fKey = new ForeignKey();
		fKey.setForeignTableName(foreignTableName);
		Reference ref = new Reference();
		ref.setForeignColumnName(foreignColumnName);
		ref.setLocalColumnName(name);
		fKey.addReference(ref);
		fKey.setName(name + "_fkey");
		return fKey;
	}

	public static Column newVarChar(String name, String size, String default_value) {
		return newColumn(name, "VARCHAR", size, false, false, false, default_value);
	}

	public static Column newVarChar(String name, String size, boolean required) {
		return newColumn(name, "VARCHAR", size, false, required, false);
	}

	public static Column newVarChar(String name, String size) {
		return newColumn(name, "VARCHAR", size, false, false, false);
	}

	public static Column newVarChar(String name) {
		return newColumn(name, "VARCHAR", "255", false, false, false);
	}

	public static void print(Database db) {
		System.out.print(toString(db));
	}

	/**
	 * Jackson serializes the DdlUtils model through its getters. On an IOException the stack trace
	 * is printed and an empty string is returned, so callers cannot tell a failure from empty
	 * output.
	 */
	public static String toString(Database db) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(db);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Booleans are stored as BIT columns with no size.
	 */
	public static Column newBoolean(String name) {
		return newColumn(name, "BIT", null, false, false, false);
	}

}
