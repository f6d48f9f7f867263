package card.reader.prox;

/**
 * This class sole purpose is to provide
 * an interface to the card reader
 *
 * It sends two basic messages
 * 1) readByte,
 * 2) disconnect
 *
 * @see CardReaderService
 */

public interface CardListener {

	/**
	 * Notifies user code about BadgeSwipes
	 * The contents of the bytes will contain the badge info
	 * @param _str - bytes representing the badge that was swiped
	 */
	void readByte(byte[] _str);

	/**
	 * Notifies the user when the reader will be disconnected
	 * from the usb port
	 *
	 * Since the reader can be disconnected at any time
	 * this allows the user to make sure that there is no operation
	 * hanging while it is being removed.
	 * @param reader - The affected reader
	 */
	void disconnect(CardReaderService reader);


	/**
	 * The name of the class that registered the listener
	 * @return - the name of the registering class
	 */
	String parentName();

}
