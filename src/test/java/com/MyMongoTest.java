/*
 * Tests a servlet's doGet against an in-memory MongoDB server that each test starts on
 * localhost:27017 and shuts down afterward. Each test seeds mydb.mytable through the driver and
 * sends a JSON formdata parameter whose reqId picks a job: list (0), insert (1), update (2),
 * delete (3) or delete by name list (4). It then checks the JSON array written to the mocked
 * response and what is left in the collection.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MyMongoTest {
	private MongoServer server;
	private MongoClient client;
	private DBCollection coll;
	private HttpServletResponse response;

	@Before
	public void startEmptyServer() {
		server = new MongoServer(new MemoryBackend());
		// The fixed port means a second server already bound to 27017 would make this bind fail.
		server.bind("localhost", 27017);
		client = new MongoClient("localhost", 27017);
		coll = client.getDB("mydb").getCollection("mytable");
	}

	@After
	public void stopServer() {
		client.close();
		server.shutdownNow();
	}

	/**
	 * Returns an empty string when the servlet writes nothing, as the failure cases expect.
	 */
	private String get(String formdata) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// A fresh response mock per call means a later verify only sees the most recent request.
		response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getParameter("formdata")).thenReturn(formdata);
		// Autoflush makes println output reach body without an explicit flush.
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		new MyMongo().doGet(request, response);
		return body.toString();
	}

	/**
	 * Stored field is mobno, while the insert request names it mobileno.
	 */
	private void store(String name, String email, String mobno) {
		coll.insert(new BasicDBObject("name", name).append("email", email).append("mobno", mobno));
	}

	@Test
	public void listsEveryDocument() throws Exception {
		store("alice", "a@x.org", "111");
		store("bob", "b@x.org", "222");
		// The list is expected in insertion order, so alice is element 0 and bob element 1.
		JSONArray list = new JSONArray(get("{\"reqId\":0}"));
		assertEquals(2, list.length());
		assertEquals("alice", list.getJSONObject(0).getString("name"));
		assertEquals("222", list.getJSONObject(1).getString("mobno"));
	}

	@Test
	public void insertStoresPersonAndAnswersList() throws Exception {
		JSONArray list = new JSONArray(get("{\"reqId\":1,\"username\":\"alice\",\"email\":\"a@x.org\",\"mobileno\":\"111\"}"));
		assertEquals("alice", list.getJSONObject(0).getString("name"));
		assertEquals(1, coll.count(new BasicDBObject("name", "alice").append("email", "a@x.org").append("mobno", "111")));
	}

	@Test
	public void updateChangesOnlyNamedPerson() throws Exception {
		store("bob", "b@x.org", "222");
		get("{\"reqId\":1,\"username\":\"alice\",\"email\":\"old@x.org\",\"mobileno\":\"111\"}");
		get("{\"reqId\":2,\"username\":\"alice\",\"email\":\"b@x.org\",\"mobno\":\"999\"}");
		// Two documents remain, so the update matched alice's row by name instead of adding one,
		// and it also set a "by" field.
		assertEquals(2, coll.count());
		assertEquals(1, coll.count(new BasicDBObject("name", "alice").append("email", "b@x.org").append("mobno", "999").append("by", "tutorials point")));
		assertEquals(1, coll.count(new BasicDBObject("name", "bob").append("mobno", "222")));
	}

	@Test
	public void deleteRemovesOnlyMatchingPerson() throws Exception {
		store("alice", "a@x.org", "111");
		// These two rows differ only in mobno, so only a delete matching all three fields leaves
		// the 000 row.
		store("alice", "a@x.org", "000");
		get("{\"reqId\":3,\"username\":\"alice\",\"email\":\"a@x.org\",\"mobno\":\"111\"}");
		assertEquals(1, coll.count());
		assertEquals(1, coll.count(new BasicDBObject("mobno", "000")));
	}

	@Test
	public void deleteAllRemovesEveryListedName() throws Exception {
		store("alice", "a@x.org", "111");
		store("bob", "b@x.org", "222");
		store("carol", "c@x.org", "333");
		get("{\"reqId\":4,\"namelist\":[\"alice\",\"carol\"]}");
		assertEquals(1, coll.count());
		assertEquals(1, coll.count(new BasicDBObject("name", "bob")));
	}

	@Test
	public void failuresStoreNothingAndAnswerErrorStatus() throws Exception {
		// No email field gives status 400 and an empty body, and nothing is stored.
		assertEquals("", get("{\"reqId\":1,\"username\":\"alice\",\"mobileno\":\"111\"}"));
		verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
		assertEquals(0, coll.count());
		assertEquals("", get(null));
		verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST);
		// An unknown reqId gives an empty body, and no status is checked.
		assertEquals("", get("{\"reqId\":9}"));
		// The unique index on name makes inserting alice again fail in the database, which is
		// expected to give status 500.
		coll.createIndex(new BasicDBObject("name", 1), new BasicDBObject("unique", true));
		store("alice", "a@x.org", "111");
		assertEquals("", get("{\"reqId\":1,\"username\":\"alice\",\"email\":\"a@x.org\",\"mobileno\":\"111\"}"));
		verify(response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	@Test
	public void everyJobClosesItsClient() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		get("{\"reqId\":1,\"username\":\"alice\",\"email\":\"a@x.org\",\"mobileno\":\"111\"}");
		get("{\"reqId\":2,\"username\":\"alice\",\"email\":\"b@x.org\",\"mobno\":\"999\"}");
		get("{\"reqId\":3,\"username\":\"alice\",\"email\":\"b@x.org\",\"mobno\":\"999\"}");
		get("{\"reqId\":4,\"namelist\":[\"alice\",\"bob\"]}");
		// Driver threads whose names start with "cluster-" and that appeared during the four
		// requests must stop within one second of joining.
		for (Thread monitor : Thread.getAllStackTraces().keySet())
			if (!before.contains(monitor) && monitor.getName().startsWith("cluster-")) {
				monitor.join(1000);
				assertFalse(monitor.isAlive());
			}
	}
}
