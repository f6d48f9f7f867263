package card.reader.service;

import card.reader.util.AuthenticationState;

import com.ricoh.auth.provider.AAAProvider;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

/**
 * This is the OSGI entry point.
 * <p>
 * <BR>
 * The implementation of <code>BundleActivator</code> allow the server to start
 * and stop the bundle
 */
public class Activator implements BundleActivator {

    private HttpService m_HttpService = null;

    private ServiceReference m_ServiceRef = null;

    private CardReaderServlet m_CardReaderServlet = null;

    private ExternalAuthAAAProvider m_AAAProvider = null;

    private ServiceRegistration m_AAARegistration = null;

    private static String productId = null;

    private static File homeDirectory = null;

    /**
     * Exposes a home directory for the xlet to use
     * @return - the location of this xlet
     */
    public static File getHomeDirectory() {
      return homeDirectory;
    }

    /**
     * Return the product id
     * @return - the product id
     */
    public static String getProductId() {
      return productId;
    }

	// define class constants

	/**
	 * This is the http service that we use to register our servlet with.
	 */
	private static final String HTTP_SERVICE_NAME = "org.osgi.service.http.HttpService";

	/**
	 * Start the bundle
	 */
	public void start(BundleContext bc) throws Exception {
        // Sets productId and homeDirectory from the bundle's symbolic name and the folder of its
        // jar.
        initStaticVariables(bc);

		try {
            // Settings.setup is given the bundle location before the servlet is built, since the
            // servlet's constructor reads Settings flags.
            if(bc.getBundle() != null) {
              Settings.setup(bc.getBundle().getLocation());
            }

            if (Settings.AUTHENTICATION_STATE == AuthenticationState.EXTERNAL_AUTHENTICATION) {
              m_AAAProvider = new ExternalAuthAAAProvider(bc);
              m_AAARegistration = bc.registerService(AAAProvider.class.getName(), m_AAAProvider, null);
              m_AAAProvider.start();
            }

			// get a reference to the http service from the service
			// registry

			m_ServiceRef = bc.getServiceReference(HTTP_SERVICE_NAME);

			if (m_ServiceRef == null) {
				throw new Exception("Service reference object not available");
			} else {

				m_HttpService = (HttpService) bc.getService(m_ServiceRef);

				if (m_HttpService == null) {
					throw new Exception("HTTP service object not available");
				}
			}

			// registry the servlets
            println("create new card reader servlet");
            m_CardReaderServlet = new CardReaderServlet(bc);
            // The alias "/cardreader" must match the one unregistered in stop.
            m_HttpService.registerServlet("/cardreader", m_CardReaderServlet,
                                          null, null);
            println("Register servlet");


		} catch (Exception e) {
			System.out.println("Thrown exception in start: " + e.getMessage());
			e.printStackTrace();
			throw e;

		} catch (Error er) {
			System.out.println("Thrown error in start: " + er.getMessage());
			er.printStackTrace();
			throw er;
		}

		System.out.println("Exit ExternalAuthAAAProvider start");

	}

	/**
	 * Disposes the servlet's readers and listeners before unregistering, so no swipe reaches a
	 * servlet that has been removed.
	 */
	public void stop(BundleContext bc) throws Exception {

        println("stop " + m_CardReaderServlet);
        if (m_CardReaderServlet != null)
            m_CardReaderServlet.dispose();

        if (m_HttpService != null)
			m_HttpService.unregister("/cardreader");

        if (m_AAAProvider != null) {
            m_AAAProvider.stop();
            m_AAARegistration.unregister();
            ExternalAuthAAAProvider.cleanUp(bc);
        }

	}

  private static void initStaticVariables(BundleContext bc) {
    if (bc.getBundle() != null) {
      homeDirectory = new File(bc.getBundle().getLocation().replaceFirst("^file:", "")).getParentFile();
      productId = bc.getBundle().getSymbolicName();
    }
  }

  private void println(String msg) {
    if (Settings.DEBUG)
      System.out.println("[CRActivator]_______________________" + msg +
                       "___________________");
  }

}
