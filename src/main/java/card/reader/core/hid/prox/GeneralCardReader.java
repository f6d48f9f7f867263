/*
 * Passes each raw report on as text: every byte is written as two hex digits, and the string is
 * sent at once to this class's listeners, with no end byte or decoding. The constructor registers
 * this converting listener with the base reader through super.addListener. This is needed because
 * addListener is overridden here to fill a separate vector.
 */
package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

public class GeneralCardReader extends AbstractCardReader {
	private Vector listener = null;
	private StringBuffer str_data = null;
	
	public GeneralCardReader()  throws UsbException
	{
			listener 	= new Vector();
			str_data 	= new StringBuffer();

			super.addListener(new CardListener(){
				public void readByte(byte[] data){
					
					for (int i=0;i<data.length;i++){
						// A 3-byte report becomes a 6-character string; zero bytes are kept.
						str_data.append( UsbUtil.toHexString(data[i]) );
					}
						
					synchronized(listener) { 
						// Every listener gets the same text; the buffer is cleared once.
						byte[] b = str_data.toString().getBytes();
						str_data = new StringBuffer();
						for (int i=0;i<listener.size();i++){
							if(listener.get(i) instanceof CardListener){
								CardListener lis = (CardListener) listener.get(i);
								println(lis.parentName()+" str_data is = "+new String(b));
								lis.readByte( b );
								try
								{

									// Waits one second after each listener while holding the lock,
									// on the reader thread, so the next transfer is not submitted
									// until delivery ends.
									Thread.sleep(1000);	
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
					} // end-sync
				}
				
				public void disconnect(CardReaderService reader){
					synchronized(listener) { 
						for (int i=0;i<listener.size();i++){
							if(listener.get(i) instanceof CardListener){
								CardListener lis = (CardListener) listener.get(i);
								lis.disconnect( reader );	
							}
						}
					} // end-sync
				}
				
				public String parentName(){
					return name();
				}
			});

	}
	
	public void addListener(CardListener lis){
		synchronized(listener) { 
			listener.add(lis);
		}// end-sync
	}

	public void removeListener(CardListener lis){
		synchronized(listener) { 

		for (int i=0;i<listener.size();i++){
			CardListener cl = (CardListener) listener.get(i);
			if (cl == lis){
				listener.remove(i);
				break;
			}	
		}
       	}// end-sync
	}
	/**
	 * Prints whether or not Settings.DEBUG is set.
	 */
	private void println(String msg){
		System.out.println("@GeneralCardReader@ "+ msg);
	}
	
	public String name()
	{
		return "General Card Reader";
	}
	
	
}
