/*
 * Tests the SQL text that SQLSelectParameters builds from a schema model, a JSON filter and
 * settings such as table, columns, sort, group-by and a given SQL text. The model is the owner and
 * pet model with no live database, so only the text is checked. The cases cover foreign-key joins
 * under dotted aliases, where clauses put into a {1} placeholder or added after a given query, and
 * quotes kept inside column names.
 */
package com.jalrevio.framework.sql.db.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevio.framework.TestDatabases;
import com.jalrevio.framework.sql.db.schema.DBSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.model.Database;
import org.junit.jupiter.api.Test;

class SQLSelectParametersTest {

	static DBSchema ownersAndPets() {
		Database db = TestDatabases.ownersAndPetsModel("d");
		// initialize links each foreign key to its referenced table in the model, which the join
		// code needs without reading a database.
		db.initialize();
		return new DBSchema(db);
	}

	@Test
	void selectJoinsTheSelectedForeignColumnsFiltersAndSorts() {
		// The filter mixes a plain equality on name with a $gt operator object on id.
		SQLSelectParameters params = new SQLSelectParameters(ownersAndPets(), "{\"name\":\"Rex\",\"id\":{\"$gt\":3}}");
		params.setTableName("pet");
		// A dotted name, table.fkcolumn.column, selects a column of the row that the foreign key
		// points to.
		params.setColumnNames(new ArrayList<String>(List.of("name", "pet.owner_id.name")));
		// The sort field is passed already quoted and appears in ORDER BY as given, with "desc"
		// mapped to DESC.
		params.addSortClause("\"pet.owner_id.name\"", "desc");
		String sql = params.toSelectQuery();
		// Joined columns are read from an alias named after the foreign-key path and returned
		// under the dotted name.
		assertTrue(sql.startsWith("select \"pet\".\"name\", \"pet.owner_id\".\"name\" AS \"pet.owner_id.name\" from \"pet\""), sql);
		// A LEFT JOIN keeps pets that have no owner.
		assertTrue(sql.contains("LEFT JOIN \"owner\" AS \"pet.owner_id\" ON \"pet\".owner_id=\"pet.owner_id\".id"), sql);
		// Both filters appear, and the $gt value is written as the quoted text '3'.
		assertTrue(sql.contains("\"pet\".\"name\" = 'Rex'") && sql.contains("\"pet\".\"id\" > '3'"), sql);
		assertTrue(sql.endsWith(" ORDER BY \"pet.owner_id.name\" DESC"), sql);
	}

	@Test
	void givenSqlTakesTheWhereClauseInItsPlaceholder() {
		SQLSelectParameters params = new SQLSelectParameters(ownersAndPets(), "{\"name\":\"Rex\"}");
		params.setTableName("pet");
		// {1} in the given SQL is replaced by the where clause, and the count query wraps the
		// result as a subquery named a.
		params.setSql("select * from pet where {1}");
		assertEquals("select count (*) from (select * from pet where \"pet\".\"name\" = 'Rex') a", params.toCountQuery());
		params.setSql("select * from pet");
		// Without a placeholder, the count query wraps the given SQL as it stands.
		assertEquals("select count(*) from (select * from pet) a", params.toCountQuery());
		params.setSql("select * from pet where kind = 'dog' and {1}");
		// Text around the placeholder is kept, so the filter joins a condition that the SQL
		// already has.
		assertEquals("select * from pet where kind = 'dog' and \"pet\".\"name\" = 'Rex'", params.toSelectQuery());
		assertEquals("select count (*) from (select * from pet where kind = 'dog' and \"pet\".\"name\" = 'Rex') a", params.toCountQuery());
	}

	@Test
	void whereComesBeforeGroupByAndKeepsQuotesInsideTheColumnName() {
		// The JSON key nick"name holds a double quote, which must be doubled inside the quoted
		// identifier.
		SQLSelectParameters params = new SQLSelectParameters(ownersAndPets(), "{\"nick\\\"name\":\"Rex\"}");
		params.setTableName("pet");
		params.setGroupByClauseEntries(List.of("\"pet\".\"name\""));
		// WHERE must come before GROUP BY in both the count query and the select query.
		assertTrue(params.toCountQuery().endsWith(" WHERE \"pet\".\"nick\"\"name\" = 'Rex' GROUP BY \"pet\".\"name\""), params.toCountQuery());
		assertTrue(params.toSelectQuery().endsWith(" WHERE \"pet\".\"nick\"\"name\" = 'Rex' GROUP BY \"pet\".\"name\""), params.toSelectQuery());
		params.setSql("select * from pet");
		// Without a placeholder, the select query wraps the given SQL as subquery a and appends
		// WHERE and GROUP BY after it.
		assertTrue(params.toSelectQuery().endsWith(") a WHERE \"pet\".\"nick\"\"name\" = 'Rex' GROUP BY \"pet\".\"name\""), params.toSelectQuery());
	}
}
