/*
 * Tests APIManagerImpl against the local jalrevio_schema database. The first test creates tables
 * from a JSON schema description, then saves, finds and removes rows by JSON criteria. The second
 * test checks that saving a key that is already present replaces the row's fields.
 */
package com.jalrevio.framework.sql.db.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrevio.framework.TestDatabases;
import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.lib.SQLApplicationManger;

import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.ddlutils.DatabaseOperationException;
import org.junit.jupiter.api.Test;

class APIManagerImplTest {

	/**
	 * Written with single quotes, which json() turns into double quotes. It describes owner and
	 * pet, with pet.owner_id referring to owner.id through pet_owner_fkey.
	 */
	static final String SCHEMA = "{'name':'jalrevio_schema','controls':["
			+ "{'name':'owner','indices':[],'foreign_keys':[],'controls':["
			+ "{'name':'id','fieldType':'BIGINT','primaryKey':true,'required':true,'autoIncrement':false},"
			+ "{'name':'name','fieldType':'VARCHAR','size':'64','primaryKey':false,'required':false,'autoIncrement':false}]},"
			+ "{'name':'pet','indices':[],'controls':["
			+ "{'name':'id','fieldType':'BIGINT','primaryKey':true,'required':true,'autoIncrement':false},"
			+ "{'name':'owner_id','fieldType':'BIGINT','primaryKey':false,'required':false,'autoIncrement':false}],"
			+ "'foreign_keys':[{'name':'pet_owner_fkey','tableName':'owner','references':["
			+ "{'local_column_name':'owner_id','foreign_column_name':'id'}]}]}]}";

	static JSONObject json(String text) {
		// Every single quote is swapped, so these texts cannot hold a single quote as data.
		return (JSONObject) JSONValue.parse(text.replace('\'', '"'));
	}

	@Test
	void createsSchemaThenSavesGetsAndRemoves() throws Exception {
		DatabaseConnection dbc = TestDatabases.ownersAndPets();
		// Resetting and then dropping every table leaves an empty database, so createUpdateSchema
		// has to create both tables.
		dbc.getPlatform().dropTables(dbc.getDatabase(), true);
		APIManagerImpl api = new APIManagerImpl(TestDatabases.config("jalrevio_schema"));
		api.createUpdateSchema(json(SCHEMA));
		// A single foreign key on pet shows that the foreign_keys entry was applied.
		assertEquals(1, dbc.getDatabase().findTable("pet").getForeignKeyCount());

		api.save("owner", Map.of("id", 1L, "name", "Ann"));
		api.save("pet", Map.of("id", 7L, "owner_id", 1L));
		api.save("pet", Map.of("id", 8L, "owner_id", 1L));
		assertEquals("Ann", api.getByJSON("owner", json("{'name':'Ann'}")).get("name"));
		assertEquals(7L, api.getByJSON("pet", json("{'id':7}")).get("id"));
		// An id with no row gives null rather than an exception.
		assertNull(api.getByJSON("pet", json("{'id':9}")));
		// Owner 1 cannot be removed while pets 7 and 8 still refer to it, so the foreign key is
		// enforced.
		assertThrows(DatabaseOperationException.class, () -> api.remove("owner", json("{'id':1}")));

		// A separate SQLApplicationManger on the same connection counts rows through its DAO.
		SQLApplicationManger sql = new SQLApplicationManger(dbc);
		api.remove("pet", json("{'id':7}"));
		// Only pet 8 is left after pet 7 is removed.
		assertEquals(1, sql.getDAO("pet").list().getTotalrecords());
		api.removeAll("pet");
		assertEquals(0, sql.getDAO("pet").list().getTotalrecords());
	}

	@Test
	void keysOfAThousandOrMoreAreWrittenWithoutGrouping() throws Exception {
		TestDatabases.ownersAndPets();
		APIManagerImpl api = new APIManagerImpl(TestDatabases.config("jalrevio_schema"));
		// An id of 1234 would read as "1,234" if its digits were grouped. The second save of the
		// same id must update that row, so the name read back is "Anna".
		api.save("owner", Map.of("id", 1234L, "name", "Ann"));
		api.save("owner", Map.of("id", 1234L, "name", "Anna"));
		assertEquals("Anna", api.getByJSON("owner", json("{'id':1234}")).get("name"));
	}
}
