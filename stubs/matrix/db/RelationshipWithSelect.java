// Part of the stand-in for the server's Java API (see README): a connection's selected values.
package matrix.db;

import java.util.Map;

public class RelationshipWithSelect extends SelectData {

	RelationshipWithSelect(Map<String, String> values) {
		super(values);
	}
}
