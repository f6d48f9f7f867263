/*
 * Servlet base that finds USB devices at construction, wraps each in a CardReaderService from
 * CardReaderManager, attaches one shared CardListener and keeps the readers in m_CardReaderList.
 * Hot-plug attach and detach events add or remove readers and then tell the client app whether any
 * reader remains. A swipe first goes to the subclass's processRead and is then sent to the client
 * as a "key:value" message through ComManager, waking the device and raising the app first. The
 * login key is forwarded the same way. dispose undoes all of this and must be called to stop the
 * readers and drop the registrations.
 */
package card.reader.service;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderManager;
import card.reader.prox.CardReaderService;
import card.reader.usb.UsbDeviceManager;
import card.reader.util.AuthenticationState;
import card.reader.util.SListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;
import jp.co.ricoh.dsdk.panel.OperationPanel;
import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;
import jp.co.ricoh.dsdk.system.SysEventManager;
import jp.co.ricoh.dsdk.util.EnergyControl;

import org.osgi.framework.BundleContext;

public abstract class CardReaderBase extends HttpServlet {
  protected UsbServicesListener m_Usl = null;
  /**
   * Holds only CardReaderService objects. It is created in initCardReaderStuff, which every list
   * method relies on having run.
   */
  protected List m_CardReaderList = null;
  /**
   * One instance is shared by every reader, so removeListener can detach it by reference.
   */
  protected CardListener m_CardReaderListener;

  protected UsbDeviceManager m_DeviceManager = null;
  protected ThreadGroup m_ThreadGroup;
  protected BundleContext m_BundleContext;
  protected SListener m_sListener = null;
  protected MListener m_mListener = null;
  protected KeyAdapter m_KeyListener = null;
  protected OperationPanel m_DevicePanel = null;

  /**
   * Registers with ComManager under the client app's id, Settings.PRINTER_APP, before the readers
   * start, so swipes found at startup can already be sent.
   */
  public CardReaderBase(BundleContext bc) {
    println("Constructor");
    m_BundleContext = bc;
    // Passed to each reader through setDevice.
    m_ThreadGroup = new ThreadGroup("CardReaderGroup");
    //add s and m listeners
    println("Add s and m listeners");
    m_sListener = new SListener();
    m_mListener = new MListener();
    m_DevicePanel = OperationPanel.getInstance();

    // When there is no ComManager nothing is registered, and sendMessageToClient later sends
    // nothing.
    if ( ComManager.getInstance() != null) {
      ComManager m = ComManager.getInstance();
      m.registry(m_BundleContext);
      m.addListener(m_BundleContext, m_mListener);
      m.addRegStatueListener(Settings.PRINTER_APP, m_sListener);
    }

    initCardReaderStuff(); // start up Card Reader
    initLoginLogoutButton();
  }

  protected void initLoginLogoutButton() {
    println("InitLoginLogoutButton");
    m_KeyListener = new KeyAdapter() {

      public void keyPressed(KeyEvent ke) {
        println("Key pressed" + ke.getKeyCode());
        switch (ke.getKeyCode()) {
          // Only the press is forwarded, with wake set; the release on the same key is ignored.
          case 88: // login/logout key
            println(
                "LOGIN key pressed send message to client");
            sendMessageToClient(Settings.LOGIN_LOGOUT_PRESSED,
                                Settings.LOGIN_LOGOUT_PRESSED, true);
            break;

          default:
            break;
        }
      }

      public void keyReleased(KeyEvent ke) {
        switch (ke.getKeyCode()) {
          case 88: // login/logout key
            println("LOGIN key released do nothing");
            break;

          default:
            break;
        }
      }

    };
    OperationPanel.getInstance().addKeyListener(m_KeyListener);
  };

  /**
   * Called from the reader listener with the decoded badge, before the swipe is sent to the
   * client.
   */
  protected abstract void processRead(String badge);

  protected void initCardReaderStuff() { //List of Card Readers
    println("InitCardReaderStuff2");
    // Created even when card readers are disabled, so size checks and closeCardReaderList see an
    // empty list instead of null.
    m_CardReaderList = new ArrayList();
    if (Settings.USE_CARD_READER) {
      // Must run before the device manager is used, because m_Usl and m_CardReaderListener are
      // registered below and would otherwise be null.
      createListeners();

      try {
        println("Create USB Device Manager");
        m_DeviceManager = new UsbDeviceManager();
      }
      catch (UsbException e) {
        // Returning here leaves m_DeviceManager null, which disposeCardReaderStuff checks for.
        e.printStackTrace();
        // without USB services there is no reader to find; the servlet still starts
        return;
      }

      m_DeviceManager.addUsbServicesListener(m_Usl);

      List list = m_DeviceManager.getDevices();
      println(
          "*********************************************************************************************");
      println("List size " + list.size());
      println(
          "*********************************************************************************************");

      for (int i = 0; i < list.size(); i++) {
        println("USB Device");
        UsbDevice device = (UsbDevice) list.get(i);

        println("Active Configuration Number = " +
                            device.getActiveUsbConfigurationNumber());
        println("Active Configuration = " +
                            device.getActiveUsbConfiguration());
        println("Is Configured = " +
                            device.isConfigured());
        println("Device description = " +
                            device.getUsbDeviceDescriptor());

        // Every enumerated device goes through addReader. Unknown ids fall back to the general
        // reader, so each device whose reader builds without a UsbException ends up in the list.
        addReader(device);

      }

    }
  }

  // removes readers until the list is empty or no progress is made five times in a row
  protected void closeCardReaderList() {
    println("CloseCardReaderList");
    // Example: with three readers each pass removes one, the size falls 3, 2, 1, 0 and tries is
    // reset to 5 each time; five passes in a row without a change end the loop with readers still
    // listed.
    int tries = 5;
    int lastSize = m_CardReaderList.size();
    while (lastSize > 0 &&
           tries > 0) {
      if (m_CardReaderList.size() > 0) {
        removeReader(0);
      }
      if (lastSize == m_CardReaderList.size()) {
        println("didnt remove one " + lastSize);
        --tries;
      }
      else {
        tries = 5;
      }
      lastSize = m_CardReaderList.size();
    }
  }

  protected void removeReader(UsbDevice device) { //remove from list
    println("Remove usb device from the list of " + m_CardReaderList.size());

    for (int i = 0; i < m_CardReaderList.size(); i++) {
      CardReaderService crs = (CardReaderService) m_CardReaderList.get(i);
      // Matches by object identity, so the device must be the same instance the reader got in
      // setDevice; only the first match is removed.
      if ( (device == crs.getDevice())) {
        println("found the device removing it from " + i);
        removeReader(i);
        break;
      }
    }
  }

  protected void removeReader(int index) {
    if (index >= 0 &&
        index < m_CardReaderList.size()) {
      CardReaderService reader = (CardReaderService) m_CardReaderList.get(index);
      // The reader is stopped and loses the shared listener before it leaves the list, so it sends
      // no more swipes after removal.
      reader.stopReader();
      reader.removeListener(m_CardReaderListener);

      m_CardReaderList.remove(index);
    }
    else {
      System.err.println(
          "Cannot remove card reader with index of " + index);
    }
  }

  protected void addReader(UsbDevice device) {
    try {
    	  println("add and start Reader****************");
          CardReaderService reader = CardReaderManager.
        	          getCardReaderService(device, m_ThreadGroup);
          // The listener is attached before startReader so that no early swipe is missed. The
          // reader joins the list only after it has started; on a UsbException the device is left
          // unlisted.
          reader.addListener(m_CardReaderListener);
          println("STarting reader ************************");
          reader.startReader();
          m_CardReaderList.add(reader);
    }
    catch (UsbException e) {
      println("UsbException " + e.getMessage());
      e.printStackTrace();
    }
  }

  protected void createListeners() {
    println("In create Listeners");
    m_Usl = new UsbServicesListener() {
      public void usbDeviceAttached(UsbServicesEvent use) {
        println("usbDeviceAttached");
        println(
            "*********************************************************************************************");
        println("Card Reader list has " +
                            m_CardReaderList.size());
        println(
            "*********************************************************************************************");

        addReader(use.getUsbDevice());
        // Tells the client after each attach whether any reader is present, without waking the
        // device.
        updateCardReader();

      }

      public void usbDeviceDetached(UsbServicesEvent use) {
        println("usbDeviceDetached");
        removeReader(use.getUsbDevice());
        updateCardReader();

      }
    };

    ///////////////////////
    //Card Reader Listener
    ///////////////////////
    m_CardReaderListener = new CardListener() {

      public void readByte(byte[] data) {
        // Decodes the bytes with the platform default charset.
        String badge = new String(data);
        processRead(badge);
        // notify the client of the swipe
        println("Listening" + m_sListener.isListening());
        sendMessageToClient(Settings.BADGE_SWIPE, badge, true);
        println("reading data " + badge);

      }



      public String parentName() {
        return "RicohXlet";
      }

      public void disconnect(CardReaderService reader) {
        println("removing reader");
        // Uses the same removal path as a detach event, keyed on the reader's own device.
        removeReader(reader.getDevice());
      }
    };

    println("Out createListener");
  }

  private void updateCardReader() {
    println("Send back card reader");
    String retVal = "false";
    // Example: two readers send "true" and an empty list sends "false".
    if (m_CardReaderList.size() > 0) {
      retVal = "true";
    }
    sendMessageToClient(Settings.HAS_CARD_READER, retVal, false);
  }

  protected void sendMessageToClient(String key, String value, boolean wake) {
    println("Sending Message to client");
    // The wake and the raising of the app happen even when the message is not sent because the
    // client is not listening.
    if (wake) {
      wakeMe();
    }
    println("Client Listening " + m_sListener.isListening());
    if ( ComManager.getInstance() != null) {
      if (m_sListener.isListening()) {
        // For example, a badge swipe is sent as the BADGE_SWIPE key, a colon and the badge text.
        // Messages are dropped, not queued, while the client is not listening.
        String msg = key + ":" + value;
        ComManager.getInstance().sendMessage(Settings.PRINTER_APP, msg);
      }
    }
  }

  private void wakeMe() {

    println("Wake the device");
    EnergyControl ec = EnergyControl.getInstance();
    println("get lock");
    // The energy lock is taken and released at once; the app is raised only if a lock was
    // obtained.
    Object lock = ec.lock();
    println("Client Listening " + m_sListener.isListening());

    if (lock != null) {
      println("unlock ...");
      ec.unlock(lock);
      println("unlocked");
      // The app is raised only with self or external authentication and card readers enabled.
      if ( ( (Settings.AUTHENTICATION_STATE == AuthenticationState.SELF_AUTHENTICATION) ||
            (Settings.AUTHENTICATION_STATE == AuthenticationState.EXTERNAL_AUTHENTICATION)) &&
          Settings.USE_CARD_READER) {
        DisplayApp();
      }
    }
    else {
      println("lock == null");
    }
  }

  // retries bringing the xlet to the front up to seven times
  private void DisplayApp() {
    // Example: success on the first call sets tries to -1 and leaves the loop. Each failure waits
    // one second, so seven failures block for about seven seconds.
    int tries = 7;
    while (tries > 0) {
      --tries;
      println(
          "attempting to set focus to the XLET from the XLET tries to go : " + tries);
      SysEventManager sem = SysEventManager.getInstance();
      try {
        sem.requestVisibleXlet(Settings.PRINTER_APP);
        tries = -1; // stop retrying
      }
      catch (Exception e) {
        e.printStackTrace();
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }
    }

  }

  protected void dispose() { //remove listeners
    println("Dispose");
    // Readers are stopped first, then the client registrations, the key listener and the USB
    // services listener are removed, and destroy runs last.
    closeCardReaderList();
    if ( ComManager.getInstance() != null) {
      println("Removing application listeners");
      ComManager m = ComManager.getInstance();
      m.removeListener(m_BundleContext, m_mListener);
      m.removeRegStatueListener(Settings.PRINTER_APP, m_sListener);
      m.unregistry(m_BundleContext);
    }

    if (m_DevicePanel != null) {
      println("removing key listener");
      m_DevicePanel.removeKeyListener(m_KeyListener);
    }
    disposeCardReaderStuff();
    destroy();
  }

  protected void disposeCardReaderStuff() {
    // m_DeviceManager is null if the UsbDeviceManager could not be created.
    if (Settings.USE_CARD_READER && m_DeviceManager != null) {
      m_DeviceManager.removeServicesListener(m_Usl);
    }
  }

  protected void println(Object msg) {
    if (msg != null) {
      println(msg.toString());
    }
    else {
      // A null message prints as "NULL" instead of throwing.
      println("NULL");
    }
  }

  protected void println(String msg) {
    // All logging in this class passes through here and is silent unless DEBUG_CARD_READER is set.
    if (Settings.DEBUG_CARD_READER) {
      System.out.println("          [CardReaderBase]**" + msg + "**");
    }
  }

  /**
   * Handles requests from the client: only a String equal to HAS_CARD_READER is answered;
   * Properties are only logged, and other types are ignored.
   */
  private class MListener implements MessageListener {
    public void processor(Object message) {
      println("Message from client");

      if (message instanceof String) {
        String request = (String) message;
        println("Request from client " + request);

        if (Settings.HAS_CARD_READER.equals(request)) {
          updateCardReader();
        }
        else {
          println("I Cannot handle " + message);
        }
      }
      else if (message instanceof Properties) {
        println(
            "TODO:Notify everyone of the login properties!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      }
    }
  }
}
