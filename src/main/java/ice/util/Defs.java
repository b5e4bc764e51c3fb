package ice.util;

/**
 * Settings read from system properties.
 */
public class Defs
{
	/** The system property name as an int, or def when it is unset or does not parse. */
	public static int intProperty(String name, int def) {
		try {
			return Integer.parseInt(System.getProperty(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The system property name as a boolean, or def when it is neither true nor false. */
	public static boolean booleanProperty(String name, boolean def) {
		String value = System.getProperty(name);
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return def;
	}
}
