package card.reader.usb;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/**
 * Gives the USB devices attached to the host and hands services listeners on to javax.usb.
 */
public class UsbDeviceManager {
  /**
   * Set once in the constructor; every method below uses it as is.
   */
  private UsbServices m_Services = null;

  /**
   * Throws UsbException when javax.usb cannot give its services, so no manager is made without
   * them.
   */
  public UsbDeviceManager() throws UsbException {
    m_Services = UsbHostManager.getUsbServices();
  }

  /**
   * Every device under the root hub, found through the hubs; the hubs themselves are left out.
   * @return - a List of UsbDevice
   */
  public List getDevices() {
    List list = new ArrayList();
    try {
      // Only getRootUsbHub throws here; its failure is printed and an empty list is returned.
      addDevices(m_Services.getRootUsbHub(), list);
    }
    catch (UsbException e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Walks depth first in the order each hub lists its children. Only non-hub devices are added.
   */
  private void addDevices(UsbHub hub, List list) {
    List attached = hub.getAttachedUsbDevices();
    for (int i = 0; i < attached.size(); i++) {
      UsbDevice device = (UsbDevice) attached.get(i);
      // A hub lists only the devices directly under it, so devices behind a chained hub are found
      // only by recursing.
      if (device.isUsbHub()) {
        addDevices( (UsbHub) device, list);
      }
      else {
        list.add(device);
      }
    }
  }

  public void addUsbServicesListener(UsbServicesListener listener) {
    m_Services.addUsbServicesListener(listener);
  }

  public void removeServicesListener(UsbServicesListener listener) {
    m_Services.removeUsbServicesListener(listener);
  }
}
