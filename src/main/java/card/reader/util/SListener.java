/*
 * Records listening status from the communication manager's start and stop callbacks, which
 * isListening then reports.
 */
package card.reader.util;

import jp.co.ricoh.dsdk.osgi.service.comManager.StatueListener;

public class SListener implements StatueListener {

	/**
	 * False until activeProcess runs, and again after stopProcess.
	 */
	private boolean bMsgListening = false;

	public SListener() {
	}

	public boolean isListening() {
		return (bMsgListening);
	}

	@Override
	public void activeProcess() {
		System.out.println("[SListener.java] activeProcess()");
		bMsgListening = true;
	}

	@Override
	public void stopProcess() {
		System.out.println("[SListener.java] stopProcess()");
		bMsgListening = false;
	}

}
