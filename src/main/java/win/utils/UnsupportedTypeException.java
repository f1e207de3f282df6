package win.utils;

/**
 * This exception is thrown when the type specified in the RegistryValue class is not
 * one of the types supported by this application.
 */
public class UnsupportedTypeException extends RegistryException {

	/**
	 * Constructs an <code>UnsupportedTypeException</code> without a detail message.
	 * 
	 */
	public UnsupportedTypeException() {
		// Passes no message key, catalogue or default message; RegistryException turns these into
		// nulls.
		super();
	}

	/**
	 * Constructs an <code>UnsupportedTypeException</code> with a detail message.
	 * 
	 * @param msg The assigned detail message.
	 */
	public UnsupportedTypeException(String msg) {
		// The text becomes the default message, with no key or catalogue (see RegistryException).
		super(msg);
	}

	/**
	 * Constructs an <code>UnsupportedTypeException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 */
	public UnsupportedTypeException(String msgKey, String msgCatalogue, String defaultMsg) {
		super(msgKey, msgCatalogue, defaultMsg);
	}
	
	/**
	 * Constructs an <code>UnsupportedTypeException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 * @param parms Array of message parameters.
	 */
	public UnsupportedTypeException(String msgKey, String msgCatalogue, String defaultMsg, Object[] parms) {
		// Used by RegistryValue with key HCVWU0009E and the rejected type name as the single
		// parameter.
		super(msgKey, msgCatalogue, defaultMsg, parms);
	}
}
