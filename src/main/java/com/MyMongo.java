/*
 * Exposes create, read, update and delete operations on one MongoDB collection through GET
 * requests. doGet parses the "formdata" request parameter as JSON, reads its integer reqId and
 * dispatches to fetch (0), insert (1), update (2), delete (3) or delete-by-name-list (4); any
 * other value writes no body. Each handler re-reads formdata itself, opens its own MongoClient to
 * localhost:27017, works on collection "mytable" of database "mydb" and closes the client in a
 * finally block. Only fetch and insert write a body, and insert ends by calling fetchData.
 */
package com;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMongo extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Object stmt;

	public MyMongo() {
       
    }

    
   
    
    /**
     * Prints every document of mytable as one JSON array, or "[]" when the collection is empty. An
     * UnknownHostException is only logged, so the response then has no body.
     */
    public void fetchData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException {
    	try {
    	System.out.println("fetchData() function is called ....");
		JSONArray array= new JSONArray();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject jobj = new JSONObject();
			
		MongoClient mongoClient = new MongoClient( "localhost" , 27017 );
		try {
		DB db = mongoClient.getDB("mydb");
		DBCollection coll = db.getCollection("mytable");
		System.out.println("Collection mytable selected successfully");
		// A find() with no query matches all documents.
		DBCursor cursor = coll.find();
		
		
		while(cursor.hasNext()) { 
			array.put(cursor.next()); 
			} 
		
		System.out.println("data Array is --->"+array);
		out.print(array);
	
 		cursor.close();
		} finally {
			// Closing in finally releases the connection even when iteration or printing throws.
			mongoClient.close();
		}
    	}catch(UnknownHostException e)
    	{
    		e.printStackTrace();
    	}
		
    	
    	
	}

	/**
	 * Requires formdata with the string keys username, email and mobileno; a missing key or
	 * malformed JSON raises JSONException and gives a 400 response.
	 */
	public void insertData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException {
		try {
			
		JSONArray array= new JSONArray();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject jobj = new JSONObject();
			
			JSONObject jObj = new JSONObject(request.getParameter("formdata"));
			System.out.print("the formdata is"+jObj);
			String name = jObj.getString("username");
			System.out.println("the  name is"+name);
			String email = jObj.getString("email");
			System.out.println("the  email id is"+email);
			String mobno = jObj.getString("mobileno");
			System.out.println("the  mobile number is"+mobno);
					
			
			MongoClient mongoClient = new MongoClient( "localhost" , 27017 );
			try {
			DB db = mongoClient.getDB("mydb");
			
		    System.out.println("Connect to database successfully");
			DBCollection coll = db.createCollection("mytable", null);
			System.out.println("Collection created successfully");
			
				System.out.println("Collection mytable selected successfully");
				// Stored field names differ from the form keys: username becomes name, mobileno
				// becomes mobno, and a constant "by" field is added.
				BasicDBObject doc = new BasicDBObject().append("name", name).
		    		append("email", email).
		    		append("mobno", mobno).
		    		append("by", "tutorials point");
		        // Nothing here checks for an existing document, so submitting the same values
		        // twice stores two documents.
		        coll.insert(doc);
		    	System.out.println("Document inserted successfully");
		    
		    	// Reuses fetchData on the same response, so the caller receives the whole
		    	// collection including the new document. fetchData opens a second client while
		    	// this one is still open.
		    	fetchData(request,response);
			} finally {
				mongoClient.close();
			}
	    }catch(JSONException e)
    	{
    		e.printStackTrace();
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    	}
	}

	/**
	 * Reads the key mobno here, where insertData reads mobileno, so the same form shape does not
	 * serve both.
	 */
	public void updateData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException {
		try {
			JSONArray array= new JSONArray();
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			JSONObject jobj = new JSONObject();
			
			JSONObject jObj = new JSONObject(request.getParameter("formdata"));
			System.out.print("the formdata is"+jObj);
			String name = jObj.getString("username");
			System.out.println("the  name is"+name);
			String email = jObj.getString("email");
			System.out.println("the  email id is"+email);
			String mobno = jObj.getString("mobno");
			System.out.println("the  mobile number is"+mobno);
					
			MongoClient mongoClient = new MongoClient( "localhost" , 27017 );
			try {
			DB db = mongoClient.getDB("mydb");
			
		    System.out.println("Connect to database successfully");
			DBCollection coll = db.createCollection("mytable", null);
			System.out.println("Collection created successfully");

			System.out.println("Collection mytable selected successfully");
			DBCursor cursor = coll.find();
			BasicDBObject newDocument = new BasicDBObject();
		    newDocument.put("name", name);
		    newDocument.put("email", email);
		    newDocument.put("mobno", mobno);

		    // $set writes only these three fields, so other fields such as "by" are kept.
		    BasicDBObject setDocument = new BasicDBObject("$set", newDocument);
		    // Tries matches in order: name, then email, then mobno. The && short-circuits, so each
		    // later update runs only when the earlier one matched nothing (getN() == 0). For
		    // example, if name "ann" matches nothing but the email matches one document, the
		    // second update returns 1 and the chain stops; that document's name becomes "ann". The
		    // legacy update(query, object) touches at most one document and does no upsert.
		    if (coll.update(new BasicDBObject().append("name", name), setDocument).getN() == 0
		    		&& coll.update(new BasicDBObject().append("email", email), setDocument).getN() == 0)
		    	coll.update(new BasicDBObject().append("mobno", mobno), setDocument);
		                
		   System.out.println("Document updated successfully"+coll);
		   
		   	cursor.close();
			} finally {
				mongoClient.close();
			}
		}catch(JSONException e)
    	{
    		e.printStackTrace();
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    	}

	}

	/**
	 * Removes only documents whose name, email and mobno all equal the submitted values. A
	 * document that differs in any one of them is kept, while extra fields such as "by" do not
	 * stop a match. Sends no body on success.
	 */
	public void deleteData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException {
		try {
			JSONArray array= new JSONArray();
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			JSONObject jobj = new JSONObject();
			
			JSONObject jObj = new JSONObject(request.getParameter("formdata"));
			System.out.print("the formdata is"+jObj);
			String name = jObj.getString("username");
			System.out.println("the  name is"+name);
			String email = jObj.getString("email");
			System.out.println("the  email id is"+email);
			String mobno = jObj.getString("mobno");
			System.out.println("the  mobile number is"+mobno);
					
			MongoClient mongoClient = new MongoClient( "localhost" , 27017 );
			try {
			DB db = mongoClient.getDB("mydb");
			
		    System.out.println("Connect to database successfully");
			DBCollection coll = db.createCollection("mytable", null);
			System.out.println("Collection created successfully");

			System.out.println("Collection mytable selected successfully");
		    BasicDBObject document = new BasicDBObject();
		    document.put("name", name);
		    document.put("email", email);
		    document.put("mobno", mobno);
		    coll.remove(document);
		                
		   System.out.println("Document deleted successfully"+coll);
			} finally {
				mongoClient.close();
			}
		}catch(JSONException e)
    	{
    		e.printStackTrace();
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    	}

	}

	public void deleteAllData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException {
		try {
			JSONObject jObj = new JSONObject(request.getParameter("formdata"));

			System.out.println("the formdata>>>"+" is"+jObj);
			
		// An empty namelist skips the loop entirely, so nothing is removed and no connection is
		// opened.
		JSONArray nameList = jObj.getJSONArray("namelist");

		for (int n = 0; n < nameList.length(); n++) {
		System.out.println("namelist Elems -->"+nameList.getString(n));
		
		String name = nameList.getString(n);
		
		
		// A client is opened and closed for each name. If a later removal fails, the names before
		// it stay removed.
		MongoClient mongoClient = new MongoClient( "localhost" , 27017 );
		try {
		DB db = mongoClient.getDB("mydb");
		
	    System.out.println("Connect to database successfully");
		DBCollection coll = db.createCollection("mytable", null);
		System.out.println("Collection created successfully");

		System.out.println("Collection mytable selected successfully");
	    BasicDBObject document = new BasicDBObject();
	    document.put("name", name);
	    

	    System.out.println("Document deleted successfully"+document);
	    
	    // A remove with the query {name: x} deletes every document with that name, not just the
	    // first.
	    coll.remove(document);
							
	   System.out.print("data is successsfully deleted");
		} finally {
			mongoClient.close();
		}
	    }

	}catch(JSONException e)
	{
		e.printStackTrace();
		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}
	}
	/**
	 * Parses formdata here only to read reqId; the chosen handler parses it again. All exceptions
	 * land in the single catch below.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.print("I AM IN SERVLET");
		response.setContentType("application/json");
		System.out.print("Servlet is here");
		
		try {
		 
			JSONObject jObj = new JSONObject(request.getParameter("formdata"));
			// getInt throws JSONException when reqId is absent or not numeric, which ends in a 400
			// response.
			int reqId = jObj.getInt("reqId");
			System.out.println("the  name is"+reqId);
		
		
		if (reqId == 0){
			fetchData(request,response);
		}
		else if(reqId==1){
			insertData(request,response);

		}
		else if(reqId==2){
			updateData(request,response);

		}
		else if(reqId==3){
			deleteData(request,response);

		}
		else if(reqId==4){
			deleteAllData(request,response);

		}
		
		
		}catch(Exception ex) {
			ex.printStackTrace();
			// A MongoException, such as a failed database operation, maps to 500. Anything else,
			// such as a missing formdata parameter or an IOException, maps to 400.
			response.sendError(ex instanceof MongoException ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
		}
			
			
		
	}
}
