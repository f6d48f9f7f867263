/*
 * Checks each reader that CardReaderManager.getCardReaderService picks from a device's vendor,
 * product and bcdDevice ids. Devices are attached through Harness, their HID reports are fed in,
 * and the text handed to a CardListener is compared with the expected read. Reads and disconnects
 * are queued because they arrive on the reader's thread, and each wait is capped at five seconds.
 * Devices stay attached until unplugAll runs after each test.
 */
package card.reader.service;

import static card.reader.service.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderManager;
import card.reader.prox.CardReaderService;
import card.reader.usb.UsbDeviceManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.usb.UsbDevice;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each reader that CardReaderManager picks, fed reports through the USB stand-in. */
class DecoderTest {
	/**
	 * Filled from the reader's thread; poll with a timeout gives null when nothing arrived, and
	 * the assertEquals then fails.
	 */
	private final BlockingQueue<String> reads = new LinkedBlockingQueue<>();
	private final BlockingQueue<CardReaderService> disconnects = new LinkedBlockingQueue<>();
	private final CardListener collect = new CardListener() {
		public void readByte(byte[] data) {
			reads.add(new String(data));
		}

		public void disconnect(CardReaderService r) {
			disconnects.add(r);
		}

		public String parentName() {
			return "test";
		}
	};
	/** The reader that reader() started last */
	private CardReaderService last;

	@BeforeEach
	void settings() {
		// A static flag, off by default here, so the Elatec reader drops its first read.
		Settings.ELATEC_ENABLE_FIRST_BADGE_READ = false;
	}

	@AfterEach
	void unplug() throws Exception {
		unplugAll();
	}

	/** Plugs in a device and starts the reader CardReaderManager picks for it */
	private int reader(String vendor, String product, String bcd) throws Exception {
		int n = attach(vendor, product, bcd);
		// Relies on the device just attached being listed last by UsbDeviceManager.
		List devices = new UsbDeviceManager().getDevices();
		last = CardReaderManager.getCardReaderService(
				(UsbDevice) devices.get(devices.size() - 1), new ThreadGroup("test"));
		last.addListener(collect);
		last.startReader();
		// Waits until the reader is listening before any report is sent.
		awaitReader(n);
		return n;
	}

	/** Sends the reports and gives the next decoded read */
	private String swipe(int n, String... reports) throws Exception {
		report(n, reports);
		return reads.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void elatecDropsTheFirstReadUnlessTheSettingKeepsIt() throws Exception {
		int n = reader("09d8", "0001", "0100");
		// 0x04 and 0x05 are A and B, 0x06 and 0x07 are C and D, 0x27 is 0 and 0x28 is Enter; the
		// Elatec reader gives upper case, drops the first read AB and delivers the second, CD0.
		assertEquals("CD0", swipe(n, "00 00 04 05 28 00 00 00", "00 00 06 07 27 00 00 00", "00 00 28 00 00 00 00 00"));

		// A new reader with the flag on keeps its very first read, AB.
		Settings.ELATEC_ENABLE_FIRST_BADGE_READ = true;
		assertEquals("AB", swipe(reader("09d8", "0001", "0100"), "00 00 04 05 28 00 00 00"));
	}

	@Test
	void proximityReader() throws Exception {
		assertEquals("abc", swipe(reader("0c27", "3bfa", "0100"), "00 00 04 05 06 00 00 00", "00 00 28 00 00 00 00 00"));
	}

	@Test
	void interflexDigitsBecomeUpperCaseHex() throws Exception {
		int n = reader("0ce8", "003b", "3469");
		// 0x1f, 0x22, 0x22 are the digits 2, 5, 5 and 0x2b is Tab, which ends the read, so 255
		// becomes FF; next, 0x1e 0x27 are 1 and 0, so 10 becomes A.
		assertEquals("FF", swipe(n, "1f 22 22 2b 00 00 00 00"));
		// a read with no number is dropped, and the reader goes on
		assertEquals("A", swipe(n, "2b 00 00 00 00 00 00 00", "1e 27 2b 00 00 00 00 00"));
	}

	@Test
	void magStripeWithShift() throws Exception {
		// The expected "Ab" shows that the 0x02 in byte 0 capitalizes only the first key of the
		// report.
		assertEquals("Ab", swipe(reader("1130", "0001", "0100"), "02 04 05 28 00 00 00 00"));
	}

	@Test
	void unknownDeviceSendsTheReportAsHex() throws Exception {
		// No decoder matches vendor 1234, so the raw report is sent as two hex digits per byte,
		// zero bytes included.
		assertEquals("0102030405060008", swipe(reader("1234", "5678", "0100"), "01 02 03 04 05 06 00 08"));
	}

	@Test
	void badReadWithNonZeroByteSixIsDropped() throws Exception {
		Settings.ELATEC_ENABLE_FIRST_BADGE_READ = true;
		// Sixteen bytes with 01 at index 6; each reader is expected to drop that read and deliver
		// the next, 0x07, which is d. The flag is on so the Elatec reader keeps that first good
		// read, and it gives upper case while the other readers give lower case.
		String bad = "00 00 04 00 00 00 01 00 00 00 28 00 00 00 00 00";
		assertEquals("D", swipe(reader("09d8", "0001", "0100"), bad, "00 00 07 28 00 00 00 00"));
		assertEquals("d", swipe(reader("0c27", "3bfa", "0100"), bad, "00 00 07 28 00 00 00 00"));
		assertEquals("d", swipe(reader("1130", "0001", "0100"), bad, "00 00 07 28 00 00 00 00"));
	}

	@Test
	void everyListenerGetsTheRead() throws Exception {
		// Each row holds vendor, product, bcdDevice, the expected read and the report; the
		// proximity report ends its read with 0x28 inside the same report, and the unknown
		// device's report is only two bytes long.
		String[][] cases = { { "1234", "5678", "0100", "0102", "01 02" },
				{ "0c27", "3bfa", "0100", "abc", "00 00 04 05 06 28 00 00" },
				{ "0ce8", "003b", "3469", "FF", "1f 22 22 2b 00 00 00 00" } };
		for (String[] c : cases) {
			int n = reader(c[0], c[1], c[2]);
			// The same listener is added a second time, so one read must arrive twice.
			last.addListener(collect);
			assertEquals(c[3], swipe(n, c[4]));
			assertEquals(c[3], reads.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void readerRestartsAfterStopAndAfterFailedTransfer() throws Exception {
		int n = reader("1234", "5678", "0100");
		// A stopped reader must start again on the same device and still read.
		last.stopReader();
		last.startReader();
		assertEquals("01", swipe(n, "01"));

		// Releasing the interface is expected to end the reader's transfers and report a
		// disconnect that names this reader.
		last.releaseUsbInterface();
		assertEquals(last, disconnects.poll(5, TimeUnit.SECONDS));
		// setDevice with the same device and a new thread group, followed by startReader, brings
		// the reader back.
		last.setDevice(last.getDevice(), new ThreadGroup("test"));
		last.startReader();
		assertEquals("02", swipe(n, "02"));
	}
}
