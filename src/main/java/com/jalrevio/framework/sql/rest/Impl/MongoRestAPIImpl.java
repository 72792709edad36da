/*
 * Implements the same RestApi contract over MongoDB with the legacy driver: categories are
 * database names, entities are collections, and variables are document field names. Each call gets
 * the database and collection from the shared client and works on maps copied into BasicDBObject.
 * Documents are keyed by a string _id, which save generates as a random UUID when it is absent.
 * The String overloads of get and remove wrap the id as {"_id": id} and call the map forms.
 */
package com.jalrevio.framework.sql.rest.Impl;

import com.jalrevio.framework.sql.db.lib.GenericResult;
import com.jalrevio.framework.sql.rest.RestApi;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public class MongoRestAPIImpl implements RestApi<Map>{
    Mongo mongoClient = null;
    public MongoRestAPIImpl()
    {
        this("localhost",27017);
    }
    public MongoRestAPIImpl(String host,Integer port)
    {
        // If the host cannot be resolved, the stack trace is printed and mongoClient stays null,
        // so later calls throw NullPointerException.
        try {
            mongoClient = new Mongo(host, port);
        }catch (UnknownHostException e){e.printStackTrace();}
    }

    private BasicDBObject toDBObject(Map<String,Object> map)
    {
        // Puts every entry of the map into a new BasicDBObject used as a query, projection-free
        // filter or document.
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.putAll(map);
        return basicDBObject;
    }

    @Override
    public List<String> listCategoryNames() throws Exception {
        return mongoClient.getDatabaseNames();
    }

    @Override
    public List<String> listEntityNames(String category_name) throws Exception {
        DB db = mongoClient.getDB(category_name);
        return new ArrayList<String>(db.getCollectionNames());
    }

    @Override
    public List<String> listVariableNames(String category_name, String entity_name) throws Exception {
        DB db = mongoClient.getDB(category_name);
        DBCollection collection = db.getCollection(entity_name);
        collection.findOne();
        // Reads every document in the collection and merges their top-level keys, so the result is
        // the union of field names seen anywhere, in no set order.
        DBCursor cursor = collection.find();
        Map<String,Object> map = new HashMap<String, Object>();
        for(Object ob:cursor)
            map.putAll((Map<String,Object>)ob);
        return new ArrayList<String>(map.keySet());
    }

    @Override
    public GenericResult<Map> list(String category_name, String entity_name, Map<String, Object> parameters) throws Exception {
        DB db = mongoClient.getDB(category_name);
        DBCollection collection = db.getCollection(entity_name);

        BasicDBObject dbKeys = new BasicDBObject();
        // The keys parameter, such as "a,b" or "a;b", becomes a projection and is removed from the
        // caller's map so it is not used as a filter; all remaining parameters form the query
        // document.
        if (parameters.containsKey("keys") == true) {
            String keys = (String) parameters.get("keys");
            if (keys != null && !"".equals(keys.trim())) {
                StringTokenizer st = new StringTokenizer(keys, ",;");
                while (st.hasMoreTokens())
                    dbKeys.put(st.nextToken(), true);
            }
            parameters.remove("keys");
        }
        DBCursor cursor = collection.find(toDBObject(parameters),dbKeys);
        GenericResult<Map> list = new GenericResult<Map>();
        // All matches are returned as one page, with totalrecords taken from the cursor count.
        list.setCurrpage(1);
        list.setTotalpages(1);
        list.setTotalrecords(cursor.count());
        List<Map> rows = new ArrayList<Map>();
        for (Object ob : cursor)
            rows.add((Map) ob);
        list.setRows(rows);
        return list;
    }

    @Override
    public Map save(String category_name, String entity_name, Map<String, Object> parameters) throws Exception {
        DB db = mongoClient.getDB(category_name);
        DBCollection collection = db.getCollection(entity_name);
        // _id must be a String here; any other type fails the cast.
        String id = (String) parameters.get("_id");
        DBObject dbObject  = null;
        if (id == null) {
            id= UUID.randomUUID().toString();
            parameters.put("_id",id);
            dbObject = toDBObject(parameters);
        }
        else
        {
            // For an existing id, stored fields are loaded first and the given parameters overlay
            // them, so fields left out of the request keep their stored values; collection.save
            // then writes the merged map.
            Map<String, Object> map = get(category_name, entity_name, id);
            if (map == null)
                map = new HashMap<String, Object>();
            map.putAll(parameters);
            dbObject = toDBObject(map);
        }
        collection.save(dbObject);
        return (Map)dbObject;
    }

    @Override
    public Map remove(String category_name, String entity_name, Map<String, Object> id) throws Exception {
        DB db = mongoClient.getDB(category_name);
        DBCollection collection = db.getCollection(entity_name);
        // Removes every document matching the given map, then returns that map rather than the
        // deleted documents.
        collection.remove(toDBObject(id));
        return id;
    }

    @Override
    public Map remove(String category_name, String entity_name, String id) throws Exception {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("_id",id);
        return remove(category_name, entity_name, map);
    }

    @Override
    public Map get(String category_name, String entity_name, Map<String, Object> id) throws Exception {
        DB db = mongoClient.getDB(category_name);
        DBCollection collection = db.getCollection(entity_name);
        // Returns the first matching document, or null if none matches.
        return (Map)collection.findOne(toDBObject(id));
    }

    @Override
    public Map get(String category_name, String entity_name, String id) throws Exception {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("_id",id);
        return get(category_name, entity_name, map);
    }
}
