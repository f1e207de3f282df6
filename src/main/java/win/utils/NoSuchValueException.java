package win.utils;

/**
 * This exception is thrown when the value specified for registry access cannot be found.
 */
public class NoSuchValueException extends RegistryException {

	/**
	 * Constructs a <code>NoSuchValueException</code> without a detail message.
	 * 
	 */
	public NoSuchValueException() {
		// Passes no message key, catalogue or default message; RegistryException turns these into
		// nulls.
		super();
	}

	/**
	 * Constructs a <code>NoSuchValueException</code> with a detail message.
	 * 
	 * @param msg The assigned detail message.
	 */
	public NoSuchValueException(String msg) {
		// The text becomes the default message, with no key or catalogue (see RegistryException).
		super(msg);
	}

	/**
	 * Constructs a <code>NoSuchValueException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 */
	public NoSuchValueException(String msgKey, String msgCatalogue, String defaultMsg) {
		super(msgKey, msgCatalogue, defaultMsg);
	}
	
	/**
	 * Constructs a <code>NoSuchValueException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 * @param parms Array of message parameters.
	 */
	public NoSuchValueException(String msgKey, String msgCatalogue, String defaultMsg, Object[] parms) {
		super(msgKey, msgCatalogue, defaultMsg, parms);
	}
}
