/*
 * Builds a map holding one page of rows and its paging counts, under the same keys as
 * GenericResult's properties.
 */
package com.jalrevio.framework.jpa.repository.support;

import java.util.HashMap;
import java.util.List;

public class QueryBuilder {

	/**
	 * A page of rows under the keys of GenericResult's JSON.
	 */
	public static HashMap<String, Object> result(List rows, long total, long page, long pages) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("rows", rows);
		result.put("totalrecords", total);
		result.put("currpage", page);
		result.put("totalpages", pages);
		// records is the number of rows on this page, not the total, so rows must not be null.
		result.put("records", rows.size());
		return result;
	}
}
