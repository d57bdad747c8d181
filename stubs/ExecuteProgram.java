// Stand-in for the server's part of running a program (see README): opens the database file,
// creates <program>_mxJPO with (context, options), calls its mxMain and exits with what it returns.
// Usage: java -cp target/classes ExecuteProgram <database file> <program> [options...]
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {

	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		String[] options = Arrays.copyOfRange(args, 2, args.length);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object jpo = program.getConstructor(Context.class, String[].class).newInstance(context, options);
		System.exit((Integer) program.getMethod("mxMain", Context.class, String[].class).invoke(jpo, context, options));
	}
}
