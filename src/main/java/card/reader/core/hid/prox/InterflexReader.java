/*
 * Turns a card reader's key-code reports into a decimal card number and forwards it, as uppercase
 * hex text, to this class's listeners. The constructor registers one decoding listener with the
 * base reader through super.addListener. Each byte passes through KeyBoard.getData, and the
 * characters build up across reports until a byte whose hex form is 2b ends them. Callers add and
 * remove listeners through the overridden methods, which use a separate vector.
 */
package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

public class InterflexReader extends AbstractCardReader {
	private Vector listener = null;
	private StringBuffer str_data = null;
	private KeyBoard keyboard = null;
	
	public InterflexReader() throws UsbException
	{
		System.out.println("Constructor InterflexReader");
		listener 	= new Vector();
		str_data 	= new StringBuffer();
		keyboard = new KeyBoard();
			
			super.addListener(new CardListener(){
				public void readByte(byte[] data){
					boolean endflag = false;
					boolean badflag = false;
					// Shift state is local to one report, so a shift byte at the end of one report
					// does not affect the next.
					boolean shiftOption = false;
					for (int i=0;i<data.length;i++){


						if( UsbUtil.toHexString(data[i]).equals("2b") ){
							endflag = true;
						}
						
						if ( endflag ) break;
						if( !UsbUtil.toHexString(data[i]).equals("00") ){
							String keyValue = "";
							// A 02 byte adds nothing itself; it only sets shift for the next
							// nonzero byte, and shift is cleared after that byte.
							if (UsbUtil.toHexString(data[i]).equals("02")){
								shiftOption = true;		
							}else{
								if (shiftOption){
									keyValue = keyboard.getData(UsbUtil.toHexString(data[i]),true);
								}else{
									keyValue = keyboard.getData(UsbUtil.toHexString(data[i]),false);
								}
								str_data.append( keyValue );
								shiftOption = false;
							}
						}
					}

					if ( !(badflag) && endflag ){
							synchronized(listener) { 
							// Every listener gets the same number; text that is not a decimal
							// long is dropped. Example: "255" is sent as "FF".
							byte[] b = null;
							try {
								// Example: the text "12" is sent as "C". An empty text throws
								// NumberFormatException and is dropped.
								Long num = new Long(str_data.toString());
								
								String hexnum = Long.toHexString( num.longValue());
								b = hexnum.toUpperCase().getBytes();
							} catch (NumberFormatException e) {
								System.out.println("System Error: not a card number " + str_data);
							}
							// Cleared even when parsing failed, so a bad number does not spill
							// into the next card.
							str_data = new StringBuffer();
							for (int i=0;i<listener.size();i++){
								if(b != null && listener.get(i) instanceof CardListener){
				
									CardListener lis = (CardListener) listener.get(i);
									lis.readByte( b );
									try
									{

										// A one-second pause per listener, taken on the reader
										// thread while holding the lock.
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

	/**
	 * Removes only the first entry that is the very same object; equals is not used.
	 */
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
	

	
	public String name()
	{
		return "InterFLex card reader";
	}


	
}
