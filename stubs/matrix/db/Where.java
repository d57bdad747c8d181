// Part of the stand-in for the server's Java API (see README): a where expression, evaluated on
// one object at a time. Operands are selects or 'literals'; operators ==, ~~ (case-insensitive
// match with * and ?), matchlist 'list' 'separator', && and ||, with parentheses.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Parses the expression into tokens once, then for each object walks them by recursive descent: ||
 * over && over comparisons or parenthesised groups. Bare tokens are read as selects on that
 * object. Both sides of && and || are always evaluated, and a leftover or misplaced token throws
 * MatrixException.
 */
class Where {

	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|==|~~|&&|\\|\\||[(),]|[^\\s'=~&|(),]+)");

	private final Context _context;
	private final String _sExpression;
	private final List<String> _tokens = new ArrayList<String>();
	private Map<String, String> _object;
	private int _nPos;

	Where(Context context, String sExpression) throws MatrixException {
		_context = context;
		_sExpression = sExpression == null ? "" : sExpression.trim();
		Matcher matcher = TOKEN.matcher(_sExpression);
		for (int nPos = 0; nPos < _sExpression.length(); nPos = matcher.end()) {
			if (!matcher.region(nPos, _sExpression.length()).lookingAt())
				throw error();
			_tokens.add(matcher.group(1));
		}
	}

	/** An empty expression matches every object. */
	boolean matches(Map<String, String> object) throws MatrixException {
		if (_tokens.isEmpty())
			return true;
		_object = object;
		_nPos = 0;
		boolean bMatches = or();
		if (_nPos != _tokens.size())
			throw error();
		return bMatches;
	}

	private boolean or() throws MatrixException {
		boolean bResult = and();
		while (accept("||"))
			bResult |= and();
		return bResult;
	}

	private boolean and() throws MatrixException {
		boolean bResult = comparison();
		while (accept("&&"))
			bResult &= comparison();
		return bResult;
	}

	private boolean comparison() throws MatrixException {
		if (accept("(")) {
			boolean bResult = or();
			if (!accept(")"))
				throw error();
			return bResult;
		}
		String sLeft = operand();
		if (accept("=="))
			return sLeft.equals(operand());
		if (accept("~~"))
			return sLeft.matches("(?is)" + globToRegex(operand()));
		if (accept("matchlist")) {
			String sList = operand();
			accept(",");
			return Arrays.asList(sList.split(Pattern.quote(operand()))).contains(sLeft);
		}
		throw error();
	}

	private String operand() throws MatrixException {
		if (_nPos >= _tokens.size())
			throw error();
		String sToken = _tokens.get(_nPos++);
		if (sToken.startsWith("'"))
			return sToken.substring(1, sToken.length() - 1);
		if (sToken.matches("[(),]|==|~~|&&|\\|\\|"))
			throw error();
		return _context.select(_object, sToken);
	}

	private boolean accept(String sToken) {
		if (_nPos < _tokens.size() && _tokens.get(_nPos).equals(sToken)) {
			_nPos++;
			return true;
		}
		return false;
	}

	private static String globToRegex(String sPattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : sPattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		return regex.toString();
	}

	private MatrixException error() {
		return new MatrixException("Invalid where expression [" + _sExpression + "]");
	}
}
