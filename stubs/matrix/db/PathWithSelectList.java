// Part of the stand-in for the server's Java API (see README): selected paths.
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {
}
