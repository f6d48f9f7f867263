package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.panel.OperationPanel;

/**
 * Stand-in for the printer's hardware and its client app: reads standard input, one command a
 * line, and plays the USB card readers (VirtualUsbServices), the operation panel's keys and the
 * client app 34104064 (ComManager). It starts with the first stand-in the bundle uses.
 */
public class Console implements Runnable {

	private static final String CLIENT_APP = "34104064";
	private static final String USAGE = "usage: attach VVVV PPPP BBBB | detach N | report N HH HH ... | key CODE"
			+ " | client start|stop | client TEXT | user ID HOME EMAIL";

	private static Thread thread = null;

	public static synchronized void start() {
		if (thread == null) {
			thread = new Thread(new Console(), "stub console");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					command(line.trim());
				}
			}
		} catch (Exception e) {
			System.out.println("[Console] standard input failed: " + e);
		}
	}

	private static void command(String line) {
		String[] w = line.split("\\s+");
		try {
			if (w[0].equals("attach") && w.length == 4) {
				System.out.println("[Console] device " + usb().attach(w[1], w[2], w[3]) + " attached");
			} else if (w[0].equals("detach") && w.length == 2) {
				usb().detach(Integer.parseInt(w[1]));
				System.out.println("[Console] device " + w[1] + " detached");
			} else if (w[0].equals("report") && w.length > 2) {
				byte[] data = new byte[w.length - 2];
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) Integer.parseInt(w[i + 2], 16);
				}
				usb().report(Integer.parseInt(w[1]), data);
			} else if (w[0].equals("key") && w.length == 2) {
				OperationPanel.getInstance().press(Integer.parseInt(w[1]));
			} else if (w[0].equals("client") && w.length == 2 && (w[1].equals("start") || w[1].equals("stop"))) {
				ComManager.getInstance().setActive(CLIENT_APP, w[1].equals("start"));
			} else if (w[0].equals("client") && w.length > 1) {
				ComManager.getInstance().deliver(line.substring(w[0].length()).trim());
			} else if (w[0].equals("user") && w.length == 4) {
				Properties user = new Properties();
				user.setProperty("EXTERNAL_USERID", w[1]);
				user.setProperty("HOME_DIR", w[2]);
				user.setProperty("EMAIL", w[3]);
				ComManager.getInstance().deliver(user);
			} else {
				System.out.println(USAGE);
			}
		} catch (IllegalArgumentException e) {
			System.out.println(USAGE);
		} catch (UsbException e) {
			System.out.println("[Console] no USB services: " + e.getMessage());
		}
	}

	private static VirtualUsbServices usb() throws UsbException {
		return (VirtualUsbServices) UsbHostManager.getUsbServices();
	}
}
