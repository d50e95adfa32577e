package org.osgi.service.blueprint.container;

/**
 * An exception used to indicate that a mandatory interface binding lifecycle
 * event could not be dispatched because the target service was unavailable. The
 * service filter criteria used to match the service is made available to allow
 * for error diagnosis.
 * 
 * The filter criteria can be obtained using the {@link #getFilter()} method.
 */
//CHECKSTYLE:OFF
public class ServiceUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	/**
	 * The leading space separates the suffix from the caller's message.
	 */
	private static final String UNREGISTERED = " unregistered!";

	/** the unregistered service's filter criterion */
	private final String filter;

	// CHECKSTYLE:ON
	/**
	 * Creates a new <code>ServiceUnavailableException</code> indicating that a
	 * mandatory interface binding lifecycle event could not be dispatched
	 * because the target service was unavailable.
	 * 
	 * @param message
	 *            the exception message
	 * @param filter
	 *            the filter criteria used to lookup the service
	 */
	public ServiceUnavailableException(String message, String filter) {
		// The suffix is always appended, so a null message still yields the text "null
		// unregistered!".
		super(message + UNREGISTERED);
		this.filter = filter;

	}

	/**
	 * Creates a new <code>ServiceUnavailableException</code> indicating that a
	 * mandatory interface binding lifecycle event could not be dispatched
	 * because the target service was unavailable.
	 * 
	 * @param message
	 *            the exception message
	 * @param filter
	 *            the filter criteria used to lookup the service
	 * @param cause
	 *            the exception cause
	 */
	public ServiceUnavailableException(String message, String filter, Throwable cause) {
		// Same suffix as the two-argument form; the cause stays available through getCause().
		super(message + UNREGISTERED, cause);
		this.filter = filter;

	}

	/**
	 * Returns the filter criteria used to lookup the service.
	 * 
	 * @return the filter criterion
	 */
	public String getFilter() {
		// Returned as given to the constructor, which does not check it, so it may be null.
		return this.filter;
	}

}
