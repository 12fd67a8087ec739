// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// finds the user of the current request.
package com.eva.base.authentication;

public interface Authenticator<T> {

	T authenticate();

	T authenticate(boolean update);

	T login(String username, String password);
}
