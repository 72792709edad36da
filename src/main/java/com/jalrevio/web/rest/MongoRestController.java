/*
 * Serves the routes of RestfulController under "/mongo" through a MongoRestAPIImpl. The Mongo
 * server's host and port come from settings rather than from the ConnectionList that the SQL
 * controllers use.
 */
package com.jalrevio.web.rest;

import com.jalrevio.framework.sql.rest.Impl.MongoRestAPIImpl;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.controller.RestfulController;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mongo")
public class MongoRestController extends RestfulController {

	private final RestApi<Map> api;

	/**
	 * The values are injected from the mongo.host and mongo.port properties; RestRoutesTest sets
	 * mongo.port to a free local port.
	 */
	public MongoRestController(@Value("${mongo.host}") String host, @Value("${mongo.port}") Integer port) {
		api = new MongoRestAPIImpl(host, port);
	}

	@Override
	protected RestApi<Map> getApi() {
		return api;
	}
}
