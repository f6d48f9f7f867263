package jp.co.ricoh.dsdk.panel;

import java.util.Vector;

import jp.co.ricoh.dsdk.panel.event.KeyAdapter;
import jp.co.ricoh.dsdk.panel.event.KeyEvent;

import stubs.Console;

/**
 * Stand-in for the printer's operation panel. Its keys are pressed from the console
 * (stubs.Console).
 */
public class OperationPanel {

	private static OperationPanel instance = null;

	private final Vector listeners = new Vector();

	public static synchronized OperationPanel getInstance() {
		if (instance == null) {
			instance = new OperationPanel();
			Console.start();
		}
		return instance;
	}

	public void addKeyListener(KeyAdapter listener) {
		listeners.add(listener);
	}

	public void removeKeyListener(KeyAdapter listener) {
		listeners.remove(listener);
	}

	/** A key is pressed and released. */
	public void press(int keyCode) {
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			((KeyAdapter) all[i]).keyPressed(new KeyEvent(keyCode));
			((KeyAdapter) all[i]).keyReleased(new KeyEvent(keyCode));
		}
	}
}
