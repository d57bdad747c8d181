// Part of the stand-in for the server's Java API (see README): what a query of business objects
// and one of connections share. One vault: the vault pattern changes nothing.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class ObjectQuery {

	String _sType = "";
	private String _sWhere = "";

	public void open(Context context) {
	}

	/** Nothing is held open here. */
	public void close(Context context) {
	}

	public void setVaultPattern(String sVaultPattern) {
	}

	public void setWhereExpression(String sWhere) {
		_sWhere = sWhere;
	}

	/** The matching objects of the kind and type, ordered by the orderBy selects when given. */
	List<Map<String, String>> find(Context context, String sKind, StringList orderBy) throws MatrixException {
		return context.find(sKind, _sType, _sWhere, orderBy);
	}
}
