package card.reader.service;

import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;

import org.osgi.framework.BundleContext;

import stubs.VirtualUsbServices;

/**
 * Test helpers: what the stand-ins print (messages to the client, wake-ups, sessions), the USB
 * stand-in's devices, and a bundle context.
 */
class Harness {
	/**
	 * Holds everything printed to System.out since this class loaded. A mark is a byte offset into
	 * it.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static final List<Integer> attached = new ArrayList<>();

	static {
		PrintStream console = System.out;
		// Output still goes to the console while being copied. Autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				// Readers' threads print while the test thread reads, so every use of out locks
				// it.
				synchronized (out) {
					out.write(b, off, len);
				}
			}
		}, true));
	}

	/** Where the output stands now */
	static int mark() {
		synchronized (out) {
			return out.size();
		}
	}

	/** The output printed since mark */
	static String since(int mark) {
		synchronized (out) {
			// mark counts bytes but substring counts chars. The two agree only while every printed
			// char is one byte.
			return out.toString().substring(mark);
		}
	}

	/** Waits up to five seconds for text to be printed after mark */
	static void await(int mark, String text) throws Exception {
		poll(() -> since(mark).contains(text), text);
	}

	/**
	 * Checks every 20 ms for up to five seconds. fail throws an AssertionError and ends the wait.
	 */
	static void poll(Callable<Boolean> done, String what) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static VirtualUsbServices usb() throws UsbException {
		// The cast holds only when javax.usb is set to give VirtualUsbServices.
		return (VirtualUsbServices) UsbHostManager.getUsbServices();
	}

	/** Plugs in a device with the given hex ids; unplugAll unplugs it again */
	static int attach(String vendor, String product, String bcd) throws UsbException {
		int n = usb().attach(vendor, product, bcd);
		// Recorded so that unplugAll removes whatever a test leaves plugged in.
		attached.add(n);
		return n;
	}

	static void detach(int n) throws UsbException {
		// Integer.valueOf makes this remove the value, not the element at index n.
		attached.remove(Integer.valueOf(n));
		usb().detach(n);
	}

	static void unplugAll() throws UsbException {
		while (!attached.isEmpty()) detach(attached.get(0));
	}

	/** Waits until the reader of device n has dropped its first transfer and waits for a report */
	static void awaitReader(int n) throws Exception {
		// Two or more submissions mean the first transfer was dropped and a second is waiting.
		poll(() -> usb().submitted(n) >= 2, "the reader of device " + n);
	}

	/** Device n sends each report, given as hex bytes */
	static void report(int n, String... reports) throws UsbException {
		for (String report : reports) {
			String[] hex = report.split(" ");
			byte[] data = new byte[hex.length];
			// Parsed as int and then narrowed, so "ff" (255) becomes the byte -1.
			for (int i = 0; i < hex.length; i++) data[i] = (byte) Integer.parseInt(hex[i], 16);
			usb().report(n, data);
		}
	}

	static BundleContext context() {
		// A bare mock: every service lookup on it gives null.
		return mock(BundleContext.class);
	}
}
