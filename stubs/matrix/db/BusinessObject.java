// Part of the stand-in for the server's Java API (see README): reads business objects by id.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

	/** One result per id or physicalid, in order; an id that names no business object throws. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
			StringList selects) throws MatrixException {
		BusinessObjectWithSelectList result = new BusinessObjectWithSelectList();
		for (Map<String, String> values : context.select("businessobject", ids, selects))
			result.add(new BusinessObjectWithSelect(values));
		return result;
	}
}
