/*
 * Carries a program error code plus a user-facing description, and logs it before throwing. The
 * static throwException methods build an instance, log it through logException, and then call
 * throwIfNeeded, which logs again and throws. The message given to Exception is the description
 * formatted with any arguments, while publicDescription keeps the unformatted template.
 * errorAction starts as Process and nothing in the class reassigns it, so throwIfNeeded always
 * throws. getExceptionInfo builds the title, body and comment strings that logging sends on.
 */
package com.w2.api.engine.errorhandling;

import com.w2.logging.LoggingHelper;

public class APIException extends Exception {

	private static final long serialVersionUID = -8137979642732531613L;
	
	private static final String className = APIException.class.getSimpleName();
	
	private ErrorCode errorCode;
	private Action errorAction = Action.Process;
	private String publicDescription = "";
	
	/**
	 * The two-argument constructor is chosen over the varargs one when no arguments are passed, so
	 * the description is used as given and never goes through String.format.
	 */
	public APIException(ErrorCode errorCode, String publicDescription) {
		super(publicDescription);
		this.init(errorCode, publicDescription);
	}
	
	/**
	 * With arguments the message is formatted but the description keeps the raw template. For
	 * example (code, "id %d", 5) gives getMessage "id 5" and getDescription "id %d".
	 */
	public APIException(ErrorCode errorCode, String publicDescription, Object... args) {
		super(APIException.formatDescription(publicDescription, args));
		this.init(errorCode, publicDescription);
	}
	
	public APIException(Throwable innerException, ErrorCode errorCode, String publicDescription) {
		super(publicDescription, innerException);
		this.init(errorCode, publicDescription);
	}
	
	private APIException(Throwable innerException, ErrorCode errorCode, String publicDescription, Object... args) {
		super(APIException.formatDescription(publicDescription, args), innerException);
		this.init(errorCode, publicDescription);
	}
	
	/**
	 * Shared by every constructor. Only the code and the unformatted description are stored here;
	 * the formatted text lives in the Throwable message.
	 */
	private void init(ErrorCode errorCode, String publicDescription) {
		this.errorCode = errorCode;
		this.publicDescription = publicDescription;
	}
	
	/**
	 * Logs before throwing, so a caller that catches the exception still leaves a log record of
	 * it.
	 */
	public static void throwException(ErrorCode errorCode, String publicDescription, Object... args) throws APIException {
		APIException exception = new APIException(errorCode, publicDescription, args);
		APIException.logException(exception, null);
		exception.throwIfNeeded();
	}
	
	/**
	 * The inner exception becomes the Throwable cause and is also logged on its own after the
	 * wrapper.
	 */
	public static void throwException(Throwable innerException, ErrorCode errorCode, String publicDescription, Object... args) throws APIException {
		APIException exception = new APIException(innerException, errorCode, publicDescription, args);
		APIException.logException(exception, innerException);	
		exception.throwIfNeeded();
	}
	
	private void throwIfNeeded() throws APIException {
		LoggingHelper.e(className, "Throwing exception code %s - %s", String.valueOf(this.errorCode), this.getMessage());
		if (APIException.needToThrow(this.errorAction)) {
			throw this;
		} else {
			return;
		}
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	private static String formatDescription(String format, Object... args) {
		// A null args array or a null format skips formatting and returns the format unchanged. An
		// empty args array still goes through String.format.
		return ((args != null && format != null) ? String.format(format, args) : format);
	}
	
	public String getDescription() {
		// Falls back to the formatted message only when the stored template is null.
		return ((publicDescription != null) ? publicDescription : this.getMessage());
	}
	
	private static boolean needToThrow(Action action) {
		return (action != Action.Ignore);
	}
	
	private static void logException(APIException exception, Throwable innerException) {
		//always log exceptions
		ExceptionInfo info = exception.getExceptionInfo(false);
		// errorCode must be non-null here, because toString is called on it for the log entry.
		LoggingHelper.logException(exception.errorCode.toString(), exception.errorAction.toString(), info.title, info.body, info.comment);
		
		if (innerException != null) {
			LoggingHelper.logException(innerException);
		}
	}

	/**
	 * With false, the body is just the description and the comment is the formatted message. With
	 * true, the body lists the code, description, action and comment, then each exception in the
	 * cause chain with its message and stack frames. Either way the title is "Error: " plus the
	 * code name.
	 */
	private ExceptionInfo getExceptionInfo(boolean addAdditionalDetails) {
		ExceptionInfo info = new ExceptionInfo();
		info.body = "";
		info.title = "";
		info.comment = this.getMessage();
	
		if (addAdditionalDetails) {
			final StringBuilder str = new StringBuilder(4000); 
			
			//build a string which includes all of the information
			appendLineToString(str, "Error code: " + errorCode.toString());
			appendLineToString(str, this.publicDescription);
			appendLineToString(str, "Action: " + errorAction.toString());
			appendLineToString(str, "Comment: " + info.comment);
			
			// add all the inner exceptions as well
			// includes (exception type and message, description and stack trace)
			Throwable innerException = this.getCause();
			// Walks getCause() until null, so nested causes are all included, not just the first.
			while (innerException != null) {
				appendLineToString(str, "  ...caused by");
	
				if (innerException.getMessage() != null) {
					appendLineToString(str, innerException.getMessage());
				}
				
				addStackTraceFromException(str, innerException);
				
				innerException = innerException.getCause();
			}
			
			info.body = str.toString();
		} else {
			info.body = this.publicDescription;
		}
		
		info.title = "Error: " + errorCode.toString();
		
		return info;
	}
	
	private static void appendLineToString(final StringBuilder str, String value) {
		str.append(value);
		str.append("\n");
	}
	
	private static void addStackTraceFromException(final StringBuilder details, Throwable t) {
		StackTraceElement[] traceElements = t.getStackTrace();
		for (StackTraceElement element : traceElements) {
			appendLineToString(details, element.toString());
		}
	}
	
	/**
	 * Failure categories that callers read back through getErrorCode to tell errors apart.
	 */
	public static enum ErrorCode {
		BLUETOOTH_OFF,
		BLUETOOTH_NOT_SUPPORTED,
		BLUETOOTH_ERROR,
		BLUETOOTH_PROTOCOL_ERROR,
		CONNECTION_CHARACTERISTIC_NOT_FOUND,
		CONNECTION_GATT_FAILURE,
		UNKNOWN_CHARACTERISTIC,
		SOUND_FILENAME_TOO_LONG,
		SOUND_DIRECTORYNAME_TOO_LONG,
		SERVICE_DISCOVERY_ERROR,
		FILE_TRANSFER_ERROR,
		MISSING_CONTEXT
	}
	
	/**
	 * Decides in needToThrow whether throwIfNeeded throws; only Ignore suppresses the throw.
	 */
	private static enum Action {
		Ignore,
		Process,
		Terminate
	}
	
	private static class ExceptionInfo {
		public String title;
		public String body;
		public String comment;
	}
}
