package jp.co.ricoh.dsdk.system;

/**
 * Stand-in for the printer platform's system events: prints that an app is brought to the front
 * of the panel.
 */
public class SysEventManager {

	private static final SysEventManager instance = new SysEventManager();

	public static SysEventManager getInstance() {
		return instance;
	}

	public void requestVisibleXlet(String appId) {
		System.out.println("[SysEventManager] app " + appId + " is brought to the front");
	}
}
