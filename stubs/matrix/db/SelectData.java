// Part of the stand-in for the server's Java API (see README): the selected values of one object.
package matrix.db;

import java.util.Map;

abstract class SelectData {

	private final Map<String, String> _values;

	SelectData(Map<String, String> values) {
		_values = values;
	}

	/** "" for a select that gives nothing or was not asked for; several values joined by \u0007. */
	public String getSelectData(String sSelect) {
		return _values.getOrDefault(sSelect, "");
	}
}
