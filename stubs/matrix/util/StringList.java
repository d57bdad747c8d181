// Part of the stand-in for the server's Java API (see README): a list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

	public StringList() {
	}

	public StringList(int nCapacity) {
		super(nCapacity);
	}

	/** A list holding that one string. */
	public StringList(String sValue) {
		add(sValue);
	}
}
