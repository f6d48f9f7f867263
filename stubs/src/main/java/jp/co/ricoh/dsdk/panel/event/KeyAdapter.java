package jp.co.ricoh.dsdk.panel.event;

/**
 * Stand-in for the printer platform's panel API: receives the operation panel's key presses.
 */
public class KeyAdapter {

	public void keyPressed(KeyEvent ke) {
	}

	public void keyReleased(KeyEvent ke) {
	}
}
