/*
 * Eager singleton: the bundle is looked up once when the class initializes, and a missing bundle
 * leaves it null, so every code maps to itself.
 */
package obvatia.bl.webservice.errors;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the web services' error codes, read from the ErrorMessages bundle; a code that
 * the bundle does not hold stands for itself.
 */
public final class ErrorMessages {
	private static final ErrorMessages INSTANCE = new ErrorMessages();

	private final ResourceBundle bundle;

	private ErrorMessages() {
		ResourceBundle b;
		try {
			b = ResourceBundle.getBundle("ErrorMessages");
		} catch (MissingResourceException e) {
			// With no bundle at all, getMessage returns each code as its own pattern.
			b = null;
		}
		bundle = b;
	}

	public static ErrorMessages getInstance() {
		return INSTANCE;
	}

	/** The message of the code, its {0}, {1} ... filled with the arguments (numbers plainly, without grouping). */
	public String getMessage(String errorCode, Object... args) {
		// A null code returns null; an unknown code such as E42 becomes its own pattern, so with
		// arguments it is formatted as is.
		String pattern = bundle != null && errorCode != null && bundle.containsKey(errorCode) ? bundle.getString(errorCode) : errorCode;
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}
		// Cloned so the caller's array is not changed; 1234 becomes "1234" and not "1,234", as
		// grouping would give in an English locale.
		Object[] plain = args.clone();
		for (int i = 0; i < plain.length; i++) {
			if (plain[i] instanceof Number) {
				plain[i] = String.valueOf(plain[i]);
			}
		}
		return MessageFormat.format(pattern, plain);
	}
}
