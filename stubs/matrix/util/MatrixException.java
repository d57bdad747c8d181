// Part of the stand-in for the server's Java API (see README): what the database reports as failed.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String sMessage) {
		super(sMessage);
	}
}
