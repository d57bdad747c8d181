// Part of the stand-in for the server's Java API (see README): a path's selected values.
package matrix.db;

import java.util.Map;

public class PathWithSelect extends SelectData {

	PathWithSelect(Map<String, String> values) {
		super(values);
	}
}
