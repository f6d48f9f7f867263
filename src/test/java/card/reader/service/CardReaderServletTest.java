/*
 * Builds CardReaderServlet on a mocked BundleContext and drives it as the platform would: USB
 * devices are plugged in and fed HID reports through Harness, panel keys are pressed and the
 * client app delivers messages. Results are read from what is printed to System.out after a mark,
 * such as messages sent to app 34104064, wake-ups and front requests, and from the page doGet
 * writes. The static Settings are reset before each test, and after it the servlet is disposed and
 * every device unplugged.
 */
package card.reader.service;

import static card.reader.service.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import card.reader.prox.CardReaderService;
import card.reader.util.AuthenticationState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.usb.UsbEndpoint;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.panel.OperationPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The servlet as the Activator builds it: pages, commands, readers, panel key and client. */
class CardReaderServletTest {
	/**
	 * ComManager prints each message it sends as "[ComManager] message to <app>: <msg>", so this
	 * prefix singles out what the servlet tells client app 34104064.
	 */
	private static final String TO_CLIENT = "message to 34104064: ";
	private CardReaderServlet servlet;

	@BeforeEach
	void settings() {
		// Settings are static and tests change them, so each test starts from badge reading on,
		// SELF authentication and both debug flags off.
		Settings.USE_CARD_READER = true;
		Settings.AUTHENTICATION_STATE = AuthenticationState.SELF_AUTHENTICATION;
		Settings.DEBUG = Settings.DEBUG_CARD_READER = false;
		// Marked active before any servlet exists: ComManager calls activeProcess at once for a
		// listener added for an app that is already active, so the servlet sees its client running
		// from the start.
		ComManager.getInstance().setActive("34104064", true);
	}

	@AfterEach
	void dispose() throws Exception {
		// servlet stays null when a test fails before building it.
		if (servlet != null) servlet.dispose();
		unplugAll();
	}

	private String get(String path, Map<String, String> parameters) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getPathInfo()).thenReturn(path);
		// Absent parameters give null, as Map.get does.
		when(req.getParameter(anyString())).thenAnswer(a -> parameters.get(a.getArgument(0)));
		when(req.getParameterNames()).thenReturn(Collections.enumeration(parameters.keySet()));
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		// A PrintWriter made on a Writer adds no buffer, so body holds the whole page without a
		// flush.
		when(resp.getWriter()).thenReturn(new PrintWriter(body));
		servlet.doGet(req, resp);
		return body.toString();
	}

	@Test
	void swipeOnReaderFoundAtStartReachesClientAndPage() throws Exception {
		// Attached before the servlet is built, so the servlet has to find this reader at start
		// rather than through a hot-plug event.
		int n = attach("0c27", "3bfa", "0100");
		servlet = new CardReaderServlet(context());
		// Waits until the reader has submitted two transfers, so the reports below meet a reader
		// that is waiting for them.
		awaitReader(n);
		int mark = mark();
		// HID usages 0x04, 0x05, 0x06 are a, b, c and 0x28 is Enter, so the second report ends the
		// read "abc".
		report(n, "00 00 04 05 06 00 00 00", "00 00 28 00 00 00 00 00");
		// The read is handled on the reader's thread, hence await rather than an immediate check.
		await(mark, TO_CLIENT + "BADGE_SWIPE:abc");
		assertTrue(since(mark).contains("printer wakes"));
		assertTrue(since(mark).contains("app 34104064 is brought to the front"));
		// With no path, the page shows the last read on the line after "Current Read :".
		assertTrue(get(null, Map.of()).contains("Current Read :" + System.lineSeparator() + "abc"));
	}

	@Test
	void settingsPageListsTheSettings() throws Exception {
		// Badge reading is off, and the page must still list it as enableBadges false.
		Settings.USE_CARD_READER = false;
		Settings.SERVER = "print.example";
		Settings.PRINTER_ID = "12";
		servlet = new CardReaderServlet(context());
		String page = get("/settings", Map.of());
		assertTrue(page.contains("serverPath print.example"));
		assertTrue(page.contains("printerID 12"));
		assertTrue(page.contains("enableBadges false"));
	}

	@Test
	void urlParametersReachClientAndSwitchSettings() throws Exception {
		servlet = new CardReaderServlet(context());
		// One request carries five parameters, and each is expected to yield its own client
		// message or setting.
		int mark = mark();
		get(null, Map.of("color", "red", "cmd", "beep", "printSettings", "1", "debug", "true",
				"elatec_enable_first_badge_read", "true"));
		String out = since(mark);
		// printSettings=1 is expected to send the name twice, PRINT_SETTINGS:PRINT_SETTINGS, so
		// the value is not part of the message; debug=true sends DEBUG_SETTINGS:true.
		for (String message : new String[] { "COLOR:red", "COMMAND:beep", "PRINT_SETTINGS:PRINT_SETTINGS", "DEBUG_SETTINGS:true" })
			assertTrue(out.contains(TO_CLIENT + message), message);
		// debug=true sets both DEBUG and DEBUG_CARD_READER, and the elatec parameter sets its
		// flag.
		assertTrue(Settings.DEBUG && Settings.DEBUG_CARD_READER && Settings.ELATEC_ENABLE_FIRST_BADGE_READ);

		mark = mark();
		get(null, Map.of("colorSingle", "blue", "debug", "false", "elatec_enable_first_badge_read", "false"));
		assertTrue(since(mark).contains(TO_CLIENT + "COLORSINGLE:blue"));
		// debug=false clears both debug flags again, and the elatec parameter works the same way
		// in both directions.
		assertFalse(Settings.DEBUG || Settings.DEBUG_CARD_READER || Settings.ELATEC_ENABLE_FIRST_BADGE_READ);

		mark = mark();
		get(null, Map.of("colorHSB", "1,2,3", "debugCardReader", "true"));
		assertTrue(since(mark).contains(TO_CLIENT + "COLORHSB:1,2,3"));
		// debugCardReader sets only the reader flag and leaves DEBUG false.
		assertTrue(Settings.DEBUG_CARD_READER && !Settings.DEBUG);
	}

	@Test
	void hotPlugGivesAndTakesReadersAndTellsClient() throws Exception {
		// Built with no device attached, so the reader below can only come from hot-plugging.
		servlet = new CardReaderServlet(context());
		int mark = mark();
		int n = attach("09d8", "0001", "0100");
		// Checked right after attach without polling, so the list is expected to change during the
		// attach call itself.
		assertEquals(1, servlet.m_CardReaderList.size());
		assertTrue(since(mark).contains(TO_CLIENT + "HAS_CARD_READER:true"));
		mark = mark();
		detach(n);
		// detach removes the reader again, and the client is told there is none.
		assertEquals(0, servlet.m_CardReaderList.size());
		assertTrue(since(mark).contains(TO_CLIENT + "HAS_CARD_READER:false"));
	}

	@Test
	void loginKeyTellsClientAndWakesPrinter() {
		servlet = new CardReaderServlet(context());
		int mark = mark();
		// Key code 88 under SELF authentication: the client is told, the printer wakes and app
		// 34104064 is brought to the front.
		OperationPanel.getInstance().press(88);
		assertTrue(since(mark).contains(TO_CLIENT + "LOGIN_LOGOUT_PRESSED:LOGIN_LOGOUT_PRESSED"));
		assertTrue(since(mark).contains("printer wakes"));
		assertTrue(since(mark).contains("brought to the front"));

		// Under FULL authentication the same key still wakes the printer but brings no app to the
		// front.
		Settings.AUTHENTICATION_STATE = AuthenticationState.FULL_AUTHENTICATION;
		mark = mark();
		OperationPanel.getInstance().press(88);
		assertTrue(since(mark).contains("printer wakes"));
		assertFalse(since(mark).contains("brought to the front"));

		mark = mark();
		// Key code 87 is expected to send nothing to the client.
		OperationPanel.getInstance().press(87);
		assertFalse(since(mark).contains(TO_CLIENT));
	}

	@Test
	void clientIsAnsweredOnlyWhileItRuns() {
		servlet = new CardReaderServlet(context());
		int mark = mark();
		// With no device attached the answer is false.
		ComManager.getInstance().deliver("HAS_CARD_READER");
		assertTrue(since(mark).contains(TO_CLIENT + "HAS_CARD_READER:false"));

		// Once the client stops, neither a query nor key 88 sends it anything; settings() marks it
		// active again for the next test.
		ComManager.getInstance().setActive("34104064", false);
		mark = mark();
		ComManager.getInstance().deliver("HAS_CARD_READER");
		OperationPanel.getInstance().press(88);
		assertFalse(since(mark).contains(TO_CLIENT));
	}

	@Test
	void failingTransferDropsTheReader() throws Exception {
		int n = attach("0c27", "3bfa", "0100");
		servlet = new CardReaderServlet(context());
		awaitReader(n);
		// Index 0 is the only reader, the one attached above. Closing the pipe of the first
		// endpoint of interface 0 makes the reader's transfer fail.
		CardReaderService reader = (CardReaderService) servlet.m_CardReaderList.get(0);
		((UsbEndpoint) reader.getDevice().getActiveUsbConfiguration().getUsbInterface((byte) 0)
				.getUsbEndpoints().get(0)).getUsbPipe().close();
		// The servlet is expected to drop the reader on its own thread, so this polls for up to
		// five seconds.
		poll(() -> servlet.m_CardReaderList.isEmpty(), "the reader to be dropped");
		int mark = mark();
		// After the drop the client is told that no reader is left.
		ComManager.getInstance().deliver("HAS_CARD_READER");
		assertTrue(since(mark).contains(TO_CLIENT + "HAS_CARD_READER:false"));
	}
}
