/*
 * Unchecked exception for logging-core failures, such as a level missing from the rank table.
 */
package biz.garrinor.logging.core;

public class CoreLoggingException extends RuntimeException {

	private static final long serialVersionUID = -6159584065595813940L;

	public CoreLoggingException(String message,Throwable throwable) {
		super(message, throwable);
	}
	
	public CoreLoggingException(String message) {
		super(message);
	}
}
