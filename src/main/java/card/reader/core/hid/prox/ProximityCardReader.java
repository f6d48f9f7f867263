/*
 * Receives raw byte reports from the parent reader through one inner CardListener and turns each
 * nonzero byte into a character via kbdTable_str. The characters collect in str_data, which can
 * span several reports. A byte 0x28 ends a card read: the collected string's bytes go to every
 * listener registered on this object, and the buffer is reset. Disconnect notices are forwarded to
 * those same listeners, and each access to the listener Vector holds its own lock.
 */
package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;
import card.reader.service.Settings;

import java.util.Vector;

import javax.usb.util.UsbUtil;

/**
 * Proximity Card 인식하고 인식한 바이트 데이터를 문자열로 변환하여
 * 읽어들이는 클래스.
 */
public class ProximityCardReader extends AbstractCardReader {
	private Vector listener = null;				// parent 에게서 전달받은 이벤트를 일반적인 listener 에게 전달할 때 쓰는 리스너
	private StringBuffer str_data = null;
	/**
	 * Indexed by byte value, so a byte of 5 appends "b"; its 40 entries cover values 0 to 39.
	 */
	private static final String [] kbdTable_str = {"","","","","a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","1","2","3","4","5","6","7","8","9","0"};
	private static final int tableLength = kbdTable_str.length;

	public ProximityCardReader() {
		listener = new Vector();
		str_data = new StringBuffer();
		
		// Registered on the parent, while this class's own addListener keeps outside listeners in
		// the separate Vector.
		super.addListener(new CardListener() {
			public void readByte(byte[] data) {
				boolean endflag = false;
				boolean badflag = false;
				
				for(int i=0; i<data.length; i++) {
					if(UsbUtil.toHexString(data[i]).equals("28")) endflag = true;
					// Checks positions 6, 14, 22 and so on, the last byte of each 8-byte group,
					// and a nonzero value there marks the report bad; for i below 6 the remainder
					// is negative and never zero.
					if((i-6) % 8 == 0 && !UsbUtil.toHexString(data[i]).equals("00")) {
						endflag = true;
						badflag = true;
						System.out.println("System Error");
					}
					
					if(endflag) break;
					else {
						if(!UsbUtil.toHexString(data[i]).equals("00")) {
							println("data "+data[i]);
							println("toHex "+UsbUtil.toHexString(data[i]));
							// Negative bytes and values of 40 or more append nothing, so the end
							// byte itself never reaches the string.
							if(data[i] < 0 || data[i] >= tableLength) str_data.append("");
							else str_data.append(kbdTable_str[data[i]]);
						}
					}
				}
				
				// A bad read delivers nothing to listeners and throws away the characters
				// collected so far, and a read without an end byte waits for more data.
				if(badflag) str_data = new StringBuffer();
				if(!badflag) {
					if(endflag) {
						synchronized (listener) {
							byte[] b = str_data.toString().getBytes();
							println("CardReaderBuffer " + str_data);
							printBytes(b);
							str_data = new StringBuffer();
							for(int i=0; i<listener.size(); i++) {
								if(listener.get(i) instanceof CardListener) {
									CardListener lis = (CardListener)listener.get(i);
									lis.readByte(b);
								}
							}
						}
					}
				}
			}
			
			private void printBytes(byte[] b) {
				if (Settings.DEBUG) {
					try {
						System.out.print("-- bytes -- ");
						for(int i=0; i<b.length; i++) {
							System.out.print(b[i]+" ");
						}
						System.out.print("\n");
					} catch(Exception e) {
						println("ERROR PrintBytes "+e.getMessage());
						e.printStackTrace();
					}
				}
			}

			public void disconnect(CardReaderService reader) {
				println("Disconnect Called");
				synchronized (listener) {
					for(int i=0; i<listener.size(); i++) {
						if(listener.get(i) instanceof CardListener) {
							println("Disconnect Removing listener at index " + i);
							CardListener lis = (CardListener)listener.get(i);
							lis.disconnect(reader);
						}
					}
				}
			}

			public String parentName() {
				return ProximityCardReader.this.name();
			}
			
		});
	}

	/**
	 * Overrides the parent's method, so outside callers receive only finished strings rather than
	 * raw reports.
	 */
	public void addListener(CardListener lis) {
		synchronized (listener) {
			listener.add(lis);
		}
	}

	public void removeListener(CardListener lis) {
		println("remove listener");
		synchronized (listener) {
			// Matches by identity and removes only the first match, so a listener added twice
			// stays registered once.
			for (int i=0; i<listener.size(); i++) {
				CardListener cl = (CardListener)listener.get(i);
				if (cl == lis) {
					println("removing listener at index " + i);
					listener.remove(i);
					break;
				}
			}	
		}
	}
	
	public String name() {
		return "ProximityCardReader";
	}

	private void println(String msg) {
		if (Settings.DEBUG) {
			System.out.println("    [" + name() + "] " + msg);
		}
	}
}
