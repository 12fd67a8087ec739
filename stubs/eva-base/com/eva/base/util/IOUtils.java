// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// copies streams and files, and closes quietly.
package com.eva.base.util;

import com.eva.base.exception.InternalException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

	private IOUtils() {
	}

	public static long copy(InputStream input, OutputStream output) {
		try {
			return input.transferTo(output);
		} catch (IOException e) {
			throw new InternalException("STREAM_COPY_FAILED", e);
		}
	}

	public static void copy(File source, File target) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(source, target);
	}

	public static void close(Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
