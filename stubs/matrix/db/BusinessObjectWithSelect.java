// Part of the stand-in for the server's Java API (see README): a business object's selected values.
package matrix.db;

import java.util.Arrays;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends SelectData {

	BusinessObjectWithSelect(Map<String, String> values) {
		super(values);
	}

	/** The values of a select that may give several, none for none. */
	public StringList getSelectDataList(String sSelect) {
		StringList values = new StringList();
		String sValue = getSelectData(sSelect);
		if (!sValue.isEmpty())
			values.addAll(Arrays.asList(sValue.split(Context.VALUE_SEPARATOR)));
		return values;
	}
}
