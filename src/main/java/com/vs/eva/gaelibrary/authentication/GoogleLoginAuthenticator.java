/*
 * Resolves the user signed in through the App Engine Users service into an application user of
 * type T, looked up by email in the AppUserPrivilegeCache. A known user is marked as an app user,
 * and on its first sign-in with update set it gets its Google user id and auth domain and is saved
 * through the business logic. An unknown email yields a fresh, unsaved object marked as not an app
 * user. Password login is refused.
 */
package com.vs.eva.gaelibrary.authentication;

import com.eva.base.authentication.Authenticator;
import com.eva.base.exception.InternalException;
import com.eva.base.exception.MethodNotAllowedException;
import com.eva.base.exception.UserNotAuthenticated;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;
import com.vs.eva.gaelibrary.user.IAppUserPrivilegeBL;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GoogleLoginAuthenticator<T extends GAEAppUserPrivilegeBase> implements Authenticator<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GoogleLoginAuthenticator.class);

	private AppUserPrivilegeCache<T> holder;
	private IAppUserPrivilegeBL<T> logic;

	public GoogleLoginAuthenticator(AppUserPrivilegeCache<T> holder, IAppUserPrivilegeBL<T> logic) {
		LOGGER.debug("Initialized google authenticator with the cache {}", holder.name());
		this.holder = holder;
		this.logic = logic;
	}

	@Override
	public T authenticate() {
		// Defaults to update true, so the first sign-in of a stored user writes back its Google
		// user id.
		return authenticate(true);
	}

	@Override
	public T authenticate(boolean update) {
		UserService userService = UserServiceFactory.getUserService();
		// When the service reports no login but still returns a current user, only a warning is
		// logged and the flow continues; with no current user it throws.
		if (!userService.isUserLoggedIn()) {
			if (null == userService.getCurrentUser()) {
				throw new UserNotAuthenticated("USER_NOT_LOGGED_IN", "User is not logged in to the account");
			}
			LOGGER.warn("User is not logged in to the system");
		}

		User authUser = userService.getCurrentUser();
		// Null is reached here only when the service reports a login yet returns no user, and then
		// null is returned instead of throwing.
		if (null == authUser) {
			LOGGER.debug("You are not logged in to the account.");
			return null;
		}

		String email = authUser.getEmail();
		String userId = authUser.getUserId();
		String authDomain = authUser.getAuthDomain();
		String federatedIdentity = authUser.getFederatedIdentity();

		LOGGER.debug("userId: {}, Email {}, Domain {}, Federated Identity {}", userId, email, authDomain,
				federatedIdentity);

		// Lookup is by email alone, and on a miss the cache queries the business logic by that
		// email; the Google user id plays no part in finding the user.
		T user = holder.get(email);

		if (null == user) {
			LOGGER.info("user {} not available in the application, Hence creating a dummy user", userId, email,
					authDomain, federatedIdentity);
			// The user class is read from the type argument a subclass fixes, e.g. a subclass
			// declared with <MyUser> yields MyUser, which needs an accessible no-argument
			// constructor. An authenticator made directly has none and makes the base class.
			Type superclass = getClass().getGenericSuperclass();
			Type[] typeParameters = superclass instanceof ParameterizedType ? ((ParameterizedType) superclass).getActualTypeArguments() : null;
			if (typeParameters != null && typeParameters.length != 0) {
				try {
					@SuppressWarnings("unchecked")
					Class<T> userClass = (Class<T>) typeParameters[0];
					user = userClass.newInstance();
					user.setUserId(userId);
					user.setEmail(email);
					user.setAuthDomain(authDomain);
				} catch (InstantiationException | IllegalAccessException e) {
					LOGGER.error("Error Instantiating the instance for the ApplicationUser Class", e);
					throw new InternalException("INSTANTIATION_EXCEPTION", e);
				}
			} else {
				// Without a usable type argument the base class is built from the same three
				// identity fields.
				user = (T) new GAEAppUserPrivilegeBase(userId, email, authDomain);
			}
			// This placeholder is neither put into the cache nor saved.
			user.setAppUser(false);
		} else if (update && null == user.getUserId()) {
			user.setUserId(userId);
			user.setAuthDomain(authDomain);
			user.setAppUser(true);
			logic.update(user);
		} else {
			user.setAppUser(true);
		}

		return user;
	}

	@Override
	public T login(String username, String password) {
		throw new MethodNotAllowedException("LOGIN_NOT_ALLOWED", "custom login is not allowed in GoogleAuthenticator");
	}

}
