package com.vs.eva.gaelibrary.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eva.base.attachment.logic.EvaAttachment;
import com.eva.base.attachment.model.FileDownloadInfo;
import com.eva.base.attachment.model.FileInfo;
import com.eva.base.attachment.model.FileUploadInfo;
import com.eva.base.cache.Cache;
import com.eva.base.cache.CacheManager;
import com.eva.base.model.EvaAttachmentResponse;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttachmentBLTest {
	private final LocalServiceTestHelper services = Example.localServices();
	private final AttachmentBL attachments = new AttachmentBL();

	@BeforeEach
	@SuppressWarnings("unchecked")
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		((Cache<String, Object>) CacheManager.getInstance().getCache("AppConfiguration")).set("attachment_bucket_name", "attachments");
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	private List<EvaAttachmentResponse> upload(String... namesAndContents) {
		List<FileInfo> files = Arrays.asList(new FileInfo(namesAndContents[0], stream(namesAndContents[1])),
				new FileInfo(namesAndContents[2], stream(namesAndContents[3])));
		return attachments.upload(new FileUploadInfo("Order", "o-1", "invoice", "scans", files));
	}

	@Test
	void eachUploadedFileDownloadsItsOwnBytes() throws Exception {
		List<EvaAttachmentResponse> uploaded = upload("scan.pdf", "first", "photo.png", "second");

		assertEquals(2, attachments.getAllByModelKey("o-1").size());
		FileDownloadInfo first = attachments.download(uploaded.get(0).getSid());
		assertEquals(List.of("scan.pdf", "pdf", "first"), List.of(first.getFileName(), first.getFileType(), text(first)));
		assertEquals("second", text(attachments.download(uploaded.get(1).getSid())));
	}

	@Test
	void fileNameWithoutADotIsItsOwnType() {
		upload("README", "read me", "notes.txt", "notes");
		assertEquals(List.of("README", "txt"), attachments.getAllByModelKey("o-1").stream()
				.map(EvaAttachment::getFileType).sorted().collect(Collectors.toList()));
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(FileDownloadInfo file) throws Exception {
		return new String(file.getStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
