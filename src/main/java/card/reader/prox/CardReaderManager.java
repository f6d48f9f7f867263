/*
 * Chooses which CardReaderService implementation drives a newly seen USB device by comparing its
 * vendor id, product id and device release number, read as hex strings from the device descriptor,
 * against fixed values. The first branch that matches wins, and a device that matches none gets
 * the general reader. The chosen reader is bound to the device and thread group through setDevice
 * before it is returned, so callers get a reader that is ready to take listeners and start.
 */
package card.reader.prox;

import card.reader.core.hid.prox.ElatecRfidSystem;
import card.reader.core.hid.prox.GeneralCardReader;
import card.reader.core.hid.prox.InterflexReader;
import card.reader.core.hid.prox.ProximityCardReader;
import card.reader.core.hid.prox.TmsrMagStripeReader;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

public class CardReaderManager {
    public static final String ELATEC = "09d8";
    public static final String RFIDEAS = "0c27";

    /**
     * Private, so the class is used only through its static factory.
     */
    private CardReaderManager() {
    }
    public static CardReaderService getCardReaderService(UsbDevice device, ThreadGroup tg) throws UsbException {
        return getInstance(device, tg);
    }

    private static CardReaderService getInstance(UsbDevice device, ThreadGroup tg) throws UsbException 
    {
        println("get card reader service.");
        println("**************************** thread group " + tg);
        CardReaderService reader = null;
        String vendor_id =
            UsbUtil.toHexString(device.getUsbDeviceDescriptor().idVendor());
        String product_id =
            UsbUtil.toHexString(device.getUsbDeviceDescriptor().idProduct());
        String bcdDevice =
              UsbUtil.toHexString(device.getUsbDeviceDescriptor().bcdDevice());

        println("Connected device vendor=" + vendor_id + " product=" +
            product_id + " device=" + bcdDevice);

        // This is a suffix test, not an equality test: it is true whenever the vendor string
        // equals the constant or is a tail of it, while the later branches need exact,
        // case-insensitive matches.
        if (ELATEC.endsWith(vendor_id)) {
          reader = new ElatecRfidSystem();
        }
        else if (RFIDEAS.equalsIgnoreCase(vendor_id) &&
            "3bfa".equalsIgnoreCase(product_id)) {
          reader = new ProximityCardReader();
        }
        else if ("0ce8".equalsIgnoreCase(vendor_id) &&
            "003b".equalsIgnoreCase(product_id) &&
            "3469".equalsIgnoreCase(bcdDevice)) {
          reader = new InterflexReader();
        }
        else if ("1130".equalsIgnoreCase(vendor_id) &&
            "0001".equalsIgnoreCase(product_id) &&
            "0100".equalsIgnoreCase(bcdDevice)) {
          reader = new TmsrMagStripeReader();
        }

        else {
          reader = new GeneralCardReader();
        }

        // if not found card reader
        if (reader ==null || reader.equals(null)) {
          throw new UsbException("CardReader is not registered.");
        }
        else {
          println("got device use : " + reader.getClass().getName());
          // A UsbException from a reader constructor or from setDevice reaches the caller, and no
          // reader is returned.
          reader.setDevice(device, tg);
          return reader;
        }
    }

    private static void println(String msg) {
        System.out.println("++CardReaderManager++" + msg);
    }

}
