// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a URL-safe Base64 round trip of text (cursors).
package com.eva.base.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EncoderDecoder {

	private EncoderDecoder() {
	}

	public static String encode(String value) {
		return Base64.getUrlEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String value) {
		return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
