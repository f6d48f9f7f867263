package card.reader.util;

import card.reader.service.Settings;

public class AuthenticationState {
	
	public static final short SELF_AUTHENTICATION = 0;
	public static final short FULL_AUTHENTICATION = 1;
	public static final short EXTERNAL_AUTHENTICATION = 2;
	
	/**
	 * Convert a String to short.
	 * 
	 * @param state name of the authentication state (SELF, FULL or EXTERNAL), case ignored
	 * 
	 * @return short value of the Authentication state
	 */
	public static short getState(String state) {
		
		println("getState for " + state);
		short result = AuthenticationState.SELF_AUTHENTICATION;
		// A null name is treated the same as "SELF", so callers always get a valid state rather
		// than an exception.
		if ((state == null) || "SELF".equalsIgnoreCase(state)) {
			println("Self set " + state);
			result = AuthenticationState.SELF_AUTHENTICATION;
		}
		else if ("FULL".equalsIgnoreCase(state)) {
			println("FULL set " + state);
			result = AuthenticationState.FULL_AUTHENTICATION;
		}
		else if ("EXTERNAL".equalsIgnoreCase(state)) {
			println("External set " + state);
			result = AuthenticationState.EXTERNAL_AUTHENTICATION;
		}
		else {
			println("OTHER set " + state);
			result = AuthenticationState.SELF_AUTHENTICATION;
			println("Cannot convert " + state + " to a valid Authentication State setting to default of self");
		}
		
		return result;
	}	
	
	/**
	 * Output is printed only while Settings.DEBUG is set, so these messages cost nothing in normal
	 * runs.
	 */
	private static void println(String msg) {
		if(Settings.DEBUG) {
			System.out.println("[AuthenticationState]"+msg);
		}
	}	

}
