/*
 * Holds one condition of a query filter: which field to test, the comparison operator, the value
 * to compare against, and flags for case-insensitive matching and for the "and" setting. The
 * no-argument constructor leaves the defaults in place, and the setters change each part
 * afterwards.
 */
package com.jalrevio.framework.sql.db.lib;

public class WhereClauseEntry {

	/**
	 * When no operator is given, as with the no-argument constructor, the entry uses CONTAINS.
	 */
	ComparisonOperator comparisonOperator = ComparisonOperator.CONTAINS;

	/**
	 * Despite its name, this field holds any Object, so callers may store non-string values here.
	 */
	Object searchString = null;

	String searchField = null;

	/**
	 * Both flags are Boolean wrappers, so a setter can make them null; the defaults are false for
	 * ignoreCase and true for and.
	 */
	Boolean ignoreCase = false;

	Boolean and = true;

	/**
	 * @return the and
	 */
	public Boolean getAnd() {
		return and;
	}

	/**
	 * @param and the and to set
	 */
	public void setAnd(Boolean and) {
		this.and = and;
	}

	public WhereClauseEntry() {

	}

	/**
	 * The operator text is resolved through ComparisonOperator.get, so the result for unknown text
	 * depends on that lookup.
	 */
	public WhereClauseEntry(String searchField, String comparisonOperator, Object searchString) {
		setComparisonOperatorString(comparisonOperator);
		this.searchString = searchString;
		this.searchField = searchField;
	}

	public WhereClauseEntry(String searchField, ComparisonOperator comparisonOperator, Object searchString) {
		this.comparisonOperator = comparisonOperator;
		this.searchString = searchString;
		this.searchField = searchField;
	}

	public ComparisonOperator getComparisonOperator() {

		return comparisonOperator;
	}

	public void setComparisonOperatorString(String comparisonOperator) {
		this.comparisonOperator = ComparisonOperator.get(comparisonOperator);
	}

	public void setComparisonOperator(ComparisonOperator comparisonOperator) {

		this.comparisonOperator = comparisonOperator;
	}

	public Object getSearchString() {

		return searchString;
	}

	public void setSearchString(Object searchString) {

		this.searchString = searchString;
	}

	public String getSearchField() {

		return searchField;
	}

	public void setSearchField(String searchField) {

		this.searchField = searchField;
	}

	public Boolean getIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(Boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

}
