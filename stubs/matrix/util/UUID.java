// Part of the stand-in for the server's Java API (see README): new unique names.
package matrix.util;

public class UUID {

	/** 32 hexadecimal digits. */
	public static String getNewUUIDHEXString() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
