/*
 * Exposes SQL databases through the RestApi contract. Each category name picks a connection from
 * the ConnectionList, and each entity name picks a table DAO from a per-category
 * SQLApplicationManger that is created on first use and then reused. Read, save and remove calls
 * find the DAO and hand the work to it. The list call first turns loose request parameters
 * (paging, sorting, column choice, search fields or a where string) into SQLSelectParameters. A
 * where string is either underscore-separated tokens or a dotted call chain, which convertWhere
 * rewrites into token form before it is parsed.
 */
package com.jalrevio.framework.sql.rest.Impl;

import com.jalrevio.framework.sql.db.lib.DatabaseConnection;
import com.jalrevio.framework.sql.db.lib.GenericResult;
import com.jalrevio.framework.sql.db.lib.SQLApplicationManger;
import com.jalrevio.framework.sql.db.lib.SQLDao;
import com.jalrevio.framework.sql.db.lib.SQLSelectParameters;
import com.jalrevio.framework.sql.db.lib.WhereClauseEntry;
import com.jalrevio.framework.sql.rest.RestApi;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.model.Column;

public class DBRestAPIImpl implements RestApi<Map> {

    ConnectionList connectionList;
    /**
     * Managers keyed by category name, filled lazily by getSQLManager and never removed.
     */
    Map<String,SQLApplicationManger> managerMap = new HashMap<String,SQLApplicationManger>();
    public DBRestAPIImpl(ConnectionList connectionList)
    {
        this.connectionList = connectionList;
    }
    private SQLApplicationManger getSQLManager(String category_name) throws InvocationTargetException, IllegalAccessException {
        // The connection is looked up only on the first request for a category; later requests
        // reuse the cached manager.
        if(!managerMap.containsKey(category_name))
        {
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

    @Override
    public List<String> listVariableNames(String category_name, String entity_name) throws Exception {
        SQLDao dao = getDAO(category_name,entity_name);
        return dao.listColumns();
    }

    /**
     * Wraps plain names as rows of the form {"name": value} and reports them as one page holding
     * every record; e.g. ["a","b"] gives two rows and totalrecords 2.
     */
    public GenericResult<Map> getGenericResult(List<String> list)
    {
        GenericResult<Map> gr = new GenericResult<Map>();
        ArrayList<Map> rows = new ArrayList<Map>();
        try {
            for (String val : list) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", val);
                rows.add(map);
            }
            gr.setCurrpage(1);
            gr.setTotalpages(1);
            gr.setTotalrecords(list.size());
            gr.setRows(rows);
        }catch (Exception e){}
        return gr;
    }

    @Override
    public GenericResult<Map> list(String category_name, String entity_name, Map<String, Object> parameters) throws Exception {
        // A category or entity of "unknown" (any case) makes list return the available names at
        // that level instead of table rows.
        if(category_name.equalsIgnoreCase("unknown"))
            return getGenericResult(listCategoryNames());
        if(entity_name.equalsIgnoreCase("unknown"))
            return getGenericResult(listEntityNames(category_name));
        SQLDao dao = getDAO(category_name,entity_name);
        return dao.list(getListParams(dao, parameters));
    }

    @Override
    public Map save(String category_name, String entity_name, Map<String, Object> parameters) throws Exception {
        // When the caller gives no id and the table's id column holds text, a random UUID string
        // is put into the caller's own parameters map before saving; otherwise no id is added
        // here.
        if (parameters.containsKey("id") == false) {
            Column idColumn = getSQLManager(category_name).getTableByName(entity_name).findColumn("id");
            if (idColumn != null && idColumn.isOfTextType())
                parameters.put("id", UUID.randomUUID().toString());
        }

        SQLDao dao = getDAO(category_name,entity_name);
        return dao.save(dao.getBeanObjectMap(parameters));

    }

    @Override
    public Map remove(String category_name, String entity_name, Map<String, Object> id) throws Exception {
        SQLDao dao = getDAO(category_name,entity_name);
        // The converted bean map is both what gets removed and what is returned.
        Map<String,Object> map = dao.getBeanObjectMap(id);
        dao.remove(map);
        return map;
    }

    @Override
    public Map remove(String category_name, String entity_name, String id) throws Exception {
        SQLDao dao = getDAO(category_name,entity_name);
        dao.remove(id);
        // Returns {"removed": id} rather than the deleted row.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("removed",id);
        return map;
    }

    @Override
    public Map get(String category_name, String entity_name, Map<String, Object> id) throws Exception {
        SQLDao dao = getDAO(category_name,entity_name);

        return dao.getById(dao.getBeanObjectMap(id),true);
    }

    @Override
    public Map get(String category_name, String entity_name, String id) throws Exception {
        SQLDao dao = getDAO(category_name,entity_name);
        return dao.getById(id);
    }

    /**
     * Returns the named value only if it passes valid; a null name, a missing key or a rejected
     * value yields defaultValue. The value is cast to String, so a non-String entry in params
     * raises ClassCastException.
     */
    public static String getValidParameter(Map<String, Object> params, String parameterName, String defaultValue) {
        if (parameterName == null)
            return defaultValue;
        String parameter = null;
        if (params.containsKey(parameterName))
            parameter = (String) params.get(parameterName);
        if (valid(parameter))
            return parameter;
        else
            return defaultValue;
    }
    public static boolean valid(String param) {
        // Rejects null, the empty string and the markers "_empty", "undefined" and "null" in any
        // letter case.
        return param != null && param.isEmpty() == false && param.equalsIgnoreCase("_empty") == false
                && param.equalsIgnoreCase("undefined") == false && param.equalsIgnoreCase("null") == false;
    }
    protected SQLSelectParameters getListParams(SQLDao dao, Map<String, Object> params) {
        // Each later lookup takes the earlier value as its default, so "limit" overrides "rows"
        // and "select" overrides "columns" when both are present; rows defaults to 100 and depth
        // to 5.
        String sidx = getValidParameter(params, "sidx", "");
        String rows = getValidParameter(params, "rows", "100");
        rows = getValidParameter(params,"limit",rows);
        String sord = getValidParameter(params, "sord", "");
        String page = getValidParameter(params, "page", SQLSelectParameters.DEFAULT_PAGE_NUMBER);
        String depth = getValidParameter(params, "depth", "5");
        String columns = getValidParameter(params, "columns", null);
        columns = getValidParameter(params, "select", columns);
        String q = getValidParameter(params, "q", null);
        String where = getValidParameter(params, "where", null);
        String distinct = getValidParameter(params, "distinct", null);

        SQLSelectParameters listParams = new SQLSelectParameters(dao.getSQLManager().getDatabaseSchema(), q);
        // A distinct list replaces any column selection and sets the distinct flag.
        if (distinct != null && distinct.equalsIgnoreCase("") == false) {
            columns = distinct;
            listParams.setDistinct(true);
        }
        listParams.setPage(page);
        listParams.setRows(rows);
        listParams.setSidx(sidx);
        listParams.setSord(sord);
        // The sort column is wrapped in double quotes with embedded quotes doubled, as in an SQL
        // quoted identifier; e.g. my"col becomes "my""col".
        if (!sidx.isEmpty())
            listParams.addSortClause("\"" + sidx.replace("\"", "\"\"") + "\"", sord);
        // Integer.parseInt throws NumberFormatException if depth is not a whole number.
        listParams.setDepth(Integer.parseInt(depth));
        List<String> columnNames = new ArrayList<String>();
        if (columns != null && !"".equals(columns.trim())) {
            // Commas and semicolons both split the list, so "a,b;c" selects columns a, b and c.
            StringTokenizer st = new StringTokenizer(columns, ",;");
            while (st.hasMoreTokens())
                columnNames.add(st.nextToken());
            listParams.setColumnNames(columnNames);
        }
        String search = getValidParameter(params, "_search", null);
        // With _search=true the where parameter is ignored. Instead, each DAO column whose name
        // appears as a valid request parameter adds a where entry using defaultsearchoper, which
        // defaults to "bw".
        if (valid(search) && search.equalsIgnoreCase("true")) {
            String[] searchFields = null;
            String[] searchOpers = null;
            String[] searchStrings = null;
            String defaultSearchOperator = getValidParameter(params, "defaultsearchoper", "bw");
            if (searchFields != null && searchOpers != null && searchStrings != null) {
                for (int x = 0; x < searchFields.length; x++) {
                    WhereClauseEntry searchParams = new WhereClauseEntry(searchFields[x], searchOpers[x], searchStrings[x]);
                    listParams.getWhereClauseEntries().add(searchParams);
                }
            }
            for (String searchField : dao.listColumns()) {
                String searchString = getValidParameter(params, searchField, null);
                if (valid(searchString)) {
                    WhereClauseEntry searchParams = new WhereClauseEntry(searchField, defaultSearchOperator, searchString);
                    listParams.getWhereClauseEntries().add(searchParams);
                }
            }
        } else if (valid(where))
            addWhereClauses(listParams, where);
        return listParams;
    }

    /**
     * Parser states for addWhereClauses, naming which token of a where string comes next.
     */
    public enum WhereClausePart{FIELD,OPERATOR,VALUE,AND_OR};
    /**
     * Parses tokens split on "_" as repeating field_operator_value groups joined by and/or; e.g.
     * "a_eq_1_and_b_nn" adds (a, eq, 1) and then (b, nn, "") with the and flag true.
     */
    void addWhereClauses(SQLSelectParameters listParams, String where)
    {
        // Parentheses mark the call-chain form, which is first rewritten into underscore form.
        if (where.contains("(") && where.contains(")"))
            where = convertWhere(where);
        String[] whereClauses = where.split("_");
        WhereClausePart expected = WhereClausePart.FIELD;
        String field = "";
        String operator = "";
        String value = "";
        WhereClauseEntry whereClauseEntry = null;
        // Set by the last and/or token and applied to each entry created after it; the first entry
        // gets true.
        Boolean and = true;
        for(String obj:whereClauses) {
            switch (expected) {
                case FIELD:
                    field = obj;
                    expected = WhereClausePart.OPERATOR;
                    break;
                case OPERATOR:
                    operator = obj;
                    expected = WhereClausePart.VALUE;
                    // Operators nn and in take no value token, so the entry is added at once with
                    // an empty search string and the parser moves on to the joining word.
                    if (operator.equalsIgnoreCase("nn") || operator.equalsIgnoreCase("in") == true) {
                        whereClauseEntry = new WhereClauseEntry(field, operator, "");
                        whereClauseEntry.setAnd(and);
                        listParams.getWhereClauseEntries().add(whereClauseEntry);
                        expected = WhereClausePart.AND_OR;
                        break;
                    }
                    break;
                case VALUE:
                    value = obj;
                    whereClauseEntry = new WhereClauseEntry(field, operator, value);
                    whereClauseEntry.setAnd(and);
                    listParams.getWhereClauseEntries().add(whereClauseEntry);
                    expected = WhereClausePart.AND_OR;
                    break;
                case AND_OR:
                    if (obj.equalsIgnoreCase("and") || obj.equalsIgnoreCase("or") == true) {
                        if(obj.equalsIgnoreCase("and")==false && whereClauseEntry!=null) {
                            and=false;
                        } else {
                            and=true;
                        }
                        expected = WhereClausePart.FIELD;
                    }
                    else {
                        // A token that is not and/or is joined back onto the previous value with
                        // "_", so "name_eq_a_b" yields the single value "a_b".
                        whereClauseEntry.setSearchString(whereClauseEntry.getSearchString() + "_" + obj);
                        expected = WhereClausePart.AND_OR;
                    }
                    break;
            }
        }
    }

    // Turns a call chain like field.op(value).and().field2.op2() into field_op_value_and_field2_op2 form
    public static String convertWhere(String where)
    {
        String ret="";
        // Each match is a dotted word directly followed by parentheses, such as .eq in .eq(1). For
        // "a.eq(1).and().b.nn()" the pieces are a, _eq_, 1, _and_, b, _nn_ and an empty tail,
        // giving "a_eq_1_and_b_nn_". String.split later drops the trailing "_".
        Pattern p = Pattern.compile("(\\.[\\s\\n\\r]*[\\w]+)[\\s\\n\\r]*(?=\\(.*\\))");
        Matcher m = p.matcher(where);

        List<String> data = new ArrayList<String>();
        String leftOver=where;
        while (m.find()) {
            for (int j = 1; j <= m.groupCount(); j++) {
                // Splitting only at the first occurrence keeps the rest for the next match;
                // removing "()." and parentheses reduces leftovers like "().b" to b.
                String[] criteria = leftOver.split(Pattern.quote(m.group(j)), 2);
                data.add (criteria[0].replace("().","").replace("(", "").replace(")",""));
                data.add("_"+m.group(j).replace(".","")+"_");
                leftOver = criteria[1];
            }
        }
        // The text after the last operator word is its argument with parentheses removed; quote
        // marks stay, so .eq("fred") yields "fred" including its quotes.
        data.add(leftOver.replace("(", "").replace(")",""));
        for(String dd:data)
            ret+=dd;
        // An empty result falls back to the input unchanged.
        if(ret.equalsIgnoreCase("")==false)
            return ret;
        else
            return where;
    }
    /**
     * Prints the underscore form of a sample chain using eq, cn, nn and gt.
     */
    public static void main(String[] args)
    {
        String where = "user.name.eq(\"fred Boy\").and().user.address.cn(\"102\").and().user.address.nn().and().user.age.gt(12)";
        System.out.println(convertWhere(where));
    }

}
