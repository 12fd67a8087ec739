// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the key of a service ACL: root service path, HTTP method and resource path.
package com.eva.base.util;

public final class ServiceAccessCheckUtil {

	public enum HTTPMethod {
		get, post, put, delete
	}

	private ServiceAccessCheckUtil() {
	}

	public static String buildUniqueKey(String rootServicePath, String httpMethod, String resourcePath) {
		return httpMethod + ":" + rootServicePath + resourcePath;
	}
}
