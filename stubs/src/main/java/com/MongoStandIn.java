// Stand-in for a MongoDB server: mongo-java-server with its in-memory backend on localhost:27017,
// where MyMongo connects. It runs until stopped; the data lives as long as it does.
package com;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static void main(String[] args) throws InterruptedException {
		new MongoServer(new MemoryBackend()).bind("localhost", 27017);
		System.out.println("MongoDB stand-in listening on localhost:27017");
		Thread.currentThread().join();
	}
}
