/*
 * Tests how DBRestAPIImpl reads a where chain written as calls, such as
 * name.eq(x).and().age.gt(12), into where clause entries. It also tests how getValidParameter
 * treats request values that only look blank.
 */
package com.jalrevio.framework.sql.rest.Impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrevio.framework.sql.db.lib.SQLSelectParameters;
import com.jalrevio.framework.sql.db.lib.WhereClauseEntry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DBRestAPIImplTest {

	@Test
	void convertWhereTurnsTheCallChainIntoClauses() {
		String where = "user.name.eq(\"fred Boy\").and().user.address.cn(\"102\").and().user.address.nn().and().user.age.gt(12)";
		// convertWhere turns each .op(args) into _op_args and each connector into _and_, keeping
		// quotes and dots. For example, nn() has no argument, so it becomes nn_ followed by _and_,
		// giving "nn__and_".
		assertEquals("user.name_eq_\"fred Boy\"_and_user.address_cn_\"102\"_and_user.address_nn__and_user.age_gt_12",
				DBRestAPIImpl.convertWhere(where));
		SQLSelectParameters params = new SQLSelectParameters(null);
		// A null schema and a null connection list are enough, since this test parses the chain
		// without a database.
		new DBRestAPIImpl(null).addWhereClauses(params, where);
		StringBuilder clauses = new StringBuilder();
		for (WhereClauseEntry entry : params.getWhereClauseEntries()) {
			clauses.append(entry.getSearchField()).append(' ').append(entry.getComparisonOperator()).append(';');
		}
		// Field names keep their dots, and each call gives one entry with its operator code.
		assertEquals("user.name eq;user.address cn;user.address nn;user.age gt;", clauses.toString());
	}

	@Test
	void whereChainTakesAndAfterOrAndSplitsAtTheWholeOperator() {
		SQLSelectParameters params = new SQLSelectParameters(null);
		new DBRestAPIImpl(null).addWhereClauses(params, "a.eq(1).or().b.eq(2).and().c.eq(3)");
		// getAnd tells how an entry joins the one before it: the first entry is true, b follows
		// or() and is false, and c follows and() and is true.
		assertEquals(List.of(true, false, true), params.getWhereClauseEntries().stream().map(WhereClauseEntry::getAnd).toList());
		// seq holds "eq" but is split only at the whole .eq( call, so the field keeps its name.
		assertEquals("seq_eq_1", DBRestAPIImpl.convertWhere("seq.eq(1)"));
	}

	@Test
	void placeholderParametersFallBackToTheDefault() {
		// "undefined", "null", "_empty" and "" count as absent, like a missing key; only e's "5"
		// is returned as given.
		Map<String, Object> params = Map.of("a", "undefined", "b", "null", "c", "_empty", "d", "", "e", "5");
		for (String name : List.of("a", "b", "c", "d", "missing")) {
			assertEquals("dflt", DBRestAPIImpl.getValidParameter(params, name, "dflt"));
		}
		assertEquals("5", DBRestAPIImpl.getValidParameter(params, "e", "dflt"));
	}
}
