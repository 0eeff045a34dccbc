package cmstub;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * The user configuration: one preference document per login, read whole and written whole,
 * plus the date input and output in the user's format (dateTimeOutputFormatName, a name in the
 * system configuration export.validDateTimeOutputFormats) and time zone (timeZone, else the
 * server's).
 */
public class UserConfigEntity extends Entity {

	/** Patterns tried after the user's own format when parsing date input. */
	private static final String[] INPUT_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
		"yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public UserConfigEntity(String name) {
		super(name, null, null);
	}

	/**
	 * The actions: getAll(login) answers the document (the own one without login),
	 * setPreferences(login, preferences) replaces it, parseDate(input) answers a date (with its
	 * text in the user's format), formatDateTime(value) answers text. Another user's document
	 * needs the user edit permission.
	 */
	public Object action(Context ctx, String verb, Map record, Element request) throws ApiException {
		if (verb.equals("getAll")) {
			return ctx.store().userConfig(login(ctx, request));
		} else if (verb.equals("setPreferences")) {
			Element preferences = (Element)param(request, "preferences", Codec.XML, true);
			ctx.store().setUserConfig(login(ctx, request), preferences);
			return null;
		} else if (verb.equals("parseDate")) {
			Date date = parseDate(ctx, (String)param(request, "input", Codec.STRING, true));
			Element result = request.getOwnerDocument().createElement("result");
			Codec.encodeInto(result, date);
			result.setAttribute("user", userFormat(ctx).format(date));
			return result;
		} else if (verb.equals("formatDateTime")) {
			Date date = (Date)param(request, "value", Codec.DATE, true);
			return userFormat(ctx).format(date);
		}
		return super.action(ctx, verb, record, request);
	}

	private static String login(Context ctx, Element request) throws ApiException {
		String login = (String)param(request, "login", Codec.STRING, false);
		if (login == null || login.equals(ctx.login())) {
			return ctx.login();
		}
		ctx.require(UserEntity.EDIT_PERMISSION);
		if (!ctx.store().table("user").containsKey(login)) {
			throw new ApiException(ApiException.NO_ENTRY, "user " + login + " not found");
		}
		return login;
	}

	private static Date parseDate(Context ctx, String input) throws ApiException {
		SimpleDateFormat format = userFormat(ctx);
		for (int i = -1; i < INPUT_PATTERNS.length; i++) {
			if (i >= 0) {
				format.applyPattern(INPUT_PATTERNS[i]);
			}
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(input.trim(), position);
			if (date != null && position.getIndex() == input.trim().length()) {
				return date;
			}
		}
		throw new ApiException(ApiException.INVALID_VALUE, "not a valid date: " + input);
	}

	/**
	 * Returns the user's date format in the user's time zone.
	 */
	static SimpleDateFormat userFormat(Context ctx) {
		Element preferences = ctx.store().userConfig(ctx.login());
		String pattern = "%Y-%m-%d %H:%M";
		Element name = Codec.child(preferences, "dateTimeOutputFormatName");
		Element formats = ctx.store().config("export.validDateTimeOutputFormats");
		Element chosen = name == null || formats == null ? null : Codec.child(formats, Codec.text(name));
		if (chosen != null) {
			pattern = Codec.text(chosen);
		}
		SimpleDateFormat format = new SimpleDateFormat(toSimplePattern(pattern), new Locale(ctx.language()));
		Element zone = Codec.child(preferences, "timeZone");
		String zoneId = zone != null && Codec.text(zone).length() > 0 ? Codec.text(zone)
				: (String)ctx.store().server("timeZone");
		format.setTimeZone(TimeZone.getTimeZone(zoneId));
		return format;
	}

	/**
	 * Converts a format in % markup (%d.%m.%Y %H:%M) to a SimpleDateFormat pattern, quoting the
	 * literal text.
	 *
	 * @param markup the format
	 * @return the pattern
	 */
	static String toSimplePattern(String markup) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == '%' && i + 1 < markup.length()) {
				String replacement = directive(markup.charAt(++i));
				out.append(replacement != null ? replacement : quote("%" + markup.charAt(i)));
			} else if (c != '%') {
				out.append(Character.isLetter(c) || c == '\'' ? quote(String.valueOf(c)) : String.valueOf(c));
			}
		}
		return out.toString();
	}

	private static String quote(String text) {
		return "'" + text.replace("'", "''") + "'";
	}

	private static String directive(char c) {
		switch (c) {
			case 'Y': return "yyyy";
			case 'y': return "yy";
			case 'm': return "MM";
			case 'b': case 'h': return "MMM";
			case 'B': return "MMMM";
			case 'd': return "dd";
			case 'j': return "DDD";
			case 'W': return "ww";
			case 'a': return "EEE";
			case 'A': return "EEEE";
			case 'H': return "HH";
			case 'I': return "hh";
			case 'p': return "a";
			case 'M': return "mm";
			case 'S': return "ss";
			case 'z': return "Z";
			case 'Z': return "z";
			case '%': return "'%'";
			default: return null;
		}
	}
}
