package com.jalrevio.framework.jpa.rest.impl;

import com.jalrevio.framework.sql.rest.controller.CategoryEntity;
import com.jalrevio.framework.sql.rest.controller.RestfulEntityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of one-entity CRUD controllers: each registers the entity of its @CategoryEntity under
 * its category, the qualifier that the module index lists.
 */
public abstract class JpaCRUDRestControllerImpl extends RestfulEntityController {

	public static final Map<String, List<String>> controllerNames = new LinkedHashMap<String, List<String>>();

	protected JpaCRUDRestControllerImpl() {
		CategoryEntity categoryEntity = getClass().getAnnotation(CategoryEntity.class);
		List<String> names = controllerNames.computeIfAbsent(categoryEntity.category(), k -> new ArrayList<String>());
		if (!names.contains(categoryEntity.entity())) {
			names.add(categoryEntity.entity());
		}
	}

	public static List<String> getControllerName(String qualifier) {
		return controllerNames.getOrDefault(qualifier, Collections.<String>emptyList());
	}
}
