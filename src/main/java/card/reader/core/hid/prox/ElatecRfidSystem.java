/*
 * Turns a card reader's key-code reports into card text and forwards that text to this class's own
 * listeners. The constructor registers one decoding listener with the base reader, so raw reports
 * from the reader thread arrive there. Text builds up across reports until a byte whose hex form
 * is 28 ends it, and is then sent as bytes. Callers add and remove listeners through the
 * overridden methods, which use a separate vector.
 */
package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;
import card.reader.service.Settings;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

public class ElatecRfidSystem extends AbstractCardReader 
{
	private Vector listener	= null;
	private StringBuffer str_data 	= null;	

	/**
	 * When false, the first complete card text is thrown away and the flag turns true; Settings
	 * decides the starting value.
	 */
	private boolean ignoredFirstCall = false;

	/**
	 * Indexed directly by the raw byte value; zero bytes are never looked up.
	 */
	private static final String[] kbdTable_str = {
	/*0x00*/ "",		"",		"",			"", 
			 "A",		"B",	"C",		"D",	
			 "E",		"F",	"G",		"H",	
			 "I",		"J",	"K",		"L",		
			 "M",		"N",	"O",		"P",		
			 "Q",		"R",	"S",		"T", 
			 "U", 		"V",	"W",		"X",		
			 "Y", 		"Z",	"1",		"2",	
			 "3",		"4",	"5",		"6",	
			 "7",		"8",	"9",		"0"
	};							
 
	public ElatecRfidSystem() throws UsbException
	{
		ignoredFirstCall = Settings.ELATEC_ENABLE_FIRST_BADGE_READ;
		println("IgnoredFirstCall set to " + ignoredFirstCall);

		listener 	= new Vector();
		str_data 	= new StringBuffer();

		// super.addListener is needed here: addListener is overridden in this class, so a plain
		// call would put the decoder on this class's vector, which the reader thread never reads.
		super.addListener(new CardListener(){
			public void readByte(byte[] data){
				boolean endflag = false;
				boolean badflag = false;
			
				for (int i=0;i<data.length;i++){

					// The end byte is tested before the zero-position check. An end byte landing
					// at position 6 or 14 is nonzero, so it also marks the report as bad.
					if( UsbUtil.toHexString(data[i]).equals("28") ){
						println("Found Return Code had length of "+data.length+
								" was on "+ i);
						endflag = true;
					}

					// Bytes 6, 14, 22 and on must be zero; anything else ends this report as bad
					// and throws away the partial text.
					if( (i-6)%8 == 0 ){
						if( !UsbUtil.toHexString(data[i]).equals("00") ){
							endflag = true;
							badflag = true;
							println("System Error");
						}
					}
					
					// Breaking before the append keeps the end byte and everything after it out of
					// the text.
					if ( endflag ) break;
					if( !UsbUtil.toHexString(data[i]).equals("00") ){
						str_data.append( kbdTable_str[data[i]] );
					}
				}

				if ( badflag ) str_data = new StringBuffer();
				if ( !(badflag) && endflag ){
					if (ignoredFirstCall){	
						println("Data from reader: " + str_data);
		
						byte[] b = str_data.toString().getBytes();
						// Cleared before delivery, so the next card starts from empty text.
						str_data = new StringBuffer();

						synchronized(listener) { 
						if (listener.size() > 1){
							println("[****ERROR****]sending to "+listener.size()+" listeners THERE SHOULD ONLY BE A SINGLE LISTENER BUT THERE MAY BE MORE IF SO i WILL NEED TO FIGURE OUT WHY THIS IS HAPPENING.");
						}

						for (int i=0;i<listener.size();i++){
							if(listener.get(i) instanceof CardListener){
								CardListener lis = (CardListener) listener.get(i);
								lis.readByte( b );
							}
						}
						} // end-sync
					} else {
						// The flag stays true from here on, so at most one card read per object is
						// skipped.
						ignoredFirstCall = true;
						println("Ignoring the first call since it is not reliable " + str_data);
						str_data = new StringBuffer();
					}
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
	
    public String name(){
		return "ElatecRfidSystem";
	}

	private void println(String msg){
		if (Settings.DEBUG){
			System.out.println("^^ElatecRfidSystem^^" + msg);
		}
	}
}
