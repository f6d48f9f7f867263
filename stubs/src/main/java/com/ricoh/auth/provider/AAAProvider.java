package com.ricoh.auth.provider;

import java.util.Properties;

/**
 * Stand-in for the printer platform's authentication provider base: the printer would open and
 * close a login session on the panel; here the session's state is printed with the provider's
 * user properties.
 */
public abstract class AAAProvider {

	public static class Type {
		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final Type AAA_AUTH_CONTEXT_TYPE = new Type("AAA_AUTH_CONTEXT_TYPE");

	public abstract String getAAAProviderName();

	public abstract Type getServiceType();

	public abstract Properties getAAAProperties();

	public abstract boolean start();

	public abstract void stop();

	public void log(String msg) {
		System.out.println("[AAAProvider] " + getAAAProviderName() + ": " + msg);
	}

	public void prepareSession() {
		System.out.println("[AAAProvider] session prepared");
	}

	public void openSession() {
		System.out.println("[AAAProvider] session opened " + getAAAProperties());
	}

	public void closeSession() {
		System.out.println("[AAAProvider] session closed " + getAAAProperties());
	}
}
