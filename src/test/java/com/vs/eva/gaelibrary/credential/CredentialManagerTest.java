package com.vs.eva.gaelibrary.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.exception.BaseEvaException;
import com.google.appengine.api.utils.SystemProperty;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.devserver.DevCredentialManager;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.gcs.GCSConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialManagerTest {
	private final LocalServiceTestHelper services = Example.localServices();
	private Path account;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		account = Path.of(System.getProperty("GOOGLE_APPLICATION_CREDENTIALS"));
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void credentialIsReadFromTheBucketFile() {
		assertTrue(CredentialFactory.getManager() instanceof DevCredentialManager);
		Credentials credential = CredentialFactory.getManager().getCredential(Example.CONFIG_BUCKET, Example.CREDENTIAL_FILE);
		assertEquals("app@demo-project.iam.gserviceaccount.com", ((ServiceAccountCredentials) credential).getClientEmail());
	}

	@Test
	void devCredentialComesFromThePropertyThenTheDevFile() throws Exception {
		DevCredentialManager manager = new DevCredentialManager();
		Path other = Files.createTempFile("other", ".json");
		Files.writeString(other, Files.readString(account).replace("app@", "other@"));
		System.setProperty("GOOGLE_APPLICATION_CREDENTIALS", other.toString());
		assertEquals("other@demo-project.iam.gserviceaccount.com", email(manager.getDefaultCredential()));

		System.clearProperty("GOOGLE_APPLICATION_CREDENTIALS");
		assertEquals("other@demo-project.iam.gserviceaccount.com", email(manager.getDefaultCredential()));

		File devFile = new File(System.getProperty("java.io.tmpdir"), "demo-project/dev_credential.json");
		devFile.delete();
		BaseEvaException missing = assertThrows(BaseEvaException.class, manager::getDefaultCredential);
		assertEquals("SET_CREDENTIAL_BEFORE_GET_CONNECTION", missing.getErrorCode());
		assertTrue(missing.getArgs()[0].toString().contains("-DGOOGLE_APPLICATION_CREDENTIALS=<location of the file>"));
		assertTrue(missing.getArgs()[0].toString().contains("Place the credential json in " + devFile + System.lineSeparator()));
	}

	@Test
	void connectionErrors() throws Exception {
		BaseEvaException noParam = assertThrows(BaseEvaException.class, () -> new GCSConnection("elsewhere").get());
		assertEquals("CONTEXT_INIT_PARAM_NOT_FOUND", noParam.getErrorCode());
		BaseEvaException noTransaction = assertThrows(BaseEvaException.class, () -> new GCSConnection().txnManager());
		assertEquals("TRANSACTION_NOT_AVAILABLE", noTransaction.getErrorCode());
		GCSConnection storage = new GCSConnection();
		storage.get();
		BaseEvaException late = assertThrows(BaseEvaException.class, () -> storage.useCredential(null));
		assertEquals("CLOUD_STORAGE_INITIALIZATION_FAILED", late.getErrorCode());

		BufferedReader answers = new BufferedReader(new StringReader("/no/such/file\n" + account + "\n"));
		try (InputStream chosen = new DevCredentialManager().readFile(answers)) {
			assertEquals(Files.readString(account), new String(chosen.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void unsetEnvironmentIsNotDevelopment() throws Exception {
		// Loaded afresh where no dev server has set the environment, as in a plain local run.
		String environment = System.clearProperty("com.google.appengine.runtime.environment");
		URL[] classes = { AppEngineProperty.class.getProtectionDomain().getCodeSource().getLocation(),
				SystemProperty.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader loader = new URLClassLoader(classes, ClassLoader.getPlatformClassLoader())) {
			assertFalse(Class.forName(AppEngineProperty.class.getName(), true, loader).getField("IS_DEV").getBoolean(null));
		} finally {
			System.setProperty("com.google.appengine.runtime.environment", environment);
		}
	}

	private static String email(Credentials credential) {
		return ((ServiceAccountCredentials) credential).getClientEmail();
	}
}
