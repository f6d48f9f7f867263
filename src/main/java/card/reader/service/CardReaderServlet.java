/*
 * Receives HTTP GET and POST requests, turns their parameters into messages for a client and into
 * changes of the static Settings flags, and answers with either a plain-text dump of the current
 * settings or an HTML page showing the last card id read. Both HTTP methods run through
 * processRequest, which handles each parameter group in a fixed order before writing the response.
 * Card reads reach this class through the processRead callback, which stores the id that the next
 * HTML page displays.
 */
package card.reader.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

public class CardReaderServlet extends CardReaderBase {
	/** Last card id that was read */
	protected String m_RecentRead = "";

	public CardReaderServlet(BundleContext bc) {
		super(bc);
		println("Initialize");
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);

	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);

	}

	/**
	 * Steps run in order, and later ones can override earlier ones: debugCardReader is checked
	 * after debug, so debug=true&debugCardReader=false leaves DEBUG true and DEBUG_CARD_READER
	 * false. An IOException from the writer is only printed, so the client may get an empty or
	 * partial response.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) {

		try {
			println("Process Request");

			// Only one colour parameter is forwarded per request, in the priority color, then
			// colorSingle, then colorHSB; color=red&colorHSB=x sends only COLOR.
			if (req.getParameter("color") != null) {
				sendMessageToClient("COLOR", req.getParameter("color"), false);
			} else if (req.getParameter("colorSingle") != null) {
				sendMessageToClient("COLORSINGLE", req.getParameter("colorSingle"), false);
			} else if (req.getParameter("colorHSB") != null) {
				sendMessageToClient("COLORHSB", req.getParameter("colorHSB"), false);

			}

			if (req.getParameter("cmd") != null) {
				sendMessageToClient("COMMAND", req.getParameter("cmd"), false);
			}

			// The print-settings message uses the PRINT_SETTINGS constant as both message type and
			// payload; the parameter's value is ignored, and any request without it logs every
			// parameter name instead.
			if (req.getParameter("printSettings") != null) {
				println("Send Print Settings to client");
				sendMessageToClient(Settings.PRINT_SETTINGS, Settings.PRINT_SETTINGS, false);
			} else {

				println("PrintSettings not set");
				Enumeration names = req.getParameterNames();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					println("Parameter " + name);

				}

			}
			// Comparison is case-sensitive, so only the exact value "true" enables the flag, while
			// Settings.setSetting accepts any case.
			if (req.getParameter("elatec_enable_first_badge_read") != null) {
				Settings.ELATEC_ENABLE_FIRST_BADGE_READ = "true"
						.equals(req.getParameter("elatec_enable_first_badge_read"));
			}

			// Every debug value is forwarded to the client, but only the exact strings "true" or
			// "false" change the flags; "TRUE" or "1" leaves them as they were.
			if (req.getParameter("debug") != null) {
				sendMessageToClient(Settings.DEBUG_SETTINGS, req.getParameter("debug"), false);
				if (req.getParameter("debug").equals("true")) {
					Settings.DEBUG = true;
					Settings.DEBUG_CARD_READER = true;
					println("setting debug to true");
				} else if (req.getParameter("debug").equals("false")) {
					println("setting debug to false");
					Settings.DEBUG_CARD_READER = false;
					Settings.DEBUG = false;
				}
			}

			if (req.getParameter("debugCardReader") != null) {
				if (req.getParameter("debugCardReader").equals("true")) {
					Settings.DEBUG_CARD_READER = true;
					println("setting debugCardReader to true");
				} else if (req.getParameter("debugCardReader").equals("false")) {
					println("setting debugCardReader to false");
					Settings.DEBUG_CARD_READER = false;
				}
			}

			// This parameter only produces a log line and changes no state.
			if (req.getParameter("listenToMe") != null) {

				if (req.getParameter("listenToMe").equals("true")) {
					println("Listen to login events");
				} else {
					println("Stop Listening to login events");

				}

			}

			println("Northwind Process request");
			println(req.getQueryString());
			println("Method " + req.getMethod());
			println("contextPath " + req.getContextPath());
			println("contextPathInfo " + req.getPathInfo());
			println("contextPathTranslated " + req.getPathTranslated());
			println("contextServletPath " + req.getServletPath());
			println("serverPath " + Settings.SERVER);
			println("printerID " + Settings.PRINTER_ID);
			println("printerAPP " + Settings.PRINTER_APP);
			println("authenticationState " + Settings.AUTHENTICATION_STATE);
			println("enableBadges " + Settings.USE_CARD_READER);
			println("elatec_enable_first_badge_read " + Settings.ELATEC_ENABLE_FIRST_BADGE_READ);

			// getPathInfo is null when the request targets the servlet root, and equals on the
			// literal handles that without a null check.
			if ("/settings".equals(req.getPathInfo())) {

				println("Need to return the information for the printers");
				resp.setContentType("text/plain");
				PrintWriter out = resp.getWriter();
				out.println("Northwind Process request");
				out.println(req.getQueryString());
				out.println("Method " + req.getMethod());
				out.println("contextPath " + req.getContextPath());
				out.println("contextPathInfo " + req.getPathInfo());
				out.println("contextPathTranslated " + req.getPathTranslated());
				out.println("contextServletPath " + req.getServletPath());
				out.println("serverPath " + Settings.SERVER);
				out.println("printerID " + Settings.PRINTER_ID);
				out.println("printerAPP " + Settings.PRINTER_APP);
				out.println("authenticationState " + Settings.AUTHENTICATION_STATE);
				out.println("enableBadges " + Settings.USE_CARD_READER);
				out.println("elatec_enable_first_badge_read " + Settings.ELATEC_ENABLE_FIRST_BADGE_READ);
				out.close();
			} else {

				resp.setContentType("text/html");
				PrintWriter out = resp.getWriter();
				out.println("<html>");
				out.println("<head>");
				out.println("<title>Hello World</title>");
				out.println("</head>");
				out.println("<body>Hello World from Northwind<BR>");
				out.println("Current Read :");
				// Shows an empty string until the first card is read.
				out.println(m_RecentRead);
				out.println("</body><BR>");
				out.println("<IMG src='images/esa.gif' align='middle' width=80%>");
				out.println("</html>");
				out.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void processRead(String cardId) {
		m_RecentRead = cardId;

	}

}
