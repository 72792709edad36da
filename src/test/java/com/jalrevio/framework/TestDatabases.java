/*
 * Builds test database configs and resets a database to a known owner and pet schema. config gives
 * a PostgreSQL db_config that DatabaseConnection completes with its default host and port.
 * ownersAndPets drops every table of the named database, then brings it to ownersAndPetsModel,
 * which is assembled with the DBCreateUpdateUtils helpers.
 */
package com.jalrevio.framework;

import static com.jalrevio.framework.sql.db.schema.DBCreateUpdateUtils.*;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.schema.DBImportExportUtils;

import net.minidev.json.JSONObject;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Table;

/** The local PostgreSQL databases that scripts/postgres.sh creates. */
public class TestDatabases {

	public static JSONObject config(String dbname) {
		JSONObject config = new JSONObject();
		config.put("driver", "org.postgresql.Driver");
		config.put("dbname", dbname);
		config.put("username", "postgres");
		// Only driver, dbname and credentials are set, so host and port come from the PostgreSQL
		// DBType defaults.
		config.put("password", "postgres");
		return config;
	}

	public static DatabaseConnection ownersAndPets() {
		return ownersAndPets("jalrevio_schema");
	}

	/** Makes the database hold just the tables of ownersAndPetsModel. */
	public static DatabaseConnection ownersAndPets(String dbname) {
		DatabaseConnection dbc = new DatabaseConnection(config(dbname));
		// Dropping first removes rows and any tables left by earlier tests; true lets DdlUtils go
		// on past errors, so an already empty database also works.
		dbc.getPlatform().dropTables(dbc.getDatabase(), true);
		// updateDatabase then brings the empty database to the model, creating both tables.
		DBImportExportUtils.updateDatabase(dbc.getDataSource(), ownersAndPetsModel(dbname));
		return dbc;
	}

	/** "owner" (id, name, indexed) and "pet" (id, name, owner_id to owner, weight). */
	public static Database ownersAndPetsModel(String dbname) {
		Database db = newDatabase(dbname);
		Table owner = newTable("owner");
		owner.addColumn(newPrimaryKey("id", false));
		owner.addColumn(newVarChar("name"));
		NonUniqueIndex index = new NonUniqueIndex();
		index.setName("owner_name_idx");
		// findColumn returns the Column object just added, so the index refers to that same
		// column.
		index.addColumn(new IndexColumn(owner.findColumn("name")));
		owner.addIndex(index);
		Table pet = newTable("pet");
		pet.addColumn(newPrimaryKey("id", false));
		pet.addColumn(newVarChar("name"));
		pet.addColumn(newInt("owner_id"));
		pet.addColumn(newColumn("weight", "NUMERIC", "5,2", false, false, false));
		// The foreign key from pet.owner_id to owner.id is what later tests follow for joined
		// columns.
		pet.addForeignKey(newForeignKey("owner_id", "owner", "id"));
		// owner is added before pet, the table that pet's foreign key refers to.
		db.addTable(owner);
		db.addTable(pet);
		return db;
	}
}
