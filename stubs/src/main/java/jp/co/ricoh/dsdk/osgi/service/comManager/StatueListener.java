package jp.co.ricoh.dsdk.osgi.service.comManager;

/**
 * Stand-in for the printer platform's messaging API: told when an app starts or stops.
 */
public interface StatueListener {

	void activeProcess();

	void stopProcess();
}
