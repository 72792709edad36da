/*
 * Serves a browsable index of the controllers registered in JpaCRUDRestControllerImpl. The root
 * lists every qualifier key of controllerNames, each with a relative link. /{qualifier} lists
 * every controller name under that qualifier, with relative links to its schema, columns, config
 * and data.
 */
package com.jalrevio.web.filter.module;

import com.jalrevio.framework.jpa.repository.support.QueryBuilder;
import com.jalrevio.framework.jpa.rest.impl.JpaCRUDRestControllerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/")
public class ModuleControllerImpl {
	@RequestMapping("{qualifier}")
	@ResponseBody  HashMap<String,Object> getConfig(@PathVariable("qualifier") String qualifier)
	{
		List<Map> list=new ArrayList();
		List<String> names=JpaCRUDRestControllerImpl.getControllerName(qualifier);
		Map<String, Object> map=new HashMap<>();
		// The back link is added as the first entry, so the count passed below includes it. Three
		// controller names give four entries and a count of four.
		map.put("back", "http:../");
		list.add(map);
		for(String name:names){
		    map=new HashMap<>();
			map.put("mod", qualifier);map.put("name", name);map.put("schema", "http:"+name+"/schema");map.put("columns", "http:"+name+"/listColumns");map.put("config", "http:"+name+"/config");
			map.put("data", "http:"+name+"/");
			list.add(map);
		}
		return QueryBuilder.result(list, list.size(), 1L, 1L);
	}
	@RequestMapping("")
	@ResponseBody List<Map> getRootConfig(){
		List<Map> list=new ArrayList<>();
		// Builds one single-key map per qualifier, mapping it to its relative link.
		for(String qualifier: JpaCRUDRestControllerImpl.controllerNames.keySet()) {
			HashMap<String, Object> data=new HashMap<String, Object>();
			data.put(qualifier, "http:"+qualifier+"/");
			list.add(data);
		}
		return list;
	}

}
