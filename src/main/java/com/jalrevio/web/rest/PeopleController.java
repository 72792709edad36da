/*
 * Binds the people entity of the demo category to "/demo/people", using the same
 * BackboneJSONDBRestImpl as the /backbone routes. Building this bean registers "people" under
 * "demo" through JpaCRUDRestControllerImpl's constructor, which runs before this body.
 */
package com.jalrevio.web.rest;

import com.jalrevio.framework.jpa.rest.impl.JpaCRUDRestControllerImpl;
import com.jalrevio.framework.sql.rest.Impl.BackboneJSONDBRestImpl;
import com.jalrevio.framework.sql.rest.Impl.ConnectionList;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.controller.CategoryEntity;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The people of the demo connection; the first save creates their table.
 */
@RestController
@RequestMapping("/demo/people")
@CategoryEntity(category = "demo", entity = "people")
public class PeopleController extends JpaCRUDRestControllerImpl {

	private final RestApi<Map> api;

	public PeopleController(ConnectionList connectionList) {
		// getApi also serves the inherited listColumns and schema endpoints, so they read the
		// people table through this API.
		api = new BackboneJSONDBRestImpl(connectionList);
	}

	@Override
	protected RestApi<Map> getApi() {
		return api;
	}
}
