/*
 * Reads reports from a USB card reader's interrupt IN endpoint on a background thread and hands
 * each report that holds a nonzero byte to the registered CardListener objects. setDevice must
 * come first: it stores the device and thread group, claims interface 0 and opens the pipe of the
 * chosen endpoint, and the thread made by startReader submits transfers to that pipe. The volatile
 * keep_reading flag is shared by the caller and the reader thread and is what starts and stops the
 * loop. On any error the thread releases the interface and calls disconnect on every listener.
 * Subclasses supply name() and register their own listeners, which decode the raw reports.
 */
package card.reader.core.hid.prox;

import card.reader.prox.CardListener;
import card.reader.prox.CardReaderService;
import card.reader.service.Settings;

import java.util.List;
import java.util.Vector;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbPipe;
import javax.usb.util.UsbUtil;

import jp.co.ricoh.dsdk.util.usb.JavaxUsbUtil;

abstract class AbstractCardReader implements CardReaderService
{
    /**
     * Always this object; the anonymous thread classes pass it to disconnect so a listener can
     * tell which reader went away.
     */
    private CardReaderService m_that; 

    private UsbDevice m_Device = null;
    private UsbPipe m_Pipe = null;
    private UsbInterface m_Interf = null;
    /**
     * Listeners that receive raw reports; adding and delivering both lock on this vector itself.
     */
    private Vector lis = null;
    
    /**
     * Written by stopReader on the caller's thread and read by the reader thread, hence volatile.
     * It is set true only inside the thread's run, so isReading turns true only once the thread is
     * actually running.
     */
    private volatile boolean keep_reading = false;
    /**
     * True until the async thread's first submission has been aborted and skipped. It is never set
     * back, so only the first pass in this object's life is discarded, not the first pass after
     * each restart.
     */
    private volatile boolean initialization = true;
    
    /**
     * Size of the buffer offered to each transfer; the copy handed on afterwards is cut to the
     * length actually received.
     */
    private int buffer_size = 1024;	
    /**
     * Endpoint address that init tries first, before falling back to any interrupt IN endpoint.
     */
    private final byte SCHOMAKER_ENDPOINT_ADDR = (byte)0x81;


    /**
     * Name of the card reader
     * 
     * @return
     */
    abstract String name();


    /**
     * Only sets up the listener list; no USB work happens until setDevice.
     */
    public AbstractCardReader()
    {
        lis = new Vector();
        m_that = this;
    }


    /**
     * Group the reader threads are created in; when it is null, Thread places the new thread in
     * the creating thread's group.
     */
    private ThreadGroup m_ThreadGroup;

    /**
     * set USB device
     */
    public void setDevice(UsbDevice device, ThreadGroup tg) throws UsbException
    {
        println("Setting device thread group" + tg );
        m_Device = device;
        m_ThreadGroup = tg;	
        // init claims the interface and opens the pipe. A UsbException it throws goes to the
        // caller, with the device and group already stored.
        init();
    }


    /**
     * Initialize the Usb interface
     */
    protected void init() throws UsbException	
    {
        println("DEBUG AbstractCardReader: init() ");
        UsbConfiguration config = m_Device.getActiveUsbConfiguration();
        println("DEBUG AbstractCardReader: got USB configuration ");
        UsbEndpoint endptIn = null;
        UsbEndpoint ep = null;

        if( config != null )
        {
            // use the first interface of the active configuration
            m_Interf = config.getUsbInterface( (byte) 0 );
        }

        println("DEBUG AbstractCardReader: got USB interface ");

        // claim the interface unless it is already claimed; failures are logged and ignored
        try
        {
            if( m_Interf.isClaimed() == false )
            {
                m_Interf.claim();
                println("DEBUG AbstractCardReader: interface is claimed ");
            }
        }
        catch( UsbClaimException  e)
        {
            println( "UsbClaimException was catched, but the processing go on.");
        }
        catch( UsbNotActiveException  e)
        {
            println( "UsbNotActiveException was catched, but the processing go on.");
        }
        catch( UsbDisconnectedException  e)
        {
            println( "UsbDisconnectedException was catched, but the processing go on.");
        }

        List eps = m_Interf.getUsbEndpoints();
        boolean foundEp=false;

        println("DEBUG AbstractCardReader: got endpoints ");

        // First pass: only an interrupt IN endpoint at address 0x81 is accepted, and the loop
        // stops at the first match.
        for( int j=0; j<eps.size(); j++ )
        {
            ep = (UsbEndpoint) eps.get(j);
            int t = ep.getType();

            println("DEBUG AbstractCardReader endpointaddress: "+ep.getUsbEndpointDescriptor().bEndpointAddress());

            if ( t == UsbConst.ENDPOINT_TYPE_INTERRUPT && ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN && ep.getUsbEndpointDescriptor().bEndpointAddress()==SCHOMAKER_ENDPOINT_ADDR )
            {
                endptIn = ep;
                println("DEBUG AbstractCardReader endpoint is selected ");
                foundEp=true;
                break;
            }
        }

        if(foundEp==false)
        {
            println("DEBUG AbstractCardReader Have NOT found endpoint with address 0x81 try next best ");

            // Second pass, run only when the first found nothing: the first interrupt IN endpoint
            // in list order is taken, whatever its address.
            for( int j=0; j<eps.size(); j++ )
            {
                ep = (UsbEndpoint) eps.get(j);
                int t = ep.getType();

                println("DEBUG AbstractCardReader endpointaddress: "+ep.getUsbEndpointDescriptor().bEndpointAddress());

                if ( t == UsbConst.ENDPOINT_TYPE_INTERRUPT && ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN )
                {
                    endptIn = ep;
                    println("DEBUG AbstractCardReader endpoint is selected ");
                    foundEp=true;
                    break;
                }
            }
        }

        //debug code
        println("endpoint information = " + endptIn.getUsbEndpointDescriptor());

        // The pipe belongs to the chosen endpoint. It is opened only when closed, so running init
        // on an already open pipe leaves that pipe as it is.
        m_Pipe = endptIn.getUsbPipe();	
        println("DEBUG AbstractCardReader: got pipe ");

        if( m_Pipe.isOpen() == false )
        {
            m_Pipe.open();
            println("DEBUG AbstractCardReader: open pipe ");
        }
    }



    /**
     * Thread used to read in the data.
     * Sychcronous.
     */
    private Thread getSyncThread(){
        if (m_ThreadGroup!=null){
            println(" Thread group count "+m_ThreadGroup.activeCount() + " "+m_ThreadGroup.getName() );
        }else{
            println(" Null Thread Group");

        }

        return new Thread(m_ThreadGroup,  name()+"CardReader"){
            public void run(){
                keep_reading = true;							
                while (keep_reading){
                    try{
                        byte[] temp = new byte[buffer_size];
                        int i = m_Pipe.syncSubmit(temp);
                        byte[] buffer = new byte[i];
                        for (i=0;i<buffer.length;i++){
                            buffer[i] = temp[i];
                            if (temp[i] != 0) print( temp[i]+" ");
                        }

                        try{
                            print("\n");
                            println("Convert to hex then Binary");
                            for (i=0;i<buffer.length;i++){
                                int hex = Integer.parseInt(UsbUtil.toHexString(buffer[i]));
                                print(Integer.toBinaryString(hex));

                            }
                            println("");
                            println("Convert to Decimal then Binary");
                            for (i=0;i<buffer.length;i++){
                                int hex = buffer[i];
                                print(Integer.toBinaryString(hex));
                            }
                            println("");
                            for (i=0;i<buffer.length;i++){
                                if (UsbUtil.toHexString(buffer[i]).equals("00")){	
                                }else {										
                                    print(""+i+": 0x"+UsbUtil.toHexString(buffer[i]));
                                    println(" ");
                                }
                            }

                        }catch(Exception e){
                            println( "PROBLEMS "+ e.getMessage() );
                            e.printStackTrace();
                        }								

                       synchronized(lis) { 
                        for (int j=0;j<lis.size();j++){
                            CardListener local_lis = (CardListener)lis.get(j);
                            local_lis.readByte(buffer);
                        }   
                      } //end-sync						
                        Thread.sleep(50);		// read every 1/20 of a second 
                    }catch(Exception e){
                        println( "exception of send command "+ e.getMessage() );
                        e.printStackTrace();
                        try{
                            releaseUsbInterface();
                        }catch(UsbException ex){
                            ex.printStackTrace();	
                        }
                        keep_reading = false;
                        synchronized(lis) { 
                         for (int j=0;j<lis.size();j++){
                            CardListener local_lis = (CardListener)lis.get(j);
                            local_lis.disconnect(m_that);	
                         }
                       } //end-sync
                    }
                }
                println("Exiting Thread ");
            }
        };
    }


    /**
     * Creates a new thread that continuously reads from the USB pipe
     * and passes any non-empty data to the registered listeners.
     */
    private Thread getThread(){
        if (m_ThreadGroup!=null){
            println(" Thread group count"+m_ThreadGroup.activeCount());
        }else{
            println(" Null Thread Group ");
        }
        // Each pass submits one asynchronous transfer and waits for it in one-second steps so a
        // stop request is noticed. The report is forwarded only if it holds a nonzero byte. The
        // thread is named from name() and placed in m_ThreadGroup.
        return  new Thread(m_ThreadGroup,  name() +"CardReader"  ){
            public void run(){
                println("AB");
                keep_reading = true;
                while (keep_reading){
                    try{
                        boolean allEmpty = true;
                        byte[] temp  = new byte[buffer_size];
                        UsbIrp irp = m_Pipe.asyncSubmit(temp);	
                        while( irp.isComplete() == false )
                        {
                            // if you stop reading, the transfer is taken off the pipe so that no
                            // later report fills this abandoned buffer
                            if( !keep_reading || initialization ){
                                temp[0] = 1;	
                                temp[1] = 1;				
                                m_Pipe.abortAllSubmissions();
                                irp.complete();
                            }else{
                                // Waits at most one second before the loop tests the flags again;
                                // this bounds how long a stop request takes to abort the pending
                                // transfer.
                                irp.waitUntilComplete(1000);
                            }
                        }

                        // Only the received bytes are copied, so for an 8-byte report listeners
                        // get an 8-byte array, not the 1024-byte buffer.
                        byte[] buffer = new byte[ irp.getActualLength()];
                        for (int i=0;i<buffer.length;i++){
                            buffer[i] = temp[i];
                        }

                        // The first transfer in the object's life is aborted at once by the loop
                        // above, and its data is dropped here.
                        if (initialization){
                            initialization = false;
                            println(" In initialization ##############");
                            continue;
                        }else if( !keep_reading ){
                            println("STOP READING");
                            continue;
                        }else{
                            int i = 0;
                            // Leading zero bytes are skipped. At the first nonzero byte the whole
                            // buffer, zeros included, goes once to each listener. Example:
                            // {0,0,5,0} is delivered as all four bytes, and {0,0,0,0} is not
                            // delivered at all.
                            while (i<buffer.length){
                                if (buffer[i] == 0){
                                    i++;
                                }else{
                                    allEmpty = false;							
                                    synchronized(lis) { 	
                                        for (int j=0;j<lis.size();j++){
                                            CardListener local_lis = (CardListener)lis.get(j);
                                            local_lis.readByte(buffer);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // An inactive pipe stops the loop: the catch below releases the interface
                        // and tells the listeners.
                        if ( !m_Pipe.isActive() ){
                            println("Pipe is not active");
                            keep_reading = false;							
                            throw new UsbNotActiveException("Pipe is not active");
                        }	

                    }catch(Exception e){
                        // Any failure, including the inactive pipe above, ends the loop. The pipe
                        // is closed and the interface released below, and only init opens them
                        // again.
                        keep_reading = false;	

                        println( "exception of send command "+ e.getMessage() );
                        e.printStackTrace();
                        try{
                            // A failing release is only logged, so the listeners are still told of
                            // the disconnect.
                            releaseUsbInterface();
                        }catch (UsbDisconnectedException ex){
                            ex.printStackTrace();									
                        }catch (UsbException ex){
                            ex.printStackTrace();								
                        }

                        println("disconnecting Listeners "+lis.size());
                        synchronized(lis) {
                         for (int j=0;j<lis.size();j++){
                            CardListener local_lis = (CardListener)lis.get(j);
                            local_lis.disconnect(m_that);	
                            println("disconnected Listener "+j );	
                         }
                         // As in the sync thread, the listeners stay registered, so a restarted
                         // reader still decodes through the subclass's listener.
                       } //end-sync

                    }
                }	
                println("Exiting Async Thread");
            }
        };	
    }

    //===================================================================
    //Public Function
    //===================================================================

    /**
     * Add a CardListener to the object.  There can be multiple listeners.
     * The listener will be notified of any changes in card data.
     */
    public void addListener(CardListener listener){
        // Locks the same vector the reader thread locks while delivering, so a listener added
        // during a delivery waits until that report has been handed out.
        synchronized(lis){
         lis.add(listener);
        }	
    }



    /**
     * The UsbDevice of the hardware.
     */
    public UsbDevice getDevice(){
        return m_Device;
    }

    /**
     stops the thread that is reading from
     the given card reader
     */
    public void stopReader(){
        // Only sets the flag, and the thread ends after its current wait of up to one second. This
        // method does not wait for it, release the interface or close the pipe.
        keep_reading = false;	// change the flag , need to wait until the next card read it is ok
        println("Stop reader");
        println("Number of listeners " + lis.size());
        println("Pipe "+ m_Pipe);
        if (m_Pipe!=null)
            println("Pipe is open "+ m_Pipe.isOpen());
    }


    /**
     * Checks to see if this object is still reading data from the hardware.
     */
    public boolean isReading(){
        // True from the moment the reader thread's run begins until a stop or an error; false
        // before the first start.
        return keep_reading;
    }



    /**
     * If using Usb pipes then you must be sure to release the usb when you
     * are finished with it.
     */
    public void releaseUsbInterface()  throws UsbException{
        // Does nothing when no interface was ever taken. Otherwise the interface is reset, then
        // its pipe is closed if open, and then the interface is released. A UsbException from any
        // step skips the steps after it and goes to the caller.
        if (m_Interf != null) {
            JavaxUsbUtil.reset( m_Interf );			

            if (m_Pipe != null){
                if (m_Pipe.isOpen()){
                    m_Pipe.close();	
                }
            }

            m_Interf.release();	
        }
    }


    private Thread m_ReaderThread;
    /**
     * Starts the reader thread unless it is already running.
     */
    public void startReader() {
        println("Start reader called");
        // Starts only when no thread is reading; a call while reading does nothing.
        if (!isReading()){
            // check that if the reader thread has been created then make 
            // sure it is closed before recreating it: a stopped thread may still be alive for up
            // to a second, so wait for it to end.
            if (m_ReaderThread != null){
                try{
                    // Blocks the caller until the old thread's run has returned.
                    m_ReaderThread.join();
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
            // After a successful join the old thread is dead, so a new one is made. If the join
            // was interrupted while the old thread is still alive, no new thread starts.
            if (m_ReaderThread == null || (!m_ReaderThread.isAlive())){
                if (m_ReaderThread!=null){
                    println("+++++++++++++++++ Reader is not null ++++++++++++++++++++++++++++++++");
                }
                // create and start thread.
                println("creating a new thread");
                m_ReaderThread = getThread();
                m_ReaderThread.start();					
            }
        }		
    }
    //===================================================================// end-Public Function

    private void print(String msg){
        // Output appears only when Settings.DEBUG is set; println uses the same gate.
        if (Settings.DEBUG){
            System.out.print( msg );
        }
    }

    private void println(String msg){
        if (Settings.DEBUG){
            // Each line is prefixed with name(), which the subclass supplies.
            System.out.println("  AbstractCardReader for - "+name()+" " + msg );
        }
    }

}
