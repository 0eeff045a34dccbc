package cmstub;

/**
 * An error answer of the CM stand-in: a status code with a message. The leading digits group the
 * codes: 1xxxx/2xxxx authentication and permission, 3xxxx unknown key, 6xxxx reference, 1xxxxx
 * system.
 */
public class ApiException extends Exception {

	/** Wrong password. */
	public static final int WRONG_PASSWORD = 10006;
	/** The user is locked. */
	public static final int USER_LOCKED = 20002;
	/** No such login. */
	public static final int UNKNOWN_LOGIN = 85004;
	/** Permission denied. */
	public static final int PERMISSION_DENIED = 20000;
	/** The old password given to a password change is wrong. */
	public static final int WRONG_OLD_PASSWORD = 20010;
	/** The new password and its verification differ. */
	public static final int PASSWORD_MISMATCH = 109025;
	/** Unknown command (entity or verb). */
	public static final int UNKNOWN_COMMAND = 30001;
	/** Unknown or unsettable property, or a missing parameter. */
	public static final int UNKNOWN_KEY = 30002;
	/** Malformed request. */
	public static final int SYNTAX_ERROR = 100001;
	/** No entry found for a key. */
	public static final int NO_ENTRY = 60001;
	/** The key of a new entry is already used. */
	public static final int ALREADY_EXISTS = 60010;
	/** A value cannot be parsed (e.g. a date). */
	public static final int INVALID_VALUE = 100010;
	/** No licence for the product. */
	public static final int NO_LICENSE = 110001;

	private final int _status;

	/**
	 * Creates an error.
	 *
	 * @param status the status code
	 * @param message the message
	 */
	public ApiException(int status, String message) {
		super(message);
		_status = status;
	}

	/**
	 * Returns the status code of the answer.
	 *
	 * @return the status code
	 */
	public int getStatus() {
		return _status;
	}
}
