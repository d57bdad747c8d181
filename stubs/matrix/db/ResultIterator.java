// Part of the stand-in for the server's Java API (see README): hands out a query's results.
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

class ResultIterator<T> {

	private final Iterator<T> _results;

	ResultIterator(List<T> results) {
		_results = results.iterator();
	}

	public boolean hasNext() {
		return _results.hasNext();
	}

	public T next() throws MatrixException {
		if (!_results.hasNext())
			throw new MatrixException("No more results");
		return _results.next();
	}

	public void close() {
	}
}
