/*
 * Gives one-entity controllers a static registry from category to entity names, and two endpoints
 * that read the entity's column names through the subclass's RestApi. The class-level
 * CategoryEntity annotation of the concrete subclass supplies the registry key, the entity name
 * and the arguments to listVariableNames. The registry is filled as each subclass instance is
 * constructed, and getControllerName reads it back by category.
 */
package com.jalrevio.framework.jpa.rest.impl;

import com.jalrevio.framework.model.Model;
import com.jalrevio.framework.sql.rest.controller.CategoryEntity;
import com.jalrevio.framework.sql.rest.controller.RestfulEntityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The base of one-entity CRUD controllers: each registers the entity of its @CategoryEntity under
 * its category, the qualifier that the module index lists.
 */
public abstract class JpaCRUDRestControllerImpl extends RestfulEntityController {

	/**
	 * Keys keep the order in which categories were first registered; each category's list holds
	 * each entity name once.
	 */
	public static final Map<String, List<String>> controllerNames = new LinkedHashMap<String, List<String>>();

	/**
	 * getClass() is the runtime subclass, so this is the subclass's annotation; a subclass without
	 * CategoryEntity leaves this null and the constructor then fails with a NullPointerException.
	 */
	private final CategoryEntity categoryEntity = getClass().getAnnotation(CategoryEntity.class);

	protected JpaCRUDRestControllerImpl() {
		// Field initializers run before this constructor body, so categoryEntity is already set
		// here.
		List<String> names = controllerNames.computeIfAbsent(categoryEntity.category(), k -> new ArrayList<String>());
		// Building the same controller class again, for example in a second application context,
		// adds no duplicate name.
		if (!names.contains(categoryEntity.entity())) {
			names.add(categoryEntity.entity());
		}
	}

	@RequestMapping(value = { "/listColumns" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody List<String> listColumns() throws Exception {
		return getApi().listVariableNames(categoryEntity.category(), categoryEntity.entity());
	}

	@RequestMapping(value = { "/schema" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody Map<String, Object> getSchema() throws Exception {
		// Same column list as listColumns, turned into a form schema so that every column maps to
		// "Text".
		return Model.getSchema(getApi().listVariableNames(categoryEntity.category(), categoryEntity.entity()));
	}

	public static List<String> getControllerName(String qualifier) {
		// An unknown qualifier gives an empty immutable list rather than null.
		return controllerNames.getOrDefault(qualifier, Collections.<String>emptyList());
	}
}
