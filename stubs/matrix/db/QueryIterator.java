// Part of the stand-in for the server's Java API (see README): iterates over a Query's results.
package matrix.db;

import java.util.List;

public class QueryIterator extends ResultIterator<BusinessObjectWithSelect> {

	QueryIterator(List<BusinessObjectWithSelect> results) {
		super(results);
	}
}
