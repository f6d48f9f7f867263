package com.ricoh.auth;

/**
 * Stand-in for the printer platform's authentication API: the keys of a session's user
 * properties.
 */
public class Authenticator {

	public static class USER {
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String IDENTIFIER = "IDENTIFIER";
		public static final String HOME_FOLDER = "HOME_FOLDER";
		public static final String EMAIL = "EMAIL";
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final String LAST_NAME = "LAST_NAME";
	}
}
