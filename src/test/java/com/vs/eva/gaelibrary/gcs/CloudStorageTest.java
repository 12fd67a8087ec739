package com.vs.eva.gaelibrary.gcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudStorageTest {
	private final LocalServiceTestHelper services = Example.localServices();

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
	void uploadedBytesStreamBack() throws Exception {
		CloudStorage storage = new CloudStorage();
		Object name = storage.upload(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)),
				new CloudStorageOptions(Map.of(GCSOption.BUCKET_NAME, "files", GCSOption.REFERENCE_ID, 7,
						GCSOption.FILE_NAME, "hello.txt", GCSOption.CONTENT_TYPE, "text/plain")));
		try (InputStream in = storage.stream(new CloudStorageOptions(Map.of(GCSOption.BUCKET_NAME, "files", GCSOption.FILE_NAME, name)))) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
