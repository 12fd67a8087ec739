/*
 * Tests CloudStorage uploads and reads against local services, with credentials set before each
 * test. Options go in as a map wrapped in CloudStorageOptions; upload returns the stored object
 * name, which is put back as FILE_NAME for stream and download. One test checks the content type
 * and custom metadata on the blob through the FILES connection, and the other uploads with a
 * storage key and checks that another key cannot read the bytes.
 */
package com.vs.eva.gaelibrary.gcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.storage.providers.Options;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.vs.eva.gaelibrary.example.Example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudStorageTest {
	private final LocalServiceTestHelper services = Example.localServices();
	private final CloudStorage storage = new CloudStorage();

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void uploadedBytesStreamBackWithTheirMetadata() throws Exception {
		// Copied into a HashMap because Map.of is immutable and the test later puts FILE_NAME into
		// it.
		Map<Options, Object> options = new HashMap<>(Map.of(GCSOption.BUCKET_NAME, "files", GCSOption.REFERENCE_ID, 7,
				GCSOption.FILE_NAME, "hello.txt", GCSOption.CONTENT_TYPE, "text/plain", GCSOption.DESCRIPTION, "greeting"));
		Object name = storage.upload(bytes("hello"), new CloudStorageOptions(options));
		options.put(GCSOption.FILE_NAME, name);
		assertEquals("hello", read(storage.stream(new CloudStorageOptions(options))));
		assertEquals("hello", storage.download(new CloudStorageOptions(options)).toString());

		// Reads the blob straight from the Storage client that ConnectionManager holds for
		// PersistenceType.FILES, to see what upload set on it.
		Blob blob = ((Storage) ConnectionManager.getConnection(PersistenceType.FILES).get()).get(BlobId.of("files", (String) name));
		assertEquals("text/plain", blob.getContentType());
		// The metadata keeps the given file name, the reference id as the string 7 instead of the
		// number, and the description.
		assertEquals(Map.of("ACTUAL_FILE_NAME", "hello.txt", "REFERENCE_ID", "7", "DESCRIPTION", "greeting"), blob.getMetadata());
	}

	@Test
	void encryptedObjectIsReadWithItsOwnKeyOnly() throws Exception {
		// GUID names the object here, which is why FILE_NAME is set to secret.txt before reading.
		Map<Options, Object> options = new HashMap<>(Map.of(GCSOption.BUCKET_NAME, "files", GCSOption.REFERENCE_ID, 7,
				GCSOption.GUID, "secret.txt", GCSOption.STORAGE_KEY, "files_key"));
		storage.upload(bytes("top secret"), new CloudStorageOptions(options));
		options.put(GCSOption.FILE_NAME, "secret.txt");
		assertEquals("top secret", read(storage.stream(new CloudStorageOptions(options))));

		options.put(GCSOption.STORAGE_KEY, "other_key");
		// Opening the stream with other_key does not fail; the IOException only comes once bytes
		// are read.
		InputStream wrongKey = storage.stream(new CloudStorageOptions(options));
		assertThrows(IOException.class, () -> read(wrongKey));
	}

	private static InputStream bytes(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(InputStream in) throws IOException {
		// The try with an existing resource variable closes the stream after reading, also when
		// reading throws.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
