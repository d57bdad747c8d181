// Part of the stand-in for the server's Java API (see README): a query of business objects.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query extends ObjectQuery {

	public void setBusinessObjectType(String sType) {
		_sType = sType;
	}

	/** Every result at once: the page size changes nothing. */
	public QueryIterator getIterator(Context context, StringList selects, short nPageSize) throws MatrixException {
		return getIterator(context, selects, nPageSize, null);
	}

	public QueryIterator getIterator(Context context, StringList selects, short nPageSize, StringList orderBy)
			throws MatrixException {
		List<BusinessObjectWithSelect> results = new ArrayList<BusinessObjectWithSelect>();
		for (Map<String, String> object : find(context, "businessobject", orderBy))
			results.add(new BusinessObjectWithSelect(context.select(object, selects)));
		return new QueryIterator(results);
	}
}
