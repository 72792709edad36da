/*
 * REST handlers for a single fixed category and entity, read from the CategoryEntity annotation on
 * the concrete subclass. Routes live on "" and "/{id}" relative to whatever base path the subclass
 * maps. Each handler forwards to the subclass's RestApi, merging request parameters into the body
 * map the same way RestfulController does.
 */
package com.jalrevio.framework.sql.rest.controller;

import com.jalrevio.framework.sql.db.lib.GenericResult;
import com.jalrevio.framework.sql.rest.RestApi;
import com.jalrevio.framework.sql.rest.Impl.MongoRestAPIImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class RestfulEntityController {
 	 protected abstract RestApi<Map> getApi();
 	 CategoryEntity categoryEntity=this.getClass().getAnnotation(CategoryEntity.class);
 	 /**
 	  * Request parameters overwrite same-named body keys as strings; only the first value of a
 	  * repeated parameter is kept.
 	  */
 	 Map<String, Object> getParams(HttpServletRequest request, Map<String, Object> parameters) {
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

  
 	@RequestMapping(value = "", method = { RequestMethod.GET })
 	public @ResponseBody GenericResult list( HttpServletRequest request) throws Exception {
 		return getApi().list(categoryEntity.category(),categoryEntity.entity(), getParams( request, null));
 	}
 	
 	@RequestMapping(value = "" , method = { RequestMethod.POST })
 	public @ResponseBody   Map  save( HttpServletRequest request, @RequestBody Map<String, Object> parameters) throws Exception {
 		return getApi().save(categoryEntity.category(),categoryEntity.entity(), getParams( request, parameters));
 	}
 	
 	
 	@RequestMapping(value = { "/{id}" }, method = { RequestMethod.GET })
 	public @ResponseBody Map get(@PathVariable("id")  String id) throws Exception {
 		return getApi().get(categoryEntity.category(),categoryEntity.entity(), id);
 	}
 	
 	@RequestMapping(value = { "" }, method = { RequestMethod.PUT })
 	public @ResponseBody    Map   put( HttpServletRequest request, 
 			@RequestBody Map<String, Object> parameters) throws Exception {
 		// A PUT without an id is handled exactly like the POST save.
 		return save( request, parameters);
 	}
 	
 	@RequestMapping(value = { "/{id}" }, method = { RequestMethod.PUT })
 	public @ResponseBody    Map   put(@PathVariable("id")  String id, HttpServletRequest request, 
 			@RequestBody Map<String, Object> parameters) throws Exception {
 		Map<String, Object> params = getParams( request, parameters);
 		// The body's own id, when present, takes precedence over the path id.
 		params.putIfAbsent(getApi() instanceof MongoRestAPIImpl ? "_id" : "id", id);
 		return getApi().save(categoryEntity.category(),categoryEntity.entity(), params);
 	}
 	
 	@RequestMapping(value = { "/{id}"}, method = { RequestMethod.DELETE })
 	public @ResponseBody Map   remove( 
 			@PathVariable("id")  String id) throws Exception {
 		return getApi().remove(categoryEntity.category(),categoryEntity.entity(),id);
 	}

}
