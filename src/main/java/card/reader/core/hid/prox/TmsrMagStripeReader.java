package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

/**
 * Turns raw keyboard-style USB reports from the mag stripe reader into one text string per swipe
 * and passes it on to the listeners registered here.
 */
public class TmsrMagStripeReader extends AbstractCardReader {

	/**
	 * List of listener
	 */
	private Vector listener = null;

	/**
	 * A String Buffer to keep the read data
	 */
	private StringBuffer str_data = null;
	/**
	 * USB keyboard library
	 */
	private KeyBoard keyboard = null;

	/**
	 * Constructor method
	 */
	public TmsrMagStripeReader() throws UsbException {
		System.out.println("Constructor TmsrMagStripeReader");
		listener = new Vector();
		str_data = new StringBuffer();
		keyboard = new KeyBoard();

		//setup list Listener
		super.addListener(new CardListener(){

			public void readByte(byte[] data) {

				boolean endflag  = false;
				boolean badflag  = false;
				boolean shiftOption   = false;
				String  key_value_shift = null;
				// Byte 0x28 ends the swipe. Every eighth byte from index 6 on (6, 14, 22, ...)
				// must be zero or the whole read, with what earlier reports of this swipe added, is
				// thrown away. Zero bytes are skipped, and 0x02
				// applies shift to the next nonzero byte only.
				for(int i=0; i<data.length; i++) {
					if (UsbUtil.toHexString(data[i]).equals("28")) {
						endflag = true;
					}
					if((i-6) % 8 == 0 ){
						if(!UsbUtil.toHexString(data[i]).equals("00")){
							endflag = true;
							badflag = true;
							System.out.println("System Error");
						}
					}
					if (endflag) {
						break;
					}
					// else read the all of data not null
					if(!UsbUtil.toHexString(data[i]).equals("00")){
						// if data has shift option enable
						if (UsbUtil.toHexString(data[i]).equals("02")) {
							shiftOption = true;
						}
						else { // other data
							if (shiftOption) {
								key_value_shift = keyboard.getData(UsbUtil.toHexString(data[i]),true);
							}
							else {
								key_value_shift = keyboard.getData(UsbUtil.toHexString(data[i]),false);
							}
							// str_data keeps growing across calls until a report carries the end
							// byte, so one swipe may span several reports.
							str_data.append(key_value_shift);
							shiftOption = false; // remove trace shift option
						}
					}
				}

				if(badflag) str_data = new StringBuffer();
				// if read sucess
				if(!badflag && endflag) {
					synchronized (listener) {
						CardListener lis = null;
						byte[] b = str_data.toString().getBytes();
						//reset
						str_data = new StringBuffer();
						for (int i = 0; i < listener.size(); i++) {
							if (listener.get(i) instanceof CardListener) {
								lis = (CardListener) listener.get(i);
								lis.readByte(b);

								try {
									// The sleep runs while the listener lock is held, so each
									// extra listener adds a second before add, remove or
									// disconnect can go ahead.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}
					}
				}

			}

			public void disconnect(CardReaderService reader) {
				synchronized (listener) {
					CardListener lis = null;
					for (int i = 0; i < listener.size(); i++) {
						if (listener.get(i) instanceof CardListener) {
							lis = (CardListener) listener.get(i);
							lis.disconnect(reader);
						}
					}
				}
			}

			public String parentName(){
				return name();
			}
		});
	}
	/**
	 * Add CardListener
	 */
	public void addListener(CardListener lis){
		synchronized (listener) {
			listener.add(lis);
		}
	}
	/**
	 * Remove CardListener
	 */
	public void removeListener(CardListener lis){
		synchronized (listener) {
			CardListener cl;
			for (int i = 0; i < listener.size(); i++) {
				// Every entry is cast without a check, so a non-CardListener in the vector would
				// throw here. Entries are matched by identity, and only the first match is
				// removed.
				cl = (CardListener) listener.get(i);
				if (cl == lis) {
					listener.remove(i);
					break;
				}
			}
		}
	}
	/**
	 * Name
	 */
	public String name(){
		return "TmsrMagStripeReader";
	}
}
