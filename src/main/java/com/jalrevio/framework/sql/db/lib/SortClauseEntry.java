package com.jalrevio.framework.sql.db.lib;

/**
 * One ORDER BY entry: a field and its direction.
 */
public class SortClauseEntry {

	public enum SortOrder {
		ASC, DESC
	}

	private String sortField;
	private SortOrder sortOrder;

	public SortClauseEntry(String sortField, SortOrder sortOrder) {
		this.sortField = sortField;
		this.sortOrder = sortOrder;
	}

	/**
	 * Takes jqGrid's "asc" or "desc"; anything but "desc" sorts ascending.
	 */
	public SortClauseEntry(String sortindex, String sortOrder) {
		// Null or any other text, even "desc " with a trailing space, sorts ascending.
		this(sortindex, "desc".equalsIgnoreCase(sortOrder) ? SortOrder.DESC : SortOrder.ASC);
	}

	public String getSortField() {
		return sortField;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}
}
