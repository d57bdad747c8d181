// Part of the stand-in for the server's Java API (see README): a query of connections.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery extends ObjectQuery {

	public void setRelationshipType(String sType) {
		_sType = sType;
	}

	/** Every result at once: the page size changes nothing. */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short nPageSize)
			throws MatrixException {
		return getIterator(context, selects, nPageSize, null);
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short nPageSize,
			StringList orderBy) throws MatrixException {
		List<RelationshipWithSelect> results = new ArrayList<RelationshipWithSelect>();
		for (Map<String, String> object : find(context, "connection", orderBy))
			results.add(new RelationshipWithSelect(context.select(object, selects)));
		return new RelationshipQueryIterator(results);
	}
}
