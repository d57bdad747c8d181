// Part of the stand-in for the server's Java API (see README): iterates over a RelationshipQuery's results.
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends ResultIterator<RelationshipWithSelect> {

	RelationshipQueryIterator(List<RelationshipWithSelect> results) {
		super(results);
	}
}
