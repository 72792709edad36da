/*
 * Serves the routes of RestfulController under "/backbone", handing each one to a
 * BackboneJSONDBRestImpl built over the injected ConnectionList. RestRoutesTest shows this variant
 * creating tables and columns as rows are saved, and giving new rows UUID ids.
 */
package com.jalrevio.web.rest;

import com.jalrevio.framework.sql.rest.Impl.ConnectionList;
import com.jalrevio.framework.sql.rest.Impl.BackboneJSONDBRestImpl;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.controller.RestfulController;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/backbone")
public class BackboneRestController extends RestfulController {

	private final RestApi<Map> api;

	public BackboneRestController(ConnectionList connectionList) {
		// The API instance is built once per controller, so every request shares it.
		api = new BackboneJSONDBRestImpl(connectionList);
	}

	@Override
	protected RestApi<Map> getApi() {
		return api;
	}
}
