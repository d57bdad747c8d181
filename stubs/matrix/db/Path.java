// Part of the stand-in for the server's Java API (see README): reads paths by id.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {

	/** One result per id or physicalid, in order; an id that names no path throws. The flag changes nothing. */
	public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects,
			boolean bIgnored) throws MatrixException {
		PathWithSelectList result = new PathWithSelectList();
		for (Map<String, String> values : context.select("path", ids, selects))
			result.add(new PathWithSelect(values));
		return result;
	}
}
