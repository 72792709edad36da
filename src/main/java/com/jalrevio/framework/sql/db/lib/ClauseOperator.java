/*
 * Two logical connectives for joining clauses, AND and OR.
 */
package com.jalrevio.framework.sql.db.lib;

public enum ClauseOperator {
	AND, OR;
}
