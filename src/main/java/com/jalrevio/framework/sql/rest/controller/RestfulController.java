/*
 * Spring request handlers for a generic REST API addressed by category and entity path segments,
 * each delegating to the RestApi that the subclass returns from getApi. Before reaching list,
 * save, get or remove, request query and form parameters are merged into the JSON body map by
 * getParams. Named action paths such as /list, /save and /remove accept both GET and POST.
 * Verb-based routes on /{category}/{entity} and /{category}/{entity}/{id} cover list, create,
 * read, update and delete. The id-based PUT stores the path id under "_id" for MongoRestAPIImpl
 * and under "id" otherwise.
 */
package com.jalrevio.framework.sql.rest.controller;

import com.jalrevio.framework.model.Model;
import com.jalrevio.framework.sql.db.lib.GenericResult;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.Impl.MongoRestAPIImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

public abstract class RestfulController {
    /**
     * Called afresh by every handler, so the subclass decides which backend serves each request.
     */
    protected abstract RestApi<Map> getApi();

    
    
	@RequestMapping(value = {"" }, method = { RequestMethod.GET, RequestMethod.POST })    
	public @ResponseBody List<String> listCategoryNames() throws Exception {
		return getApi().listCategoryNames();
  	}
	

	@RequestMapping(value = { "/{category}" }, method = { RequestMethod.GET, RequestMethod.POST })    
	public @ResponseBody List<String> listEntityNames(@PathVariable("category") String category) throws Exception {
			return getApi().listEntityNames(category);

	}

	
	@RequestMapping(value = { "/{category}/{entity}/listColumns" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody List<String> listColumns(@PathVariable("category") String category,@PathVariable("entity") String entity) throws Exception {
		return getApi().listVariableNames(category, entity);
	}
	
	@RequestMapping(value = { "/{category}/{entity}/schema" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody    Map<String, Object> getSchema(@PathVariable("category") String category,
			@PathVariable("entity") String entity) throws Exception {
		// The schema is derived only from the column names that listVariableNames returns.
		return Model.getSchema(getApi().listVariableNames(category, entity));
	}
	
	@RequestMapping(value = { "/{category}/{entity}/list" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody GenericResult list(@PathVariable("category") String category,
			@PathVariable("entity") String entity, HttpServletRequest request, @RequestBody Map<String, Object> parameters) throws Exception {
		// Spring treats @RequestBody as required by default, so callers must send a JSON object
		// here, even an empty one.
		return getApi().list(category, entity, getParams( request, parameters));
	}
	
	@RequestMapping(value = { "/{category}/{entity}/save" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody 	  Map  saveData(@PathVariable("category") String category,
			@PathVariable("entity") String entity, HttpServletRequest request) throws Exception {
		// Passes null, so only request parameters are saved; any request body is not read.
		return getApi().save(category, entity, getParams( request, null));
	}
	
	@RequestMapping(value = { "/{category}/{entity}/remove" }, method = { RequestMethod.GET, RequestMethod.POST })
	public  void remove(@PathVariable("category") String category, @PathVariable("entity") String entity,
			HttpServletRequest request, @RequestBody Map<String, Object> parameters) throws Exception {
		Map<String, Object> params = getParams( request, parameters);
		// Checked after merging, so a call with neither query parameters nor body keys gets 400
		// instead of reaching remove with an empty filter.
		if (params.isEmpty())
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "remove needs a filter");
		getApi().remove(category, entity, params);
	}
	
	@RequestMapping(value = { "/{category}/{entity}/get" }, method = { RequestMethod.GET, RequestMethod.POST })
	public @ResponseBody  Map get(@PathVariable("category") String category, @PathVariable("entity") String entity,
			HttpServletRequest request, @RequestBody Map<String, Object> parameters) throws Exception {
		
		return getApi().get(category, entity, getParams( request, parameters));
	}
	
	/**
	 * Mutates and returns the given map, or a new one when it is null. Request parameters
	 * overwrite body keys of the same name and are stored as strings, using only the first value
	 * of a repeated parameter. For example, body {"a":1} with ?a=2&b=3&b=4 gives
	 * {"a":"2","b":"3"}.
	 */
	protected Map<String, Object> getParams(HttpServletRequest request, Map<String, Object> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		if (request != null) {
			for (String key : request.getParameterMap().keySet()) {
				String val = request.getParameter(key);
				parameters.put(key, val);
			}
		}
		return parameters;
	}

 
	@RequestMapping(value = { "/{category}/{entity}" }, method = { RequestMethod.GET })
	public @ResponseBody GenericResult listData(@PathVariable("category") String category,
			@PathVariable("entity") String entity, HttpServletRequest request ) throws Exception {
		// A GET on the bare entity path lists, filtered only by query parameters.
		return getApi().list(category, entity, getParams( request, null));
	}
	
	@RequestMapping(value = { "/{category}/{entity}" }, method = { RequestMethod.POST })
	public @ResponseBody   Map  save(@PathVariable("category") String category, @PathVariable("entity") String entity,
			HttpServletRequest request, @RequestBody Map<String, Object> parameters) throws Exception {
		return getApi().save(category, entity, getParams( request, parameters));
	}
	
	/**
	 * Spring prefers the pattern with fewer variables, so an id such as "list", "get" or "schema"
	 * is routed to the named action above instead of here.
	 */
	@RequestMapping(value = { "/{category}/{entity}/{id}" }, method = { RequestMethod.GET })
	public @ResponseBody Map get(@PathVariable("category") String category, @PathVariable("entity") String entity,@PathVariable("id")  String id) throws Exception {
		return getApi().get(category, entity, id);
	}
	
	@RequestMapping(value = { "/{category}/{entity}/{id}" }, method = { RequestMethod.PUT })
	public @ResponseBody    Map   put(@PathVariable("category") String category,  
			@PathVariable("entity") String entity,@PathVariable("id")  String id, HttpServletRequest request, 
			@RequestBody Map<String, Object> parameters) throws Exception {
		Map<String, Object> params = getParams( request, parameters);
		// putIfAbsent lets an id already present in the body win over the path id. For example,
		// PUT /c/e/5 with body {"id":"7"} saves with id "7".
		params.putIfAbsent(getApi() instanceof MongoRestAPIImpl ? "_id" : "id", id);
		return getApi().save(category, entity, params);
	}
	
	@RequestMapping(value = { "/{category}/{entity}/{id}"}, method = { RequestMethod.DELETE })
	public @ResponseBody Map   remove(@PathVariable("category") String category, 
			@PathVariable("entity") String entity,@PathVariable("id")  String id) throws Exception {
		return getApi().remove(category, entity,id);
	}
    

}
