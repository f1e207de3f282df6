package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Logger of the Oracle collector classes; hands every call on to log4j.
 */
public class Logger {

	private static final String M_ENTRY = "logCollectorEntryInformation() - ";

	private static Logger instance;

	private org.apache.log4j.Logger log;

	private Object owner;

	/**
	 * A logger named after the owner's class.
	 */
	public Logger(Object owner) {
		this.owner = owner;
		log = org.apache.log4j.Logger.getLogger(owner.getClass());
	}

	private Logger() {
		log = org.apache.log4j.Logger.getLogger(Logger.class);
	}

	/**
	 * The shared logger of the classes that have no owner to name it.
	 */
	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void error(String message) {
		log.error(message);
	}

	/**
	 * Logs the collector that is starting: its class and, for a collector, its release number.
	 */
	public void logCollectorEntryInformation() {
		if (log.isDebugEnabled()) {
			log.debug(M_ENTRY + owner.getClass().getName()
					+ (owner instanceof CollectorV2 ? " release " + ((CollectorV2) owner).getReleaseNumber() : ""));
		}
	}
}
