package win.utils;

import com.ibm.jac.LocalizedException;

/**
 * Base exception class for access to the Windows Registry.
 */
public class RegistryException extends LocalizedException {

	/**
	 * Constructs a <code>RegistryException</code> without a detail message.
	 * 
	 */
	public RegistryException() {
		// All three values given to LocalizedException are null: no key, no catalogue, no default
		// message.
		super(null, null, null);
	}

	/**
	 * Constructs a <code>RegistryException</code> with a detail message.
	 * 
	 * @param msg The assigned detail message.
	 */
	public RegistryException(String msg) {
		// The plain text is passed as the default message, with a null key, catalogue and
		// parameter array.
		super(null, null, msg, null);
	}

	/**
	 * Constructs a <code>RegistryException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 */
	public RegistryException(String msgKey, String msgCatalogue, String defaultMsg) {
		super(msgKey, msgCatalogue, defaultMsg);
	}
	
	/**
	 * Constructs a <code>RegistryException</code> with a message id and the
	 * message's location.
	 * 
	 * @param msgKey Message id.
	 * @param msgCatalogue Message catalog name.
	 * @param defaultMsg The default message to be used.
	 * @param parms Array of message parameters.
	 */
	public RegistryException(String msgKey, String msgCatalogue, String defaultMsg, Object[] parms) {
		super(msgKey, msgCatalogue, defaultMsg, parms);
	}
}
