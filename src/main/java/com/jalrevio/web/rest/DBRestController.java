/*
 * Serves the routes of RestfulController under "/api" through a DBRestAPIImpl over the injected
 * ConnectionList. RestRoutesTest shows it reading existing tables and adding joined foreign-key
 * columns such as "pet.owner_id.name".
 */
package com.jalrevio.web.rest;

import com.jalrevio.framework.sql.rest.Impl.ConnectionList;
import com.jalrevio.framework.sql.rest.Impl.DBRestAPIImpl;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.controller.RestfulController;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class DBRestController extends RestfulController {

	private final RestApi<Map> api;

	public DBRestController(ConnectionList connectionList) {
		// The API instance is built once per controller, and getApi returns it for every request.
		api = new DBRestAPIImpl(connectionList);
	}

	@Override
	protected RestApi<Map> getApi() {
		return api;
	}
}
