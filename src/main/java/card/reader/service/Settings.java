/*
 * Holds the message-type constants shared by the service classes and the mutable static settings
 * that the servlet and the config file both write. setup finds a file named app.config in the
 * directory of a given jar location and passes each line to setSetting, which applies known
 * key=value pairs and ignores the rest. Logging through println is silent unless DEBUG is true.
 */
package card.reader.service;

import card.reader.util.AuthenticationState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Settings {
	
	  /**
	   * Null when the system property is not set.
	   */
	  protected static final String sdk_version = System.getProperty("dsdk.dsdk.version");
	  protected double m_Version = 0;

		/** Generic Strings for Sending messages*/
		protected static final String PRINTER_APP = "34104064";	
		protected static final String SERVLET_APP = "34104065";
	    protected static final String HAS_CARD_READER = "HAS_CARD_READER";
	    protected static final String BADGE_SWIPE = "BADGE_SWIPE";
	    protected static final String LOGIN_LOGOUT_PRESSED = "LOGIN_LOGOUT_PRESSED";
	    protected static final String LOGIN_EVENT = "login";
	    protected static final String LOGOUT_EVENT = "logout";
	    
	    public static final String EXTERNAL_LOGIN = "EXTERNAL_LOGIN";
	    public static final String EXTERNAL_LOGOUT = "EXTERNAL_LOGOUT";
	    public static final String EXTERNAL_LOGGED_IN_USER = "EXTERNAL_LOGGED_IN_USER";
	  
	    protected static final String PRINT_SETTINGS = "PRINT_SETTINGS";
	    
	    public static final String DEBUG_SETTINGS = "DEBUG_SETTINGS";
	  
	    /** Some of these are externally set through the Servlet*/
	    public static boolean USE_CARD_READER = false;
	    public static short AUTHENTICATION_STATE = AuthenticationState.SELF_AUTHENTICATION;
	    public static String PRINTER_ID = "0";
	    public static String SERVER = "NoServer";
	    public static boolean DEBUG = false;
	    public static boolean DEBUG_CARD_READER = false;
	    public static boolean ENABLE_EXTERNAL_AUTH_HTTP_SERVICE = true;
	    public static boolean ELATEC_ENABLE_FIRST_BADGE_READ = false;
	  
	    
	    /**
	     * Looks for an app.config next to the given jar and reads its settings
	     * @param appFileLocation
	     */
	    public static void setup(String appFileLocation){
	    	try {
	    		String justFileName = "";
	    		if (appFileLocation.startsWith("file:")){
	    			justFileName = appFileLocation.substring(5);
	    		}
	    		else{
	    			justFileName = appFileLocation;
	    		}
		    	File jarFile = new File(justFileName);
		    	File parent = jarFile.getParentFile();
		    	File[] files = parent.listFiles();
		    	if (files == null) {
		    		return;
		    	}
		    	for (File file: files) {
				    if ("app.config".equals(file.getName())) {
				    	println("found app.config now reading settings");
				    	readAppFile(file);
				    	// Only the first matching entry is read.
				    	break;
				    }
				}
		    	
	    	}
	    	catch (Exception ex){
	    		println("error setting up appFile in Settings.java");
	    	}
	    }
	    
	    /**
	     * Lines are applied in file order, so a repeated key keeps its last value. Log lines
	     * before a debug=true line stay silent, because println checks DEBUG as it goes.
	     */
	    private static void readAppFile(File appFile){
	    	println("Read Settings file:" + appFile.getAbsolutePath());
	    	try {
	    		FileReader fileReader = new FileReader(appFile);
	    		BufferedReader bufferedReader = new BufferedReader(fileReader);
	    		String line = "";
	    		println("Reading Settings File");
				while((line = bufferedReader.readLine()) != null) {
					println("Set the setting : " + line);
					setSetting(line);
				}
				bufferedReader.close();
	    	   
	    	}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		throw new ExceptionInInitializerError(e);
	    	}
	    }
	    
	    /**
	     * Applies one key=value line of the settings file
	     * @param line
	     */
	    private static void setSetting(String line){
	    	int index = line.indexOf("=");
	    	if (index < 0) {
	    		return;
	    	}
	    	String key = line.substring(0, index);
	    	String value = line.substring(index+1);
	    	if("enable_badge".equals(key)){
	    		println("Set Value " + key + " " + value);
	    		// Case-sensitive here, unlike the other boolean keys, so "TRUE" disables the card
	    		// reader.
	    		USE_CARD_READER = "true".equals(value); 
	    	}
	    	else if ("auth_type".equals(key)){
	    		println("Setting Auth State to " + value);
	    		AUTHENTICATION_STATE = AuthenticationState.getState(value);
	    		println("AuthState = " + value);
	    	}
	    	else if ("server_name".equals(key)){
	    		SERVER = value;
	    	}
	    	else if ("printer_id".equals(key)){
	    		PRINTER_ID = value;
	    	}
	    	else if ("elatec_enable_first_badge_read".equals(key)){
	    		println("set ELATEC_ENABLE_FIRST_BADGE_READ to " + value);
	    		ELATEC_ENABLE_FIRST_BADGE_READ = "true".equalsIgnoreCase(value);
	    	}
	    	else if ("debug".equals(key)){
	    		// One key sets both debug flags together.
	    		DEBUG = "true".equalsIgnoreCase(value);
	    		DEBUG_CARD_READER = "true".equalsIgnoreCase(value);
	    	}
	    	
	    }
	    
	    public static void println(String msg){
	    	if (DEBUG){
	    		System.out.println("[CardReaderSettings]" + msg);
	    	}
	    }
}
