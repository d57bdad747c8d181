// Part of the stand-in for the server's Java API (see README): iterates over a PathQuery's results.
package matrix.db;

import java.util.List;

public class PathQueryIterator extends ResultIterator<PathWithSelect> {

	PathQueryIterator(List<PathWithSelect> results) {
		super(results);
	}
}
