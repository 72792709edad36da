/*
 * Generic REST contract over categories and entities. It lists category, entity and variable
 * names, lists records page by page from request parameters, and saves, removes and gets a single
 * record. Removal and lookup take either a parameter map or a string id, and each single-record
 * call returns the record type T.
 */
package com.jalrevio.framework.sql.rest;

import com.jalrevio.framework.sql.db.lib.GenericResult;

import java.util.List;
import java.util.Map;

public interface RestApi<T> {
	
	public List<String> listCategoryNames() throws Exception;
	public List<String> listEntityNames(String category_name) throws Exception;
	public List<String> listVariableNames(String category_name,String entity_name) throws Exception;
	public GenericResult<T>  list(String category_name,String entity_name,Map<String,Object> parameters) throws Exception;	
	public T  save(String category_name,String entity_name,Map<String,Object> parameters) throws Exception;		
	public T remove(String category_name,String entity_name,Map<String,Object> parameters) throws Exception;
	public T remove(String category_name,String entity_name,String id) throws Exception;	
	public T get(String category_name, String entity_name,Map<String,Object> id) throws Exception;
	public T get(String category_name, String entity_name,String id) throws Exception;	

	

}
