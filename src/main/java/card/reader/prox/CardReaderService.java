package card.reader.prox;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

/**
 * <b>Operates as a wrapper class for a card reader device, and the
 * associated connectivity.</b>
 * <p>Is designed on the observer pattern to notify listeners of a read.
 *
 */

public interface CardReaderService {

    public void addListener(CardListener _l);

    public void removeListener(CardListener _l);

    /**
     * Binds the reader to a USB device. The thread group is passed so the reader's threads can be
     * grouped with the caller's.
     */
    public void setDevice(UsbDevice device, ThreadGroup tg) throws UsbException; //usb setter

    public UsbDevice getDevice();

    /**
     * Starts the card reader
     */
    public void startReader();

    /**
     * Stops the card reader
     */
    public void stopReader();

    /**
     * Retrieves the current status of the card reader
     * @return true if the reader is reading, false otherwise
     */
    public boolean isReading();

    /**
     * This is neccessary. <b> Must call to relinquish the
     * Interface </b>
     * @throws UsbException
     */
    public void releaseUsbInterface() throws UsbException;

}
