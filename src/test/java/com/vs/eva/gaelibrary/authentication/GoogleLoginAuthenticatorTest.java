package com.vs.eva.gaelibrary.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.MethodNotAllowedException;
import com.eva.base.exception.UserNotAuthenticated;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;
import com.vs.eva.gaelibrary.user.GAEAppUserPrivilegeBL;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoogleLoginAuthenticatorTest {

	public static class AppUser extends GAEAppUserPrivilegeBase {
		private static final long serialVersionUID = 1L;
	}

	static class AppUserAuthenticator extends GoogleLoginAuthenticator<AppUser> {
		AppUserAuthenticator(AppUserPrivilegeCache<AppUser> cache, GAEAppUserPrivilegeBL<AppUser> logic) {
			super(cache, logic);
		}
	}

	private final LocalServiceTestHelper services = Example.localServices();
	private GAEAppUserPrivilegeBL<AppUser> users;
	private AppUserAuthenticator authenticator;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		users = new GAEAppUserPrivilegeBL<>(AppUser.class);
		authenticator = new AppUserAuthenticator(new AppUserPrivilegeCache<>(users), users);
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	private AppUser store(String userId) {
		AppUser ann = new AppUser();
		ann.setUserId(userId);
		ann.setEmail("ann@example.com");
		return users.save(ann);
	}

	@Test
	void knownUserIsAuthenticated() {
		AppUser stored = store("10001");
		AppUser user = authenticator.authenticate();
		assertEquals(List.of(stored.getSid(), "ann@example.com", List.of()), List.of(user.getSid(), user.getEmail(), user.getUserRoles()));
		assertTrue(user.isAppUser());
	}

	@Test
	void unknownUserIsANewUnsavedInstance() {
		AppUser user = authenticator.authenticate();
		assertEquals(List.of("10001", "ann@example.com", "example.com"), List.of(user.getUserId(), user.getEmail(), user.getAuthDomain()));
		assertNull(user.getSid());
		assertFalse(user.isAppUser());

		GAEAppUserPrivilegeBL<GAEAppUserPrivilegeBase> plainUsers = new GAEAppUserPrivilegeBL<>(GAEAppUserPrivilegeBase.class);
		GAEAppUserPrivilegeBase plain = new GoogleLoginAuthenticator<>(new AppUserPrivilegeCache<>(plainUsers), plainUsers).authenticate();
		assertEquals(List.of("10001", "ann@example.com", false), List.of(plain.getUserId(), plain.getEmail(), plain.isAppUser()));
	}

	@Test
	void firstLoginStoresTheUserId() {
		store(null);
		assertTrue(authenticator.authenticate(true).isAppUser());
		AppUser updated = users.getByField("email", "ann@example.com");
		assertEquals(List.of("10001", "example.com"), List.of(updated.getUserId(), updated.getAuthDomain()));
	}

	@Test
	void signedOutUserAndCustomLoginAreRefused() {
		services.tearDown();
		services.setEnvIsLoggedIn(false).setUp();
		BaseEvaException signedOut = assertThrows(UserNotAuthenticated.class, authenticator::authenticate);
		assertEquals("USER_NOT_LOGGED_IN", signedOut.getErrorCode());
		BaseEvaException login = assertThrows(MethodNotAllowedException.class, () -> authenticator.login("ann", "secret"));
		assertEquals("LOGIN_NOT_ALLOWED", login.getErrorCode());

		BaseEvaException unimplemented = assertThrows(BaseEvaException.class, users::getCurrentUser);
		assertEquals("CURRENT_USERS_NEED_IMPLEMENTATION", unimplemented.getErrorCode());
		GAEAppUserPrivilegeBL<AppUser> signedOutUsers = new GAEAppUserPrivilegeBL<>(AppUser.class) {
			@Override
			public AppUser getCurrentUser() {
				throw new UserNotAuthenticated("USER_NOT_LOGGED_IN");
			}
		};
		assertNull(new AppUserPrivilegeCache<>(signedOutUsers).getCurrentUser());
	}
}
