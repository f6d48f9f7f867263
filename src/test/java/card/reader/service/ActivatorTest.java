/*
 * Starts and stops the bundle Activator against a mocked OSGi BundleContext whose bundle jar sits
 * in a JUnit temp folder beside an app.config, so each test picks its settings by the text it
 * writes there. http() adds an HttpService to that context, and the test that leaves it out checks
 * the failure path. What the platform classes print is read back through Harness.mark and since.
 */
package card.reader.service;

import static card.reader.service.Harness.mark;
import static card.reader.service.Harness.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ricoh.auth.provider.AAAProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

class ActivatorTest {
	@TempDir
	Path dir;

	/** A bundle context whose bundle jar lies in dir beside an app.config holding config */
	private BundleContext context(String config) throws Exception {
		Files.writeString(dir.resolve("app.config"), config);
		BundleContext bc = mock(BundleContext.class);
		Bundle bundle = mock(Bundle.class);
		when(bc.getBundle()).thenReturn(bundle);
		// The location is a file: URL to a jar that need not exist; the first test expects
		// getHomeDirectory to give its folder, dir, and getProductId the symbolic name set below.
		when(bundle.getLocation()).thenReturn("file:" + dir.resolve("card-reader.jar"));
		when(bundle.getSymbolicName()).thenReturn("card.reader");
		return bc;
	}

	private HttpService http(BundleContext bc) {
		ServiceReference ref = mock(ServiceReference.class);
		HttpService http = mock(HttpService.class);
		// Looked up by the class name as a string; without these two stubbings the mock context
		// answers null for both, which startFailsWithoutHttpService relies on.
		doReturn(ref).when(bc).getServiceReference("org.osgi.service.http.HttpService");
		doReturn(http).when(bc).getService(ref);
		return http;
	}

	@Test
	void startRegistersServletAndStopUnregistersIt() throws Exception {
		BundleContext bc = context("enable_badge=false\nauth_type=SELF\nprinter_id=42\n");
		HttpService http = http(bc);
		Activator activator = new Activator();
		activator.start(bc);
		// Alias /cardreader with null init parameters and a null HttpContext.
		verify(http).registerServlet(eq("/cardreader"), any(CardReaderServlet.class), isNull(), isNull());
		// Settings fields are static, so values taken from app.config stay visible to later tests
		// in the same JVM.
		assertEquals("42", Settings.PRINTER_ID);
		assertEquals(dir.toFile(), Activator.getHomeDirectory());
		assertEquals("card.reader", Activator.getProductId());
		activator.stop(bc);
		verify(http).unregister("/cardreader");
	}

	@Test
	void startFailsWithoutHttpService() throws Exception {
		BundleContext bc = context("enable_badge=false\nauth_type=SELF\n");
		// The mock's getServiceReference answers null here, and start is expected to throw.
		assertThrows(Exception.class, () -> new Activator().start(bc));
	}

	@Test
	void externalLoginOpensSessionWithUserAndLogoutClosesIt() throws Exception {
		BundleContext bc = context("enable_badge=false\nauth_type=EXTERNAL\n");
		http(bc);
		ServiceRegistration registration = mock(ServiceRegistration.class);
		// auth_type=EXTERNAL is expected to make start register an ExternalAuthAAAProvider under
		// the AAAProvider class name with null properties; the registration stubbed here is the
		// one stop must unregister.
		doReturn(registration).when(bc).registerService(eq(AAAProvider.class.getName()), any(ExternalAuthAAAProvider.class), isNull());
		Activator activator = new Activator();
		activator.start(bc);
		try {
			int mark = mark();
			Properties user = new Properties();
			user.setProperty("EXTERNAL_USERID", "jdoe");
			user.setProperty("HOME_DIR", "/home/jdoe");
			user.setProperty("EMAIL", "jdoe@example.com");
			// login, the user's Properties and logout reach the provider through
			// ComManager.deliver, in that order.
			ComManager.getInstance().deliver("login");
			ComManager.getInstance().deliver(user);
			ComManager.getInstance().deliver("logout");
			String out = since(mark);
			// indexOf gives -1 when either marker is missing and substring then throws, so the
			// test also fails when no session was opened or closed.
			String opened = out.substring(out.indexOf("session opened"), out.indexOf("session closed"));
			// Each delivered property must show up under the session's own key: EXTERNAL_USERID as
			// IDENTIFIER, HOME_DIR as HOME_FOLDER, EMAIL as EMAIL.
			for (String property : new String[] { "IDENTIFIER=jdoe", "HOME_FOLDER=/home/jdoe", "EMAIL=jdoe@example.com" })
				assertTrue(opened.contains(property), property);
		} finally {
			activator.stop(bc);
			// Resets the static state that start took from EXTERNAL, so later tests do not run
			// under it.
			Settings.AUTHENTICATION_STATE = 0;
		}
		// Checked after stop, which must unregister the provider.
		verify(registration).unregister();
	}
}
