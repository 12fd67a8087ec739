// Starts, once per JVM, the stand-ins for the hosts that cannot be had here: Cloud Storage (with
// Google's token endpoint) on 127.0.0.1:443, Firestore on the port of FIRESTORE_EMULATOR_HOST and Cloud
// Datastore on the port of the DATASTORE_EMULATOR_HOST system property, each on this machine only.
// Called again, it empties them, as the App Engine local services start empty for each test; they stop
// with the JVM (the tests run each class in a JVM of its own).
package standin;

public final class StandIns {
	private static StorageStandIn storage;
	private static FirestoreStandIn firestore;
	private static DatastoreStandIn datastore;

	private StandIns() {
	}

	public static synchronized void start() throws Exception {
		if (storage != null) {
			storage.clear();
			firestore.clear();
			datastore.clear();
			return;
		}
		storage = new StorageStandIn();
		storage.start();
		firestore = new FirestoreStandIn();
		firestore.start(port(System.getenv("FIRESTORE_EMULATOR_HOST")));
		datastore = new DatastoreStandIn();
		datastore.start(port(System.getProperty("DATASTORE_EMULATOR_HOST")));
	}

	private static int port(String hostAndPort) {
		return Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
	}
}
