/*
 * Holds the pieces of a SELECT on one table (columns, where conditions, sort and group-by entries,
 * optional caller SQL) and renders them into select and count statements. Conditions come from
 * addWhereClause or a JSON query parsed by handleQuery. toSelectQuery and toCountQuery pick one of
 * three forms: caller SQL with {0}, {1} or {2} slots filled through MessageFormat, caller SQL
 * wrapped as subquery a, or a plain select from tableName with DBSchema joins. Page and rows are
 * only stored; no statement built here includes them.
 */
package com.jalrevio.framework.sql.db.lib;

import com.jalrevio.framework.sql.db.schema.DBSchema;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class SQLSelectParameters {

    /**
     * Paging defaults are kept as strings: 25 rows per page, first page numbered 1.
     */
    public static final String DEFAULT_PAGE_SIZE = "25";
    public static final String DEFAULT_PAGE_NUMBER = "1";

    private String rows = DEFAULT_PAGE_SIZE;
    private String page = DEFAULT_PAGE_NUMBER;
    private String sord = "";
    private String sidx = "";
    private String tableName = null;
    private Boolean distinct = false;
    private List<WhereClauseEntry> whereClauseEntries = new ArrayList<WhereClauseEntry>();
    private List<SortClauseEntry> sortClauseEntries = new ArrayList<SortClauseEntry>();
    private List<String> groupByClauseEntries = new ArrayList<String>();
    private List<String> columnNames = new ArrayList<String>();
    private ClauseOperator clauseOperator = ClauseOperator.AND;
    /**
     * When non-null, both query builders work from this text instead of selecting straight from
     * tableName.
     */
    private String sql;
    private int depth = 5;
    private DBSchema dbSchema;

    public SQLSelectParameters(DBSchema dbSchema) {
        this.dbSchema = dbSchema;
    }

    /**
     * A null or empty string adds no conditions; other text must parse to a JSON object or the
     * cast fails with ClassCastException. handleQuery runs before dbSchema is set, which is
     * harmless because it never reads dbSchema.
     */
    public SQLSelectParameters(DBSchema dbSchema, String query) {
        if (query!=null &&!query.equalsIgnoreCase("")){
            handleQuery((JSONObject) JSONValue.parse(query), null);
        }
        this.dbSchema = dbSchema;
    }

    public SQLSelectParameters(DBSchema dbSchema, JSONObject query) {
        handleQuery(query, null);
        this.dbSchema = dbSchema;
    }

    /**
     * At top level each key is a column: a plain value adds an EQUAL_TO condition with its text,
     * and a nested object recurses with a new entry. Inside it each "$op" key sets the operator
     * via ComparisonOperator.get without the $, e.g. {"age": {"$gt": 30}} gives field age,
     * operator "gt", search "30"; keys without $ there are skipped.
     */
    public void handleQuery(JSONObject json, WhereClauseEntry whereClauseEntry) {
        for (String key : json.keySet()) {
            if (key.startsWith("$") && whereClauseEntry != null) {
                Object val = json.get(key);
                whereClauseEntry.setComparisonOperator(ComparisonOperator.get(key.replace("$", "")));
                whereClauseEntry.setSearchString(val.toString());
                whereClauseEntries.add(whereClauseEntry);
            } else {
                if (whereClauseEntry == null) {
                    WhereClauseEntry entry = new WhereClauseEntry();
                    entry.setSearchField(key);
                    Object val = json.get(key);
                    if (val instanceof JSONObject) {
                        handleQuery((JSONObject) val, entry);
                    } else {
                        entry.setComparisonOperator(ComparisonOperator.EQUAL_TO);
                        entry.setSearchString(val.toString());
                        whereClauseEntries.add(entry);
                    }
                }
            }
        }
    }

    public Boolean getDistinct() {
        return distinct;
    }

    public void setDistinct(Boolean distinct) {
        this.distinct = distinct;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSidx() {
        return sidx;
    }

    public void setClauseOperator(ClauseOperator clauseOperator) {
        this.clauseOperator = clauseOperator;
    }

    public ClauseOperator getClauseOperator() {
        return clauseOperator;
    }

    /**
     * Accepts OR or AND in any case; anything else, null included, keeps the current operator and
     * prints a message.
     */
    public void setClauseOperatorString(String clauseOperator) {
        if (clauseOperator != null && (
                clauseOperator.equalsIgnoreCase("OR") || clauseOperator.equalsIgnoreCase("AND")))
            this.clauseOperator = ClauseOperator.valueOf(clauseOperator.toUpperCase());
        else {
            System.out.println("Wrong argument to a clause operator setter. Using AND by default");
        }
    }

    public void setSidx(String sidx) {
        this.sidx = sidx;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getSord() {
        return sord;
    }

    public void setSord(String sord) {
        this.sord = sord;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public List<WhereClauseEntry> getWhereClauseEntries() {
        return whereClauseEntries;
    }

    public void addColumnName(String name) {
        columnNames.add(name);
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void addWhereClause(String searchField, ComparisonOperator operator, Object value) {
        whereClauseEntries.add(new WhereClauseEntry(searchField, operator, value));
    }

    public void setWhereClauseEntries(List<WhereClauseEntry> whereClauseEntries) {
        this.whereClauseEntries = whereClauseEntries;
    }

    /**
     * Return the select query built from these parameters.
     *
     * @return SQL select query.
     */
    @Override
    public String toString() {
        return toSelectQuery();
    }

    /**
     * With includeWhere true an empty list yields "" and otherwise the text starts with WHERE;
     * with false an empty list yields "1=1" so a template slot still holds a condition matching
     * every row. Later entries join by AND or OR from each entry's getAnd.
     */
    private String getWhereClause(boolean includeWhere) {
        StringBuilder buffer = new StringBuilder();
        if (!includeWhere && getWhereClauseEntries().size() == 0) return "1=1";
        for (int i = 0; i < getWhereClauseEntries().size(); i++) {
            WhereClauseEntry whereClauseEntry = getWhereClauseEntries().get(i);
            if (i == 0 && includeWhere) buffer.append(" WHERE ");
            if (i != 0) {
                if (whereClauseEntry.getAnd())
                    buffer.append(" AND ");
                else buffer.append(" OR ");
            }

            String searchField = whereClauseEntry.getSearchField();
            // A plain field is qualified with the table and its inner quotes doubled, e.g. name on
            // users gives "users"."name"; a dotted field loses all quotes and splits at the last
            // dot, so a.b.c gives "a.b"."c".
            if (!searchField.contains(".")) {
                searchField = "\"" + tableName + "\".\"" + searchField.replace("\"", "\"\"") + "\"";
            } else {
                searchField = searchField.replace("\"", "");
                searchField = "\"" + searchField.substring(0, searchField.lastIndexOf(".")) + "\".\"" + searchField.substring(searchField.lastIndexOf(".") + 1) + "\"";
            }

            buffer.append(whereClauseEntry.getComparisonOperator().format(
                            searchField,
                            whereClauseEntry.getSearchString()
                    )
            );
        }
        return buffer.toString();
    }

    public List<SortClauseEntry> getSortClauseEntries() {
        return sortClauseEntries;
    }

    public void setSortClauseEntries(List<SortClauseEntry> sortClauseEntries) {
        this.sortClauseEntries = sortClauseEntries;
    }

    public List<String> getGroupByClauseEntries() {
        return groupByClauseEntries;
    }

    public void setGroupByClauseEntries(List<String> groupByClauseEntries) {
        this.groupByClauseEntries = groupByClauseEntries;
    }

    /**
     * Each entry is written as field, space, sort order, comma separated, with the field unquoted;
     * includeOrder only controls the ORDER BY prefix.
     */
    private String getOrderClause(boolean includeOrder) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < getSortClauseEntries().size(); i++) {
            if (i == 0 && includeOrder) buffer.append(" ORDER BY ");
            if (i != 0) buffer.append(", ");
            SortClauseEntry sortClauseEntry = getSortClauseEntries().get(i);
            buffer.append(sortClauseEntry.getSortField()).append(" ").append(sortClauseEntry.getSortOrder());
        }
        return buffer.toString();
    }

    /**
     * Entries are written raw and comma separated; includeGroupBy adds the GROUP BY prefix.
     */
    private String getGroupByClause(boolean includeGroupBy) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < groupByClauseEntries.size(); i++) {

            if (i == 0 && includeGroupBy) buffer.append(" GROUP BY ");
            if (i != 0) buffer.append(", ");
            buffer.append(groupByClauseEntries.get(i));
        }
        return buffer.toString();
    }

    /**
     * An empty column list is replaced by the schema's full list for tableName and the field keeps
     * it, so later leftJoin calls see the filled list. A column with a schema reference is written
     * as that reference aliased to the column name; others become "table"."column".
     */
    private String getColumns() {
        Map<String, String> columnRefs = dbSchema.listColumnRefs(tableName, depth);
        if (columnNames.size() == 0) {
            columnNames = dbSchema.listColumns(tableName, depth);
        }
        StringBuilder buffer = new StringBuilder();
        if (getDistinct()) buffer.append(" distinct ");
        for (int i = 0; i < columnNames.size(); i++) {
            if (i != 0) buffer.append(", ");
            String column_name = columnNames.get(i);
            String column_ref = columnRefs.get(column_name);
            if (column_ref != null) {
                buffer.append(column_ref + " AS \"" + column_name + "\"");
            } else buffer.append("\"").append(tableName).append("\".").append("\"").append(column_name).append("\"");
        }
        return buffer.toString();
    }


    /**
     * toCountQuery calls this without getColumns, so there it sees only names added explicitly or
     * filled by an earlier toSelectQuery on this object.
     */
    public String leftJoin() {
        return dbSchema.leftJoinColumns(tableName, columnNames, depth);
    }

    public String toCountQuery() {
        if (sql != null) {
            // Caller SQL with slots has single quotes doubled because MessageFormat treats a lone
            // quote as the start of quoted text; {0} gets the group-by list, {1} the conditions
            // (1=1 when none) and {2} nothing. Caller SQL without slots is counted as written,
            // ignoring this object's conditions.
            if (sql.contains("{0}") || sql.contains("{1}") || sql.contains("{2}"))
                return MessageFormat.format(
                        "select count (*) from (" + sql.replace("'", "''") + ") a",
                        getGroupByClause(false),
                        getWhereClause(false),
                        ""
                );
            else
                return "select count(*) from (" + sql + ") a";
        }
        // The plain form counts the joined table under the same where and group-by clauses as the
        // select, without ordering.
        return
                "select count(*) from " +
                        "\"" + tableName + "\"" +
                        leftJoin() +
                        getWhereClause(true) +
                        getGroupByClause(true);
    }

    public String toSelectQuery() {

        if (sql != null) {
            // In the template form {2} receives the order clause with its ORDER BY keyword while
            // {0} and {1} get bare lists; caller SQL without slots becomes subquery a with this
            // object's columns, conditions, grouping and order appended.
            if (sql.contains("{0}") || sql.contains("{1}") || sql.contains("{2}"))
                return MessageFormat.format(
                        sql.replace("'", "''"),
                        getGroupByClause(false),
                        getWhereClause(false),
                        getOrderClause(true)
                );
            else
                return "select " + getColumns() +
                        " from (" + sql + ") a" +
                        getWhereClause(true) +
                        getGroupByClause(true) +
                        getOrderClause(true);
        }
        // getColumns is evaluated before leftJoin in this concatenation, so the join is built from
        // the filled column list.
        return
                "select " + getColumns() +
                        " from " +
                        "\"" + tableName + "\"" +
                        leftJoin() +
                        getWhereClause(true) +
                        getGroupByClause(true) +
                        getOrderClause(true);
    }

    public void addSortClause(String id, SortClauseEntry.SortOrder sortOrder) {
        sortClauseEntries.add(new SortClauseEntry(id, sortOrder));
    }

    public void addWhereClause(String searchField, String searchOper, String searchString) {
        whereClauseEntries.add(new WhereClauseEntry(searchField, searchOper, searchString));
    }

    public void addSortClause(String sortindex, String sortOrder) {
        sortClauseEntries.add(new SortClauseEntry(sortindex, sortOrder));
    }
}
