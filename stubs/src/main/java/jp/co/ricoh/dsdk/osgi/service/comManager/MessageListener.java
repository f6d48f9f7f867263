package jp.co.ricoh.dsdk.osgi.service.comManager;

/**
 * Stand-in for the printer platform's messaging API: receives the messages another app sends.
 */
public interface MessageListener {

	void processor(Object message);
}
