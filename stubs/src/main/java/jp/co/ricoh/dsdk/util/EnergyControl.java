package jp.co.ricoh.dsdk.util;

/**
 * Stand-in for the printer's energy saver: a lock wakes the printer and keeps it awake until it
 * is unlocked.
 */
public class EnergyControl {

	private static final EnergyControl instance = new EnergyControl();

	public static EnergyControl getInstance() {
		return instance;
	}

	public Object lock() {
		System.out.println("[EnergyControl] printer wakes");
		return new Object();
	}

	public void unlock(Object lock) {
		System.out.println("[EnergyControl] wake lock released");
	}
}
