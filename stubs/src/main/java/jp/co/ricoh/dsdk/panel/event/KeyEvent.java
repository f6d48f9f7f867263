package jp.co.ricoh.dsdk.panel.event;

/**
 * Stand-in for the printer platform's panel API: a key of the operation panel.
 */
public class KeyEvent {

	private final int keyCode;

	public KeyEvent(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
