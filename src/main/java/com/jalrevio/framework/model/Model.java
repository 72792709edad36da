/*
 * Maps each column name to the editor type "Text", keeping the order of the input list.
 */
package com.jalrevio.framework.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {

	/**
	 * A Backbone-Forms schema: each column edited as "Text".
	 */
	public static Map<String, Object> getSchema(List<String> columnNames) {
		Map<String, Object> schema = new LinkedHashMap<String, Object>();
		for (String columnName : columnNames) {
			// Duplicate names collapse into one key, and an empty list gives an empty map.
			schema.put(columnName, "Text");
		}
		return schema;
	}
}
