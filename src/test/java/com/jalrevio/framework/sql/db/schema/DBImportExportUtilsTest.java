/*
 * Tests DBImportExportUtils against the local PostgreSQL database reset by TestDatabases. It
 * covers exporting the schema to JSON and reading it back, DDL XML files, update descriptions and
 * updates, conversion failures, and creating a whole database. Each test that touches the database
 * starts from ownersAndPets, so no test depends on changes made by another. Files go to a JUnit
 * temporary directory.
 */
package com.jalrevio.framework.sql.db.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevio.framework.TestDatabases;
import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.lib.SQLApplicationManger;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBImportExportUtilsTest {

	/**
	 * JUnit creates this directory before each test and removes it afterward.
	 */
	@TempDir
	Path dir;

	@Test
	void jsonRoundTripKeepsTablesColumnsIndicesAndForeignKeys() throws Exception {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		JSONObject json = DBImportExportUtils.toJSON(dbc);
		// The model is parsed back from the JSON's string form, so the JSON must carry the whole
		// schema.
		Database db = DBImportExportUtils.fromJSON(json.toJSONString());
		Table owner = db.findTable("owner");
		Table pet = db.findTable("pet");
		assertEquals(2, db.getTableCount());
		assertEquals("id", owner.getPrimaryKeyColumns()[0].getName());
		assertEquals("owner_name_idx", owner.getIndex(0).getName());
		assertEquals("name", owner.getIndex(0).getColumn(0).getName());
		assertEquals("owner", pet.getForeignKey(0).getForeignTableName());
		assertEquals("owner_id", pet.getForeignKey(0).getReference(0).getLocalColumnName());
		assertEquals("id", pet.getForeignKey(0).getReference(0).getForeignColumn().getName());
		// No differences between the live database and the parsed model means the round trip kept
		// everything that DdlUtils compares.
		assertTrue(DBImportExportUtils.differences(dbc.getDataSource(), db).isEmpty());
	}

	@Test
	void exportedAndSavedSchemaFilesReadBack() {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		String exported = dir.resolve("export.xml").toString();
		// The export is read back as a DDL file with both tables.
		DBImportExportUtils.exportDatabaseSchema(dbc, exported);
		assertEquals(2, DBImportExportUtils.readDDLFile(new File(exported)).getTableCount());
		// The sub directory does not exist yet, so writing this file also creates its parent
		// directory.
		File saved = dir.resolve("sub/saved.xml").toFile();
		DBImportExportUtils.writeDDLFile(dbc.getDatabase(), saved);
		assertEquals("pet", DBImportExportUtils.readDDLFile(saved).findTable("pet").getName());
		// save writes the connection's schema to the file, which DBSchema can then read by its
		// File constructor.
		DBImportExportUtils.save(dbc, saved);
		assertEquals(2, new DBSchema(saved).listTableNames().size());
	}

	@Test
	void updateInfoNamesAnAddedColumnAndUpdateAddsIt() {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		Database target = dbc.getDatabase();
		// The target is the live model plus one column, so that column is the only difference.
		target.findTable("owner").addColumn(DBCreateUpdateUtils.newInt("age"));
		// updateDatabaseInfo describes the change in words, naming the column and the table.
		assertTrue(DBImportExportUtils.updateDatabaseInfo(dbc.getDataSource(), target).contains("Add Column age to table owner"));
		// updateDatabase applies the change, and the live schema then lists the new column.
		DBImportExportUtils.updateDatabase(dbc.getDataSource(), target);
		assertTrue(dbc.getDatabaseSchema().listLocalColumns("owner").contains("age"));
	}

	@Test
	void updateThatCannotConvertAColumnThrowsAndKeepsTheRows() throws Exception {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		// Ann is saved first so that the table holds a text name that cannot become an integer.
		new SQLApplicationManger(dbc).getDAO("owner").save(new HashMap<String, Object>(Map.of("id", 1L, "name", "Ann")));
		Database target = dbc.getDatabase();
		// Retyping name from text to INTEGER asks for a conversion that 'Ann' cannot meet.
		target.findTable("owner").findColumn("name").setTypeCode(Types.INTEGER);
		assertThrows(DatabaseOperationException.class, () -> DBImportExportUtils.updateDatabase(dbc.getDataSource(), target));
		// The row is still there with its name, so the failed update left the data as it was.
		assertEquals("Ann", new SQLApplicationManger(dbc).getDAO("owner").getById(1L).get("name"));
	}

	@Test
	void updateInfoNamesARemovedForeignKey() {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		Database target = dbc.getDatabase();
		// pet's only foreign key is dropped from the target, so the description must name its
		// removal with the key's name in the live database.
		target.findTable("pet").removeForeignKey(0);
		assertTrue(DBImportExportUtils.updateDatabaseInfo(dbc.getDataSource(), target)
				.contains("Remove Foreign Key owner_id_fkey from table pet"));
	}

	@Test
	void fromJSONTakesAbsentFlagsAsFalse() {
		// Only the first part goes through replace; the rest is written with escaped double
		// quotes. The column and the index leave out required, primaryKey, autoIncrement and
		// unique.
		Database db = DBImportExportUtils.fromJSON("{'name':'d','controls':[{'name':'t','foreign_keys':[],"
				.replace('\'', '"') + "\"controls\":[{\"name\":\"c\",\"fieldType\":\"VARCHAR\"}],"
				+ "\"indices\":[{\"name\":\"t_c\",\"columns\":[{\"name\":\"c\"}]}]}]}");
		Table table = db.findTable("t");
		// Each flag that was left out must read as false.
		assertEquals(false, table.getColumn(0).isRequired() || table.getColumn(0).isPrimaryKey() || table.getColumn(0).isAutoIncrement());
		assertEquals(false, table.getIndex(0).isUnique());
		assertEquals("c", table.getIndex(0).getColumn(0).getName());
	}

	@Test
	void updateDatabaseFromADdlFileCreatesItsTable() throws Exception {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		Database model = dbc.getDatabase();
		Table visit = DBCreateUpdateUtils.newTable("visit");
		visit.addColumn(DBCreateUpdateUtils.newUUIDKey("id"));
		model.addTable(visit);
		File file = dir.resolve("model.xml").toFile();
		DBImportExportUtils.writeDDLFile(model, file);
		// updateDatabase reads the XML file and brings the database to that model, adding visit to
		// owner and pet for three tables.
		DBImportExportUtils.updateDatabase(dbc, file);
		assertEquals(3, dbc.getDatabase().getTableCount());
	}

	@Test
	void createSqlCreatesEachTable() {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		// getCreateSQL writes the CREATE statements for the model, with table names quoted.
		String sql = DBImportExportUtils.getCreateSQL(dbc.getDataSource(), dbc.getDatabase());
		assertTrue(sql.contains("CREATE TABLE \"owner\""), sql);
		assertTrue(sql.contains("CREATE TABLE \"pet\""), sql);
	}

	@Test
	void createDatabaseMakesTheDatabaseAndItsTables() throws Exception {
		DatabaseConnection schema = new DatabaseConnection(TestDatabases.config("jalrevio_schema"));
		// The drop runs from a connection to another database, because PostgreSQL will not drop
		// the database a session is connected to. This makes the create path run every time.
		try (Connection connection = schema.getDataSource().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS jalrevio_created");
		}
		Database model = DBCreateUpdateUtils.newDatabase("jalrevio_created");
		Table table = DBCreateUpdateUtils.newTable("note");
		table.addColumn(DBCreateUpdateUtils.newUUIDKey("id"));
		model.addTable(table);
		// The config names a database that does not exist yet, so createDatabase has to make it
		// before adding the note table.
		DatabaseConnection created = new DatabaseConnection(TestDatabases.config("jalrevio_created"));
		DBImportExportUtils.createDatabase(created, model);
		assertEquals("note", created.getDatabase().getTable(0).getName());
	}
}
