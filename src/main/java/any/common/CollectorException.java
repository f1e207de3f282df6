package any.common;

import com.ibm.jac.LocalizedException;

/**
 * Failure of a collector's initialization, named in the throws clauses of init().
 */
public class CollectorException extends LocalizedException {

	public CollectorException(String key, String catalogue, String defaultMsg) {
		super(key, catalogue, defaultMsg);
	}
}
