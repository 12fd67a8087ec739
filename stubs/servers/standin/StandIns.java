// Starts, once per JVM, the stand-ins for the hosts that cannot be had here: Cloud Storage (with
// Google's token endpoint) on 127.0.0.1:443, Firestore on the port of FIRESTORE_EMULATOR_HOST and Cloud
// Datastore on the port of the DATASTORE_EMULATOR_HOST system property, each on this machine only.
package standin;

public final class StandIns {
	private static boolean started;

	private StandIns() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		new StorageStandIn().start();
		new FirestoreStandIn().start(port(System.getenv("FIRESTORE_EMULATOR_HOST")));
		new DatastoreStandIn().start(port(System.getProperty("DATASTORE_EMULATOR_HOST")));
		started = true;
	}

	private static int port(String hostAndPort) {
		return Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(':') + 1));
	}
}
