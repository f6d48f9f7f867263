/*
 * Receives communication-manager messages through processor and discards each one unhandled.
 */
package card.reader.util;

import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

public class MListener implements MessageListener {

	@Override
	public void processor(Object message) {
	}

}
