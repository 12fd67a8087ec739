// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a URL made of a base and path segments.
package com.eva.base.util;

import org.apache.commons.lang3.StringUtils;

public final class URLUtil {

	private URLUtil() {
	}

	public static String parseUrl(String baseUrl, Object... segments) {
		StringBuilder url = new StringBuilder(StringUtils.removeEnd(baseUrl, "/"));
		for (Object segment : segments) {
			url.append('/').append(segment);
		}
		return url.toString();
	}
}
