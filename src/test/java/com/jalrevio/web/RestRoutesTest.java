/*
 * Runs the whole Spring Boot application through MockMvc. The SQL side uses the local PostgreSQL
 * database jalrevio_test, reset to the owner and pet schema, and the Mongo side uses a server that
 * MongoServerStub starts on a free port. The tests cover the module index, the people entity
 * controller, /api over existing tables, /backbone, which makes tables and columns as rows are
 * saved, and /mongo. send requires status 200 on each request, and idOf reads a generated id back
 * from a response body. All tests share one database, so some delete the rows they add.
 */
package com.jalrevio.web;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalrevio.framework.TestDatabases;
import com.jalrevio.stubs.MongoServerStub;
import com.jayway.jsonpath.JsonPath;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class RestRoutesTest {

	/**
	 * The lower-case hex 8-4-4-4-12 layout that generated ids must match.
	 */
	static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	@Autowired
	MockMvc mvc;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the Mongo
		// server can listen on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MongoServerStub.main(new String[] { String.valueOf(port) });
		registry.add("mongo.port", () -> port);
		// connections.demo becomes the demo entry that Application's connectionList bean reads,
		// pointed at jalrevio_test.
		registry.add("connections.demo", () -> TestDatabases.config("jalrevio_test").toJSONString());
	}

	@BeforeAll
	static void ownersAndPets() {
		// Resets jalrevio_test once for the whole class, so rows left by earlier runs are gone.
		TestDatabases.ownersAndPets("jalrevio_test");
	}

	ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
		// Bodies are written with single quotes and swapped to double quotes here, and any status
		// other than 200 fails the test.
		return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json.replace('\'', '"')))
				.andExpect(status().isOk());
	}

	ResultActions send(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andExpect(status().isOk());
	}

	String idOf(ResultActions result, String key) throws Exception {
		// key is a JsonPath field name: "id" for SQL rows, "_id" for Mongo documents.
		return JsonPath.read(result.andReturn().getResponse().getContentAsString(), "$." + key);
	}

	@Test
	void moduleIndexListsQualifiersAndTheirControllers() throws Exception {
		// The index is a list of objects, one of which maps demo to its relative link.
		send(get("/")).andExpect(jsonPath("$[*].demo", hasItem("http:demo/")));
		// people is the second row of /demo, with data, schema and columns links relative to it.
		send(get("/demo")).andExpect(jsonPath("$.rows[1].name").value("people"))
				.andExpect(jsonPath("$.rows[1].data").value("http:people/"))
				.andExpect(jsonPath("$.rows[1].schema").value("http:people/schema"))
				.andExpect(jsonPath("$.rows[1].columns").value("http:people/listColumns"));
		// A qualifier with no registered controller still gives one row.
		send(get("/nothing")).andExpect(jsonPath("$.rows", hasSize(1)));
	}

	@Test
	void entityControllerListsSavesGetsPutsAndDeletes() throws Exception {
		// A POST without an id gets a generated UUID, which is read back for the calls that
		// follow.
		String id = idOf(send(post("/demo/people"), "{'name':'Ann'}").andExpect(jsonPath("$.id").value(matchesPattern(UUID))), "id");
		send(get("/demo/people")).andExpect(jsonPath("$.rows[*].name", hasItem("Ann")));
		send(get("/demo/people/listColumns")).andExpect(jsonPath("$", hasItem("name")));
		// Ann's save made a name column, which the schema lists as Text.
		send(get("/demo/people/schema")).andExpect(jsonPath("$.name").value("Text"));
		send(put("/demo/people/" + id), "{'name':'Anna'}");
		send(get("/demo/people/" + id)).andExpect(jsonPath("$.name").value("Anna"));
		send(delete("/demo/people/" + id));
		// After the delete the count is 0, so Ann's row was the only one.
		send(get("/demo/people")).andExpect(jsonPath("$.totalrecords").value(0));
	}

	@Test
	void apiRoutesOverTheSqlDatabase() throws Exception {
		// /api lists the connection names, and demo is the only one configured.
		send(get("/api")).andExpect(jsonPath("$[0]").value("demo"));
		send(get("/api/demo")).andExpect(jsonPath("$", hasItems("owner", "pet")));
		// An unknown connection answers with the connections as rows, and an unknown table answers
		// with the tables of demo.
		send(get("/api/unknown/x")).andExpect(jsonPath("$.rows[0].name").value("demo"));
		send(get("/api/demo/unknown")).andExpect(jsonPath("$.rows[*].name", hasItems("owner", "pet")));
		// The columns include owner's name joined through pet's owner_id foreign key, under its
		// dotted path.
		send(get("/api/demo/pet/listColumns")).andExpect(jsonPath("$", hasItems("id", "owner_id", "pet.owner_id.name")));
		send(get("/api/demo/pet/schema")).andExpect(jsonPath("$['pet.owner_id.name']").value("Text"));

		send(post("/api/demo/owner"), "{'id':1,'name':'Ann'}").andExpect(jsonPath("$.id").value(1));
		send(put("/api/demo/owner/1"), "{'id':1,'name':'Anna'}").andExpect(jsonPath("$.name").value("Anna"));
		// A GET on save takes the row from query parameters, here Bob with id 2.
		send(get("/api/demo/owner/save?id=2&name=Bob")).andExpect(jsonPath("$.name").value("Bob"));
		send(post("/backbone/demo/tags"), "{'label':'a'}");
		// /backbone made the tags table first; /api then saves into it and generates a UUID for a
		// row with no id.
		send(post("/api/demo/tags"), "{'label':'b'}").andExpect(jsonPath("$.id").value(matchesPattern(UUID)));
		// Values arrive as strings and are stored in the column types: weight comes back as the
		// number 2.5.
		send(post("/api/demo/pet"), "{'id':'7','name':'Rex','owner_id':'1','weight':'2.5'}");
		send(post("/api/demo/pet"), "{'id':'8','name':'Tom','owner_id':'2'}");
		send(post("/api/demo/pet"), "{'id':'9','name':'Max','owner_id':'1'}");

		// or() joins the two equalities, so both Rex and Tom match.
		send(get("/api/demo/pet?where=name.eq(Rex).or().name.eq(Tom)")).andExpect(jsonPath("$.totalrecords").value(2));
		// By default rows carry the joined owner name, and Tom's owner_id 2 is Bob, saved by the
		// GET save above.
		send(get("/api/demo/pet?where=name.eq(Tom)")).andExpect(jsonPath("$.rows[0].name").value("Tom"))
				.andExpect(jsonPath("$.rows[0].pet.owner_id.name").value("Bob"));
		// depth=0 drops the joins, so owner_id is the plain key and no pet.* fields appear.
		send(get("/api/demo/pet?depth=0&where=name.eq(Tom)")).andExpect(jsonPath("$.rows[0].owner_id").value(2))
				.andExpect(jsonPath("$.rows[0].pet").doesNotExist());
		// _search=true turns the other parameters into filters; of Rex, Tom and Max, only Max
		// matches M.
		send(get("/api/demo/pet?_search=true&name=M")).andExpect(jsonPath("$.rows[*].name", hasSize(1)))
				.andExpect(jsonPath("$.rows[0].name").value("Max"));
		// q holds a JSON filter as a string, with its quotes escaped inside the body.
		send(post("/api/demo/pet/list"), "{'q':'{\\'name\\':\\'Tom\\'}'}").andExpect(jsonPath("$.rows[0].id").value(8));
		// Three pets in pages of two give 2 pages, with 1 row on page 2; select limits the
		// columns, so no joined field appears.
		send(get("/api/demo/pet?limit=2&page=2&select=id,name")).andExpect(jsonPath("$.rows", hasSize(1)))
				.andExpect(jsonPath("$.totalrecords").value(3)).andExpect(jsonPath("$.totalpages").value(2))
				.andExpect(jsonPath("$.rows[0].pet").doesNotExist());
		// Pets 7 and 9 have owner 1 and pet 8 has owner 2, so distinct owner_id gives 2 rows.
		send(get("/api/demo/pet?distinct=owner_id&depth=0")).andExpect(jsonPath("$.rows", hasSize(2)));

		send(get("/api/demo/pet/7")).andExpect(jsonPath("$.name").value("Rex")).andExpect(jsonPath("$.weight").value(2.5));
		send(post("/api/demo/pet/get"), "{'id':'8'}").andExpect(jsonPath("$.name").value("Tom"));
		// A PUT that sends only name still answers with owner_id 1, so the update merges into the
		// stored row.
		send(put("/api/demo/pet/7"), "{'name':'Rexy'}").andExpect(jsonPath("$.owner_id").value(1));
		send(get("/api/demo/pet/7")).andExpect(jsonPath("$.name").value("Rexy"));
		// The delete answers with the removed id as a string.
		send(delete("/api/demo/pet/9")).andExpect(jsonPath("$.removed").value("9"));
		// nme is not a column, so remove fails, and MockMvc rethrows the error rather than giving
		// a response.
		assertThrows(Exception.class, () -> send(post("/api/demo/pet/remove"), "{'nme':'Tom'}"));
		send(post("/api/demo/pet/remove"), "{'id':'8'}");
		// Of the three pets, only pet 7 is left.
		send(get("/api/demo/pet")).andExpect(jsonPath("$.rows[*].id", hasSize(1)));
	}

	@Test
	void apiSortsByPlainAndJoinedColumns() throws Exception {
		send(post("/api/demo/owner"), "{'id':'3','name':'Zoe'}");
		send(post("/api/demo/owner"), "{'id':'4','name':'Yan'}");
		send(post("/api/demo/pet"), "{'id':'30','name':'Ace','owner_id':'3'}");
		send(post("/api/demo/pet"), "{'id':'31','name':'Bo','owner_id':'4'}");
		// Name descending puts Bo before Ace; the id filter keeps pets from other tests out of the
		// rows.
		send(get("/api/demo/pet?where=id.gt(29)&sidx=name&sord=desc")).andExpect(jsonPath("$.rows[*].name", contains("Bo", "Ace")));
		// Sorting by the joined owner name ascending puts Yan's Bo before Zoe's Ace, the same
		// order by a different key.
		send(get("/api/demo/pet?where=id.gt(29)&sidx=pet.owner_id.name&sord=asc")).andExpect(jsonPath("$.rows[*].name", contains("Bo", "Ace")));
		// JUnit does not fix the test order, and these pets would change the pet counts that
		// apiRoutesOverTheSqlDatabase asserts.
		send(delete("/api/demo/pet/30"));
		send(delete("/api/demo/pet/31"));
	}

	@Test
	void backboneSaveWithANewFieldAddsTheColumnAndKeepsTheRows() throws Exception {
		send(post("/backbone/demo/visitors"), "{'name':'Ann','city':'Oslo'}");
		send(post("/backbone/demo/visitors"), "{'name':'Bob','city':'Bergen'}");
		// age appears only in the third save, so the table gains a column after rows already
		// exist.
		send(post("/backbone/demo/visitors"), "{'name':'Cid','city':'Rome','age':'33'}");
		send(get("/backbone/demo/visitors/listColumns")).andExpect(jsonPath("$", hasItem("age")));
		// The earlier rows are kept, /api reads the new column, and age comes back as the text
		// "33".
		send(get("/api/demo/visitors?sidx=name&sord=desc")).andExpect(jsonPath("$.rows[*].name", contains("Cid", "Bob", "Ann")))
				.andExpect(jsonPath("$.rows[0].age").value("33"));
		// City ascending gives Bergen, Oslo, Rome, which is Bob, Ann, Cid.
		send(get("/backbone/demo/visitors?sidx=city&sord=asc")).andExpect(jsonPath("$.rows[*].name", contains("Bob", "Ann", "Cid")));
	}

	@Test
	void backboneRoutesCreateTheTableAndGiveUuids() throws Exception {
		send(get("/backbone")).andExpect(jsonPath("$[0]").value("demo"));
		// The first save into notes makes the table, and its id is a UUID.
		String first = idOf(send(post("/backbone/demo/notes"), "{'title':'a','tag':'x'}")
				.andExpect(jsonPath("$.id").value(matchesPattern(UUID))), "id");
		// The GET form of save also generates an id.
		String second = idOf(send(get("/backbone/demo/notes/save?title=b&tag=y")), "id");
		send(get("/backbone/demo")).andExpect(jsonPath("$", hasItem("notes")));
		send(get("/backbone/demo/notes/listColumns")).andExpect(jsonPath("$", hasItems("id", "title", "tag")));
		send(get("/backbone/demo/notes/schema")).andExpect(jsonPath("$.tag").value("Text"));

		// q filters by tag, which leaves only the second note.
		send(get("/backbone/demo/notes").param("q", "{\"tag\":\"y\"}")).andExpect(jsonPath("$.rows[*].id", hasSize(1)))
				.andExpect(jsonPath("$.rows[0].id").value(second));
		// In a list body, _search=true makes title a filter.
		send(post("/backbone/demo/notes/list"), "{'_search':'true','title':'a'}").andExpect(jsonPath("$.rows[0].id").value(first));
		send(get("/backbone/demo/notes/" + first)).andExpect(jsonPath("$.title").value("a"));
		send(post("/backbone/demo/notes/get"), "{'id':'" + second + "'}").andExpect(jsonPath("$.title").value("b"));
		// A PUT with only tag keeps title "a", which comes back in the response.
		send(put("/backbone/demo/notes/" + first), "{'id':'" + first + "','tag':'z'}").andExpect(jsonPath("$.title").value("a"));
		send(get("/backbone/demo/notes/" + first)).andExpect(jsonPath("$.tag").value("z"));
		send(delete("/backbone/demo/notes/" + first));
		send(post("/backbone/demo/notes/remove"), "{'id':'" + second + "'}");
		// One note was removed by path and the other by body, so none remain.
		send(get("/backbone/demo/notes")).andExpect(jsonPath("$.totalrecords").value(0));
	}

	@Test
	void mongoRoutesOverTheStandIn() throws Exception {
		// A document saved without an _id gets one generated, which is read back for later calls.
		String ann = idOf(send(post("/mongo/shop/clients"), "{'name':'Ann','city':'Oslo'}"), "_id");
		String bob = idOf(send(get("/mongo/shop/clients/save?name=Bob&city=Bergen")), "_id");
		send(get("/mongo")).andExpect(jsonPath("$", hasItem("shop")));
		send(get("/mongo/shop")).andExpect(jsonPath("$", hasItem("clients")));
		send(get("/mongo/shop/clients/listColumns")).andExpect(jsonPath("$", hasItems("_id", "name", "city")));
		send(get("/mongo/shop/clients/schema")).andExpect(jsonPath("$.city").value("Text"));

		send(get("/mongo/shop/clients?city=Oslo")).andExpect(jsonPath("$.rows[*]._id", hasSize(1)))
				.andExpect(jsonPath("$.rows[0].name").value("Ann"));
		// keys limits the returned fields to name, so city is left out; the name field filters.
		send(post("/mongo/shop/clients/list"), "{'name':'Bob','keys':'name'}").andExpect(jsonPath("$.rows[0].name").value("Bob"))
				.andExpect(jsonPath("$.rows[0].city").doesNotExist());
		send(get("/mongo/shop/clients/" + ann)).andExpect(jsonPath("$.city").value("Oslo"));
		// An _id that is given is kept, so the document can be fetched as c1.
		send(post("/mongo/shop/clients"), "{'_id':'c1','name':'Ann'}");
		send(get("/mongo/shop/clients/c1")).andExpect(jsonPath("$.name").value("Ann"));
		send(post("/mongo/shop/clients/get"), "{'_id':'" + bob + "'}").andExpect(jsonPath("$.city").value("Bergen"));
		send(put("/mongo/shop/clients/" + bob), "{'city':'Paris'}").andExpect(jsonPath("$.name").value("Bob"));
		send(get("/mongo/shop/clients/" + bob)).andExpect(jsonPath("$.city").value("Paris"));
		// An empty filter gets a 400 response.
		mvc.perform(post("/mongo/shop/clients/remove").contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isBadRequest());
		send(delete("/mongo/shop/clients/" + bob));
		// Removing by name deletes both Ann documents, the generated one and c1; Bob was already
		// deleted, so none are left.
		send(post("/mongo/shop/clients/remove"), "{'name':'Ann'}");
		send(get("/mongo/shop/clients")).andExpect(jsonPath("$.totalrecords").value(0));
	}
}
