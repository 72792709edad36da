/*
 * Builds a one-table model with the DBCreateUpdateUtils helpers and checks that toString renders
 * it as JSON-like text holding the database name, a column name and a column default.
 */
package com.jalrevio.framework.sql.db.schema;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.Test;

class DBCreateUpdateUtilsTest {

	@Test
	void toStringDescribesTheBuiltModel() {
		Database db = DBCreateUpdateUtils.newDatabase("shop");
		Table item = DBCreateUpdateUtils.newTable("item");
		item.addColumn(DBCreateUpdateUtils.newPrimaryKey("id", true));
		// The third argument becomes the column's defaultValue, which the last assertion finds in
		// the text.
		item.addColumn(DBCreateUpdateUtils.newVarChar("label", "40", "none"));
		item.addColumn(DBCreateUpdateUtils.newBoolean("sold"));
		db.addTable(item);
		String text = DBCreateUpdateUtils.toString(db);
		assertTrue(text.contains("\"name\" : \"shop\""), text);
		assertTrue(text.contains("\"name\" : \"label\""), text);
		assertTrue(text.contains("\"defaultValue\" : \"none\""), text);
	}
}
