package jp.co.ricoh.dsdk.util.usb;

import javax.usb.UsbInterface;

/**
 * Stand-in for the printer platform's USB helper: the virtual devices of stubs.VirtualUsbServices
 * need no reset, so it only prints that one was asked for.
 */
public class JavaxUsbUtil {

	public static void reset(UsbInterface usbInterface) {
		System.out.println("[JavaxUsbUtil] reset " + usbInterface);
	}
}
