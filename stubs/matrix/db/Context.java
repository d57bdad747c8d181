// Part of the stand-in for the server's Java API (see README): a connection to the database, which
// here is a text file read whole when the context is created. It also computes the selects.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Context {

	/** Joins the values of a select that gives several. */
	static final String VALUE_SEPARATOR = "\u0007";

	private static final Pattern ELEMENT_SEL = Pattern.compile("element\\[(\\d+)\\]\\.(.+)");
	private static final Pattern TO_FROM_SEL = Pattern.compile("to\\[([^\\]]+)\\]\\.from\\.(.+)");
	private static final Pattern PATHS_SEL = Pattern.compile("paths\\[([^\\]]+)\\]\\.path\\.(.+)");

	/** Every object of the file, in file order; the key "kind" holds businessobject, connection or path. */
	private final List<Map<String, String>> _objects = new ArrayList<Map<String, String>>();

	public Context(String sDatabaseFile) throws IOException {
		for (String sLine : Files.readAllLines(Paths.get(sDatabaseFile))) {
			String[] words = sLine.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			Map<String, String> object = new HashMap<String, String>();
			object.put("kind", words[0].equals("bus") ? "businessobject" : words[0].equals("rel") ? "connection" : words[0]);
			for (int i = 1; i < words.length; i++) {
				int nEqual = words[i].indexOf('=');
				if (nEqual < 0)
					throw new IOException("key=value expected, not [" + words[i] + "] in: " + sLine);
				object.put(words[i].substring(0, nEqual), words[i].substring(nEqual + 1));
			}
			_objects.add(object);
		}
	}

	/** Reads only: there is nothing to roll back. */
	public void start(boolean bUpdate) {
	}

	public void commit() {
	}

	/** The object whose id or physicalid this is, or null. */
	Map<String, String> find(String sId) {
		for (Map<String, String> object : _objects)
			if (sId.equals(object.get("id")) || sId.equals(object.get("physicalid")))
				return object;
		return null;
	}

	/** Objects of one kind and type that match the where expression, ordered by the orderBy selects. */
	List<Map<String, String>> find(String sKind, String sType, String sWhere, StringList orderBy) throws MatrixException {
		Where where = new Where(this, sWhere);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> object : _objects)
			if (sKind.equals(object.get("kind")) && sType.equals(object.get("type")) && where.matches(object))
				result.add(object);
		if (orderBy != null)
			for (int i = orderBy.size() - 1; i >= 0; i--) {
				String sOrderSel = orderBy.get(i);
				result.sort(Comparator.comparing((Map<String, String> object) -> select(object, sOrderSel)));
			}
		return result;
	}

	/** The selected values of each object named by an id or physicalid; one that names none of the kind throws. */
	List<Map<String, String>> select(String sKind, String[] ids, StringList selects) throws MatrixException {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (String sId : ids) {
			Map<String, String> object = find(sId);
			if (object == null || !sKind.equals(object.get("kind")))
				throw new MatrixException("No " + sKind + " [" + sId + "]");
			result.add(select(object, selects));
		}
		return result;
	}

	/** The values of the selects on one object, keyed by select. */
	Map<String, String> select(Map<String, String> object, StringList selects) {
		Map<String, String> values = new HashMap<String, String>();
		for (String sSelect : selects)
			values.put(sSelect, select(object, sSelect));
		return values;
	}

	/** The value of one select on an object: "" for none, several joined with VALUE_SEPARATOR. */
	String select(Map<String, String> object, String sSelect) {
		Matcher matcher;
		if (sSelect.startsWith("from.") && object.containsKey("from"))
			return select(findOrMissing(object.get("from")), sSelect.substring("from.".length()));
		if (sSelect.startsWith("owner.") && object.containsKey("owner"))
			return select(findOrMissing(object.get("owner")), sSelect.substring("owner.".length()));
		if ((matcher = ELEMENT_SEL.matcher(sSelect)).matches()) {
			String[] elements = object.getOrDefault("element", "").split(",");
			int nElement = Integer.parseInt(matcher.group(1));
			return nElement < elements.length ? select(findOrMissing(elements[nElement]), matcher.group(2)) : "";
		}
		if ((matcher = TO_FROM_SEL.matcher(sSelect)).matches())
			return selectAll("connection", matcher.group(1), "to", object, "from", matcher.group(2));
		if ((matcher = PATHS_SEL.matcher(sSelect)).matches())
			return selectAll("path", matcher.group(1), "owner", object, null, matcher.group(2));
		return object.getOrDefault(sSelect, "");
	}

	/**
	 * The select on every object of a kind and type whose sLinkKey names the target, or on the object
	 * that its sHopKey names.
	 */
	private String selectAll(String sKind, String sType, String sLinkKey, Map<String, String> target, String sHopKey,
			String sSelect) {
		List<String> values = new ArrayList<String>();
		for (Map<String, String> object : _objects)
			if (sKind.equals(object.get("kind")) && sType.equals(object.get("type"))
					&& object.getOrDefault(sLinkKey, "").equals(target.get("physicalid")))
				values.add(select(sHopKey == null ? object : findOrMissing(object.get(sHopKey)), sSelect));
		return String.join(VALUE_SEPARATOR, values);
	}

	/** An object not in the file still gives its physicalid, and "" for the rest. */
	private Map<String, String> findOrMissing(String sPid) {
		Map<String, String> object = find(sPid);
		return object != null ? object : Map.of("physicalid", sPid);
	}
}
