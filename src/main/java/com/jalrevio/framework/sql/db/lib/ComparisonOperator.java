/*
 * Maps short two-letter operator codes to SQL predicate templates and renders them for a column
 * and a value. get resolves a code by linear scan, toString returns the code, and format fills the
 * template through MessageFormat.
 */
package com.jalrevio.framework.sql.db.lib;

import java.text.MessageFormat;

public enum ComparisonOperator {
	/**
	 * In these templates a doubled single quote is MessageFormat's escape for one literal quote,
	 * so CONTAINS renders as name LIKE '%abc%'.
	 */
	CONTAINS("cn", "{0} LIKE ''%{1}%''"),
	BEGINS_WITH("bw", "{0} LIKE ''{1}%''"),
	ENDS_WITH("ew", "{0} LIKE ''%{1}''"),
	EQUAL_TO("eq", "{0} = {1}"),
	NOT_EQUAL_TO("ne", "{0} != ''{1}''"),
	DOES_NOT_CONTAIN("nc", "{0} NOT LIKE ''%{1}%''"),
	DOES_NOT_END_WITH("en", "{0} NOT LIKE ''%{1}''"),
	DOES_NOT_BEGIN_WITH("bn", "{0} NOT LIKE ''{1}%''"),
	GREATER_THAN("gt", "{0} > {1}"),	
	GREATER_THAN_OR_EQUAL_TO("ge", "{0}>={1}"),
	LESS_THAN("lt", "{0}<{1}"),
	LESS_THAN_OR_EQUAL_TO("le", "{0}<={1}"),
	IS_NULL("in", "{0} IS NULL"),
	IS_NOT_NULL("nn", "{0} IS NOT NULL")
	;

	private String jsName;
	private String format;

	private ComparisonOperator(String jsName, String format) {
		this.jsName = jsName;
		this.format = format;
	}
	
	public static ComparisonOperator get(String jsName) {
		for (int i = 0; i < ComparisonOperator.values().length; i++) {
				ComparisonOperator comparisonOperator = ComparisonOperator.values()[i];
				if (comparisonOperator.jsName.equals(jsName)) {
					return comparisonOperator;
				}			
		}
		// A null code also ends here, because equals(null) is false for every constant, giving the
		// message "null is not supported".
		throw new IllegalStateException(jsName + " is not supported");
	}

	public static void main(String[] args) {
		System.out.println(get("eq"));
	}
	
	@Override
	public String toString() {
		return jsName;
	}
	
	public String format(String searchField, Object searchString) {
		// non-numeric values are written as SQL string literals with embedded quotes doubled;
		// formats that do not quote the value themselves get the surrounding quotes here
		if (searchString != null && !(searchString instanceof Number) && !(searchString instanceof Boolean)) {
			String text = searchString.toString().replace("'", "''");
			// Example: for CONTAINS, O'Neil becomes O''Neil and stays unwrapped because the
			// template already quotes it; for EQUAL_TO, abc becomes 'abc', giving name = 'abc';
			// the number 5 is left bare, as in name > 5.
			searchString = format.contains("''") ? text : "'" + text + "'";
		}
		// A null value becomes the text null, which IS_NULL and IS_NOT_NULL never show because
		// their templates have no {1}.
		return MessageFormat.format(format, searchField, String.valueOf(searchString));
	}


}
