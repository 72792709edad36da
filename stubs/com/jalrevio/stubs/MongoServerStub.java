// Stand-in for a MongoDB server, which can't be had here: mongo-java-server with its in-memory
// backend on 127.0.0.1, port from the first argument (27017 by default). Data lasts while it runs.
package com.jalrevio.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStub {

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}
}
