/*
 * Serves REST-style list, get, save and remove calls over SQL tables, where a category names a
 * database connection and an entity names a table. Each category's SQLApplicationManger is created
 * on first use and cached, and DAOs come from it. Saving first extends the table schema to cover
 * the incoming fields, then fills in a random UUID id before handing the row to the DAO. List
 * calls turn request parameters into SQLSelectParameters for paging, sorting, join depth, column
 * selection and per-column search. The placeholder name unknown lists categories or entities
 * instead of rows.
 */
package com.jalrevio.framework.sql.rest.Impl;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.lib.GenericResult;
import com.jalrevio.framework.sql.db.lib.SQLApplicationManger;
import com.jalrevio.framework.sql.db.lib.SQLDao;
import com.jalrevio.framework.sql.db.lib.SQLSelectParameters;
import com.jalrevio.framework.sql.db.lib.WhereClauseEntry;
import com.jalrevio.framework.sql.db.schema.DBCreateUpdateUtils;
import com.jalrevio.framework.sql.db.schema.DBImportExportUtils;
import com.jalrevio.framework.sql.rest.RestApi;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class BackboneJSONDBRestImpl implements RestApi<Map> {

	ConnectionList connectionList;


	/**
	 * Caches one manager per category name, and entries are never removed.
	 */
	Map<String,SQLApplicationManger> managerMap = new HashMap<String,SQLApplicationManger>();



	public BackboneJSONDBRestImpl(ConnectionList connectionList)  {

		this.connectionList = connectionList;
	}


	/**
	 * Creates the table if it is absent and makes sure it has an id UUID key column. It then adds
	 * a column for each parameter key the table lacks, skipping keys that start with a digit or
	 * contain a space. A String value gets a VARCHAR of length 256 and any other value one of
	 * length 128000, while existing columns are left unchanged. Finally the altered model is
	 * applied through the connection's data source.
	 */
	public void createSchema(String category_name,String entity_name,Map<String, Object> parameters) {

		try {


			DatabaseConnection dbc = connectionList.getByName(category_name);

			Database db = dbc.getDatabase();
			Table table = db.findTable(entity_name);

			if(table==null) {

				table = DBCreateUpdateUtils.newTable(entity_name); 
				db.addTable(table);

			}

			Column uuid = table.findColumn("id");
			if(uuid==null) {
				table.addColumn(DBCreateUpdateUtils.newUUIDKey("id"));
			}

			for(String key : parameters.keySet()) {

				Column col = table.findColumn(key);
				Object obj = parameters.get(key);

				if(col==null) {

					if(!Character.isDigit(key.charAt(0)) && !key.contains(" ")) {

						if(obj instanceof String) {

							table.addColumn(DBCreateUpdateUtils.newVarChar(key, "256"));

						} else {

							table.addColumn(DBCreateUpdateUtils.newVarChar(key, "128000"));

						}
					}
				}

			}

			DBImportExportUtils.updateDatabase(dbc.getDataSource(), db);

		} catch (InvocationTargetException e) {

			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}


	private SQLApplicationManger getSQLManager(String category_name) throws InvocationTargetException, IllegalAccessException {
		


		if(!managerMap.containsKey(category_name)) {

			DatabaseConnection dbc = connectionList.getByName(category_name);
			managerMap.put(category_name, new SQLApplicationManger(dbc));

		}

		return managerMap.get(category_name);

	}


	public SQLDao getDAO(String category_name,String entity_name) throws InvocationTargetException, IllegalAccessException {

		return getSQLManager(category_name).getDAO(entity_name);

	}


	@Override
	public List<String> listCategoryNames() throws Exception {

		return connectionList.listConnectionNames();

	}

	@Override
	public List<String> listEntityNames(String category_name) throws Exception {

		SQLApplicationManger sqlManager = getSQLManager(category_name);
		return sqlManager.listEntities();

	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<String> listVariableNames(String category_name, String entity_name) throws Exception {


		SQLDao dao = getDAO(category_name, entity_name);
		return dao.listColumns();

	}



/**
 * Wraps plain names as rows of one-entry maps keyed name. The result is reported as a single page
 * whose record count equals the list size.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public GenericResult<Map> getGenericResult(List<String> list) {

		GenericResult<Map> gr = new GenericResult<Map>();

		ArrayList<Map> rows = new ArrayList<Map>();

		try {

			for(String val : list) {

				
				HashMap<String,String> map = new HashMap<String,String>();		
				map.put("name", val);		
				rows.add(map);

			}

			gr.setCurrpage(1); // The current page selected
			gr.setTotalpages(1); 
			gr.setTotalrecords(list.size());  //  The total number of records
			gr.setRows(rows);

		}catch(Exception e){}


		return gr;

	}


	/**
	 * The literal unknown, in any case, lists connection names when given as the category and the
	 * category's tables when given as the entity. Both checks happen before any DAO is built.
	 */
	@Override
	public GenericResult<Map> list(String category_name, String entity_name, Map<String,Object> parameters) throws Exception {

		if(category_name.equalsIgnoreCase("unknown")) {
			return getGenericResult(listCategoryNames());
		}

		if(entity_name.equalsIgnoreCase("unknown")) {

			return getGenericResult(listEntityNames(category_name));

		}

		SQLDao dao = getDAO(category_name, entity_name);
		return dao.list(getListParams(dao,parameters));

	}


	/**
	 * Mutates and returns the caller's map, setting id to a random UUID string when it is missing
	 * or empty.
	 */
	@SuppressWarnings("unchecked")
	Map<String,Object> getParameters(Map<String,Object> parameters) {

		String uuid = (String)parameters.get("id");
		if(uuid == null || uuid.equalsIgnoreCase("")) {
			parameters.put("id",UUID.randomUUID().toString());
		}

		return parameters;

	}

	@Override
	public Map save(String category_name, String entity_name, Map<String, Object> parameters) throws Exception {

		// Schema changes run before the DAO is fetched, so the table and columns exist for the
		// write.
		createSchema(category_name,entity_name,parameters);
		SQLDao dao = getDAO(category_name, entity_name);
		return dao.save(dao.getBeanObjectMap(getParameters(parameters)));

	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Map remove(String category_name, String entity_name, Map<String, Object> id) throws Exception {

		SQLDao dao = getDAO(category_name, entity_name);
		// Returns the bean map built from the given id map, not a row read back from the table.
		Map<String,Object> map = dao.getBeanObjectMap(id);
		dao.remove(map);
		return map;

	}

	@SuppressWarnings("unchecked")
	@Override
	public Map remove(String category_name, String entity_name, String id) throws Exception {

		SQLDao dao = getDAO(category_name, entity_name);
		dao.remove(id);

		HashMap<String,String> map = new HashMap<String,String>();
		// Returns a one-entry map from removed to the given id instead of the deleted row.
		map.put("removed", id);
		
		return map;
	}

	@Override
	public Map get(String category_name, String entity_name, Map<String,Object> id) throws Exception	{
		
		SQLDao dao = getDAO(category_name, entity_name);
		return dao.getById(dao.getBeanObjectMap(id),true);

	}


	@Override
	public Map get(String category_name, String entity_name, String id) throws Exception {

		SQLDao dao = getDAO(category_name, entity_name);
		return dao.getById(id);

	}

	/**
	 * Returns defaultValue when the name is null, the key is missing or the value fails valid. A
	 * value that is present must be a String, or the cast throws.
	 */
	public static String getValidParameter(Map<String,Object> params, String parameterName,String defaultValue) {

		if(parameterName == null)
			return defaultValue;

		String parameter = null;
		if(params.containsKey(parameterName)) {
			parameter = (String)params.get(parameterName);
		}
		if(valid(parameter)) {
			return parameter;
		} else {
			return defaultValue;
		}

	}

	/**
	 * Rejects null and the empty string, and, ignoring case, the strings _empty, undefined and
	 * null.
	 */
	public static boolean valid(String param) {

		return	param != null && !param.isEmpty() && !param.equalsIgnoreCase("_empty") && 	!param.equalsIgnoreCase("undefined") && !param.equalsIgnoreCase("null");

	}


	protected SQLSelectParameters getListParams(SQLDao dao,Map<String,Object> params) {

		String sidx,rows,sord,page,search;
		String depth;

		// Get sorting params

		sidx = getValidParameter(params,"sidx", "");
		rows = getValidParameter(params,"rows", "100") ;
		sord = getValidParameter(params,"sord","");
		page = getValidParameter(params,"page", SQLSelectParameters.DEFAULT_PAGE_NUMBER);
		depth = getValidParameter(params,"depth", "5");

		String columns = getValidParameter(params, "columns", null);


		String q = getValidParameter(params, "q", null);


		SQLSelectParameters listParams = new SQLSelectParameters(dao.getSQLManager().getDatabaseSchema(),q);

		listParams.setPage(page);
		listParams.setRows(rows);
		listParams.setSidx(sidx);
		listParams.setSord(sord);
		if(!sidx.isEmpty()) {
			// The sort column is wrapped in double quotes with inner quotes doubled, so sidx a"b
			// becomes "a""b".
			listParams.addSortClause("\"" + sidx.replace("\"", "\"\"") + "\"", sord);
		}
		// A depth that is not an integer throws NumberFormatException.
		listParams.setDepth(Integer.parseInt(depth));


		List<String> columnNames = new ArrayList<String>();
		if(columns != null &&  !"".equals(columns.trim())) {

			// Splits on commas and semicolons, so name,customer_id.city;age gives three column
			// names. Blank input leaves the column list unset.
			StringTokenizer st = new StringTokenizer(columns,",;");
			while(st.hasMoreTokens()) {
				columnNames.add(st.nextToken());

			}

			listParams.setColumnNames(columnNames);

		}



		search = getValidParameter(params, "_search",null);

		// Search applies only when _search is true, ignoring case.
		if(valid(search) && search.equalsIgnoreCase("true")) {


			// Multi-field search operators are not parsed; these stay null
			String[] searchFields = null;
			String[] searchOpers = null;
			String[] searchStrings = null;

			// The operator used for every per-column match is bw, unless defaultsearchoper
			// supplies a valid one.
			String defaultSearchOperator = getValidParameter(params, "defaultsearchoper", "bw");

			if(searchFields !=null && searchOpers != null && searchStrings != null) {				

				for(int x=0;x<searchFields.length;x++) {

					WhereClauseEntry searchParams = new WhereClauseEntry(searchFields[x],searchOpers[x],searchStrings[x]);
					listParams.getWhereClauseEntries().add(searchParams);

				}

			}


			//Match request parameters named after the entity's columns
			for(String searchField : dao.listColumns()) {

				// Each entity column whose name appears among the request parameters with a valid
				// value adds one where entry.
				String searchString = getValidParameter(params, searchField, null);
				if(valid(searchString)) {
					WhereClauseEntry searchParams = new WhereClauseEntry(searchField,defaultSearchOperator,searchString);
					listParams.getWhereClauseEntries().add(searchParams);
				}

			}



		}

		return listParams;

	}


}
