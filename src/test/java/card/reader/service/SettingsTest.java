/*
 * Checks how the static Settings load app.config from the folder of the jar named by a file:
 * location, how an authentication state is picked by name, and which ids a DeviceProp keeps. The
 * first test changes static fields and resets the debug and authentication ones afterwards.
 */
package card.reader.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import card.reader.prox.DeviceProp;
import card.reader.util.AuthenticationState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
	@TempDir
	Path dir;

	@Test
	void appConfigBesideTheJarSetsEveryKey() throws Exception {
		// A bare key with no '=' comes first and must not stop parsing, and the later
		// printer_id=12 gives the value; TRUE shows that boolean values are read without regard to
		// case.
		Files.writeString(dir.resolve("app.config"), "printer_id\nenable_badge=true\nauth_type=FULL\n"
				+ "server_name=print.example\nprinter_id=12\nelatec_enable_first_badge_read=TRUE\ndebug=true\n");
		// Set to the opposite first, so the asserts prove that the file set them.
		Settings.USE_CARD_READER = false;
		Settings.ELATEC_ENABLE_FIRST_BADGE_READ = false;
		Settings.setup("file:" + dir.resolve("card-reader.jar"));
		try {
			assertTrue(Settings.USE_CARD_READER);
			assertEquals(AuthenticationState.FULL_AUTHENTICATION, Settings.AUTHENTICATION_STATE);
			assertEquals("print.example", Settings.SERVER);
			assertEquals("12", Settings.PRINTER_ID);
			assertTrue(Settings.ELATEC_ENABLE_FIRST_BADGE_READ);
			// debug=true turns on both debug flags.
			assertTrue(Settings.DEBUG && Settings.DEBUG_CARD_READER);
		} finally {
			Settings.DEBUG = Settings.DEBUG_CARD_READER = false;
			Settings.AUTHENTICATION_STATE = AuthenticationState.SELF_AUTHENTICATION;
		}
	}

	@Test
	void authenticationStateByName() {
		assertEquals(AuthenticationState.SELF_AUTHENTICATION, AuthenticationState.getState("SELF"));
		// Names match without regard to case, and both null and an unknown name fall back to SELF.
		assertEquals(AuthenticationState.FULL_AUTHENTICATION, AuthenticationState.getState("full"));
		assertEquals(AuthenticationState.EXTERNAL_AUTHENTICATION, AuthenticationState.getState("EXTERNAL"));
		assertEquals(AuthenticationState.SELF_AUTHENTICATION, AuthenticationState.getState(null));
		assertEquals(AuthenticationState.SELF_AUTHENTICATION, AuthenticationState.getState("OTHER"));
	}

	@Test
	void devicePropTakesTheLastGroupOfThree() {
		// Six ids make two groups of three, and the second group, 0c27/3bfa/0200, is the one kept.
		DeviceProp prop = new DeviceProp("09d8,0001,0100,0c27,3bfa,0200");
		assertEquals("0c27", prop.getVendor_id());
		assertEquals("3bfa", prop.getProduct_id());
		assertEquals("0200", prop.getBcdDevice());
	}
}
