/*
 * Provides an authentication provider whose session follows login and logout messages delivered
 * through the ComManager. The constructor registers a listener, and the listener drives the
 * session: a login string calls prepareSession and creates a fresh property set, a following
 * Properties message fills in the user details and opens the session, and a logout string clears
 * the properties and closes the session. getAAAProperties hands out the current set, and the
 * static cleanUp removes the registration.
 */
package card.reader.service;

import com.ricoh.auth.Authenticator;
import com.ricoh.auth.provider.AAAProvider;

import java.util.Properties;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

import org.osgi.framework.BundleContext;

/**
 * AAA Provider for external authentication
 *
 */
public class ExternalAuthAAAProvider extends AAAProvider {

	/**
	 * Null before the first login and after each logout; a new instance is created for each login,
	 * so values from one user do not carry into the next.
	 */
	Properties sessionProperties = null;

	/** Constructor */
	public ExternalAuthAAAProvider(BundleContext context) {
		// Register with the ComManager and listen for login/logout messages
		if (ComManager.getInstance() != null) {
			ComManager.getInstance().registry(context);
			ComManager.getInstance().addListener(context, new MListener());
		}

	}

	@Override
	public String getAAAProviderName() {
		return "Northwind ExternalAuthAAA Provider Authentication Service";
	}

	@Override
	public Type getServiceType() {
		return AAA_AUTH_CONTEXT_TYPE;
	}

	@Override
	public Properties getAAAProperties() {
		return sessionProperties;
	}

	@Override
	public void stop() {
		log("ExternalAuthAAAProvider stop");
	}

	@Override
	public boolean start() {
		boolean couldStart = true;
		log("ExternalAuthAAAProvider start");

		return couldStart;
	}

	/**
	 * Static so it can be called with only the bundle context; it undoes the constructor's
	 * registration.
	 */
	public static void cleanUp(BundleContext context) {
		println("[] cleanUp the comManager");
		// Remove the ComManager registration
		if (ComManager.getInstance() != null) {
			ComManager.getInstance().unregistry(context);
		}

	}

	/**
	 * 
	 * MessageListener that handles the messages sent across the ComManager by the
	 * external login
	 */
	class MListener implements MessageListener {
		/** Handles login/logout messages and the user properties of a login */
		public void processor(Object message) {
			// Matching against the login and logout constants is exact and case-sensitive; any
			// other string only logs.
			if (message instanceof String) {
				println("Received Login/Logout Message..." + message);
				String response = (String) message;

				if (response.equals(Settings.LOGIN_EVENT)) {
					prepareSession();
					println(" initiated a new session...");
					// The set is created only after prepareSession returns.
					sessionProperties = new Properties();
				}

				else if (response.equals(Settings.LOGOUT_EVENT)) {
					println("Logout");
					sessionProperties = null;
					closeSession();
				} else {
					println("DIDN't Match anything");
				}

			} else if (message instanceof Properties) {
				// Expects a login string to have arrived first, because sessionProperties is
				// created only there. EXTERNAL_USERID must be present, since Properties rejects a
				// null value with a NullPointerException; HOME_DIR and EMAIL default to "".
				Properties prop = (Properties) message;

				println("....user id : " + prop.getProperty("EXTERNAL_USERID"));
				println("....home folder : " + prop.getProperty("HOME_DIR"));

				sessionProperties.put(Authenticator.USER.DISPLAY_NAME, prop.getProperty("EXTERNAL_USERID"));
				sessionProperties.put(Authenticator.USER.IDENTIFIER, prop.getProperty("EXTERNAL_USERID"));
				sessionProperties.put(Authenticator.USER.HOME_FOLDER, prop.getProperty("HOME_DIR", ""));
				sessionProperties.put(Authenticator.USER.EMAIL, prop.getProperty("EMAIL", ""));
				sessionProperties.put(Authenticator.USER.FIRST_NAME, "NONE");
				sessionProperties.put(Authenticator.USER.LAST_NAME, "YET");

				println("Open the session");
				openSession();
			} else {
				println("Not sure what this is " + message);
			}

		}
	}

	/**
	 * Prints every message with a fixed tag, unlike Settings.println, which prints only in debug
	 * mode.
	 */
	private static void println(String msg) {
		System.out.println("*#*#*#*#[NWExternalAuthAAAProvider]" + msg);
	}

}
