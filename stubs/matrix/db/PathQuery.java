// Part of the stand-in for the server's Java API (see README): a query of paths by their last element.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery {

	/** Paths whose last element is one of the given physicalids. */
	public static final int ENDS_WITH_ANY = 1;

	private String _sPathType = "";
	private List<String> _endPids = new ArrayList<String>();

	public void setVaultPattern(String sVaultPattern) {
	}

	public void setPathType(String sPathType) {
		_sPathType = sPathType;
	}

	public void setCriterion(int nCriterion, List<String> pids) {
		_endPids = pids;
	}

	/** Every result at once: the page size and the flag change nothing. */
	public PathQueryIterator getIterator(Context context, StringList selects, short nPageSize, StringList orderBy,
			boolean bIgnored) throws MatrixException {
		List<PathWithSelect> results = new ArrayList<PathWithSelect>();
		for (Map<String, String> path : context.find("path", _sPathType, null, orderBy)) {
			String[] elements = path.getOrDefault("element", "").split(",");
			if (_endPids.contains(elements[elements.length - 1]))
				results.add(new PathWithSelect(context.select(path, selects)));
		}
		return new PathQueryIterator(results);
	}
}
