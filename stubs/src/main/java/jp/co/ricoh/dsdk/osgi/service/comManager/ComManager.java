package jp.co.ricoh.dsdk.osgi.service.comManager;

import java.util.Vector;

import org.osgi.framework.BundleContext;

import stubs.Console;

/**
 * Stand-in for the printer platform's messaging service between a bundle and the apps on the
 * printer. A message sent to an app is printed; the client app itself is played by the console
 * (stubs.Console), which sends messages to the registered bundles and starts or stops the app.
 */
public class ComManager {

	private static ComManager instance = null;

	private final Vector registered = new Vector();
	/** Pairs of {BundleContext, MessageListener} */
	private final Vector listeners = new Vector();
	/** Pairs of {app id, StatueListener} */
	private final Vector statueListeners = new Vector();
	/** Ids of the apps that run */
	private final Vector active = new Vector();

	public static synchronized ComManager getInstance() {
		if (instance == null) {
			instance = new ComManager();
			Console.start();
		}
		return instance;
	}

	public void registry(BundleContext context) {
		registered.add(context);
	}

	public void unregistry(BundleContext context) {
		registered.remove(context);
	}

	public void addListener(BundleContext context, MessageListener listener) {
		listeners.add(new Object[] { context, listener });
	}

	public void removeListener(BundleContext context, MessageListener listener) {
		remove(listeners, context, listener);
	}

	public void addRegStatueListener(String appId, StatueListener listener) {
		statueListeners.add(new Object[] { appId, listener });
		if (active.contains(appId)) {
			listener.activeProcess();
		}
	}

	public void removeRegStatueListener(String appId, StatueListener listener) {
		remove(statueListeners, appId, listener);
	}

	public void sendMessage(String appId, String msg) {
		System.out.println("[ComManager] message to " + appId + ": " + msg);
	}

	/** The client app sends a message to the listeners of the registered bundles. */
	public void deliver(Object message) {
		Object[] pairs = listeners.toArray();
		for (int i = 0; i < pairs.length; i++) {
			Object[] pair = (Object[]) pairs[i];
			if (registered.contains(pair[0])) {
				((MessageListener) pair[1]).processor(message);
			}
		}
	}

	/** The app with the given id starts (true) or stops (false). */
	public void setActive(String appId, boolean active) {
		this.active.remove(appId);
		if (active) {
			this.active.add(appId);
		}
		Object[] pairs = statueListeners.toArray();
		for (int i = 0; i < pairs.length; i++) {
			Object[] pair = (Object[]) pairs[i];
			if (appId.equals(pair[0])) {
				if (active) {
					((StatueListener) pair[1]).activeProcess();
				} else {
					((StatueListener) pair[1]).stopProcess();
				}
			}
		}
	}

	private static void remove(Vector pairs, Object key, Object listener) {
		synchronized (pairs) {
			for (int i = 0; i < pairs.size(); i++) {
				Object[] pair = (Object[]) pairs.get(i);
				if (pair[0].equals(key) && pair[1] == listener) {
					pairs.remove(i);
					break;
				}
			}
		}
	}
}
