/*
 * Plays javax.usb UsbServices with a virtual root hub. Its devices come from attach, called for
 * the usb.devices property at construction or later from stubs.Console, and leave through detach,
 * and each change is reported to the registered listeners. Each device is a set of dynamic proxies
 * that share one synchronized handler, so the device, descriptors, interface and pipe all share
 * its open, claimed and active flags. Submitted transfers and reports meet first in first out, and
 * whichever arrives first waits in its list for the other.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

/**
 * Stand-in for the printer's USB card readers: the javax.usb.UsbServices named in
 * javax.usb.properties. A virtual root hub holds the devices that are plugged in from the console
 * (stubs.Console) or, before the bundle starts, from the system property usb.devices
 * ("vvvv:pppp:bbbb,..."). Each device has one interface with one interrupt IN endpoint at 0x81.
 * As on a real pipe, submitted transfers wait in order, and each report fills the oldest one.
 * The javax.usb objects are proxies that answer only the members the card reader code calls.
 */
public class VirtualUsbServices implements UsbServices {

	private final Vector listeners = new Vector();
	/** Device number to Device */
	private final TreeMap devices = new TreeMap();
	private int lastNumber = 0;
	private final UsbHub root = (UsbHub) proxy(UsbHub.class, new InvocationHandler() {
		public Object invoke(Object proxy, Method m, Object[] args) {
			String name = m.getName();
			if (name.equals("isUsbHub") || name.equals("isRootUsbHub")) return Boolean.TRUE;
			if (name.equals("getAttachedUsbDevices")) return attached();
			return common(proxy, m, args, "virtual root hub");
		}
	});

	public VirtualUsbServices() {
		String ids = System.getProperty("usb.devices");
		if (ids != null && ids.length() > 0) {
			String[] each = ids.split(",");
			for (int i = 0; i < each.length; i++) {
				String[] id = each[i].split(":");
				attach(id[0], id[1], id[2]);
			}
		}
		Console.start();
	}

	public UsbHub getRootUsbHub() {
		return root;
	}

	public void addUsbServicesListener(UsbServicesListener listener) {
		listeners.add(listener);
	}

	public void removeUsbServicesListener(UsbServicesListener listener) {
		listeners.remove(listener);
	}

	public String getApiVersion() {
		return "1.0.2";
	}

	public String getImpVersion() {
		return "1.0";
	}

	public String getImpDescription() {
		return "Virtual USB card readers";
	}

	/** Plugs in a device with the given hex ids; returns its number. */
	public int attach(String vendor, String product, String bcd) {
		Device device = new Device(hex(vendor), hex(product), hex(bcd));
		int number;
		synchronized (devices) {
			number = ++lastNumber;
			devices.put(new Integer(number), device);
		}
		UsbServicesEvent event = new UsbServicesEvent(this, device.usbDevice);
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			((UsbServicesListener) all[i]).usbDeviceAttached(event);
		}
		return number;
	}

	/** Unplugs device number n: its pipe goes inactive and the pending transfers end empty. */
	public void detach(int n) {
		Device device;
		synchronized (devices) {
			device = (Device) devices.remove(new Integer(n));
		}
		if (device == null) throw new IllegalArgumentException("no device " + n);
		device.unplug();
		UsbServicesEvent event = new UsbServicesEvent(this, device.usbDevice);
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			((UsbServicesListener) all[i]).usbDeviceDetached(event);
		}
	}

	/** Device number n sends one interrupt report. */
	public void report(int n, byte[] data) {
		device(n).report(data);
	}

	/** How many transfers have been submitted to device number n's pipe. */
	public int submitted(int n) {
		return device(n).submitted;
	}

	private Device device(int n) {
		synchronized (devices) {
			Device device = (Device) devices.get(new Integer(n));
			if (device == null) throw new IllegalArgumentException("no device " + n);
			return device;
		}
	}

	private List attached() {
		synchronized (devices) {
			List list = new ArrayList();
			Object[] all = devices.values().toArray();
			for (int i = 0; i < all.length; i++) {
				list.add(((Device) all[i]).usbDevice);
			}
			return list;
		}
	}

	private static short hex(String id) {
		return (short) Integer.parseInt(id, 16);
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(VirtualUsbServices.class.getClassLoader(), new Class[] { type }, handler);
	}

	/** toString, equals and hashCode of a proxy; any other member is not played. */
	private static Object common(Object proxy, Method m, Object[] args, String text) {
		String name = m.getName();
		if (name.equals("toString")) return text;
		if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
		if (name.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
		// Unlike a javax.usb implementation, which answers every member of these interfaces, any
		// member not matched by a handler throws UnsupportedOperationException here. For example,
		// syncSubmit, or asyncSubmit given a UsbIrp rather than a byte array, fails at once.
		throw new UnsupportedOperationException(m.getName() + " is not played by the USB stand-in");
	}

	/**
	 * One virtual device: one handler answers for the device, its descriptors, configuration,
	 * interface, endpoint and pipe.
	 */
	private static class Device implements InvocationHandler {
		private final short vendor, product, bcd;
		final UsbDevice usbDevice = (UsbDevice) proxy(UsbDevice.class, this);
		private final UsbDeviceDescriptor descriptor = (UsbDeviceDescriptor) proxy(UsbDeviceDescriptor.class, this);
		private final UsbConfiguration configuration = (UsbConfiguration) proxy(UsbConfiguration.class, this);
		private final UsbInterface usbInterface = (UsbInterface) proxy(UsbInterface.class, this);
		private final UsbEndpoint endpoint = (UsbEndpoint) proxy(UsbEndpoint.class, this);
		private final UsbEndpointDescriptor endpointDescriptor = (UsbEndpointDescriptor) proxy(UsbEndpointDescriptor.class, this);
		private final UsbPipe pipe = (UsbPipe) proxy(UsbPipe.class, this);

		private boolean active = true, open = false, claimed = false;
		private final List pending = new ArrayList();
		private final List reports = new ArrayList();
		volatile int submitted = 0;

		Device(short vendor, short product, short bcd) {
			this.vendor = vendor;
			this.product = product;
			this.bcd = bcd;
		}

		public synchronized Object invoke(Object proxy, Method m, Object[] args) {
			String name = m.getName();
			if (name.equals("getUsbDeviceDescriptor")) return descriptor;
			if (name.equals("idVendor")) return new Short(vendor);
			if (name.equals("idProduct")) return new Short(product);
			if (name.equals("bcdDevice")) return new Short(bcd);
			if (name.equals("isUsbHub")) return Boolean.FALSE;
			if (name.equals("isConfigured")) return Boolean.TRUE;
			if (name.equals("getActiveUsbConfiguration")) return configuration;
			if (name.equals("getActiveUsbConfigurationNumber")) return new Byte((byte) 1);
			if (name.equals("getUsbInterface")) return ((Byte) args[0]).byteValue() == 0 ? usbInterface : null;
			if (name.equals("isClaimed")) return Boolean.valueOf(claimed);
			if (name.equals("claim") || name.equals("release")) {
				claimed = name.equals("claim");
				return null;
			}
			if (name.equals("getUsbEndpoints")) return Arrays.asList(new Object[] { endpoint });
			if (name.equals("getType")) return new Byte((byte) 0x03); // interrupt
			if (name.equals("getDirection")) return new Byte((byte) 0x80); // in
			if (name.equals("getUsbEndpointDescriptor")) return endpointDescriptor;
			if (name.equals("bEndpointAddress")) return new Byte((byte) 0x81);
			if (name.equals("getUsbPipe")) return pipe;
			if (name.equals("isActive")) return Boolean.valueOf(active);
			if (name.equals("isOpen")) return Boolean.valueOf(open);
			if (name.equals("open") || name.equals("close")) {
				open = name.equals("open");
				end();
				return null;
			}
			if (name.equals("abortAllSubmissions")) {
				end();
				return null;
			}
			if (name.equals("asyncSubmit") && args[0] instanceof byte[]) return submit((byte[]) args[0]);
			return common(proxy, m, args, String.format("%s %04x:%04x:%04x",
					proxy.getClass().getInterfaces()[0].getSimpleName(), vendor & 0xffff, product & 0xffff, bcd & 0xffff));
		}

		private UsbIrp submit(byte[] data) {
			if (!active) throw new UsbNotActiveException("the device is unplugged");
			if (!open) throw new UsbNotOpenException("the pipe is not open");
			submitted++;
			UsbIrp irp = new DefaultUsbIrp(data);
			if (reports.isEmpty()) {
				pending.add(irp);
			} else {
				fill(irp, (byte[]) reports.remove(0));
			}
			return irp;
		}

		synchronized void report(byte[] data) {
			if (!pending.isEmpty()) {
				fill((UsbIrp) pending.remove(0), data);
			} else {
				reports.add(data);
			}
		}

		synchronized void unplug() {
			active = false;
			end();
		}

		/** The pending transfers end with no data. */
		private void end() {
			while (!pending.isEmpty()) ((UsbIrp) pending.remove(0)).complete();
		}

		private void fill(UsbIrp irp, byte[] data) {
			int length = Math.min(data.length, irp.getLength());
			System.arraycopy(data, 0, irp.getData(), irp.getOffset(), length);
			irp.setActualLength(length);
			irp.complete();
		}
	}
}
