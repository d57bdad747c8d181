/*
 * Gives the tests a way to run the checker and rename programs on a small text database. The
 * static helpers build its lines, context writes them to a temporary file and clears earlier
 * output, args appends the output options, and capture runs the program with System.out
 * redirected. Capture then loads stdout, the trace and the MQL into fields that the test reads.
 * Each run overwrites these three fields, so a test asserts on one run before starting the next.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/**
 * Runs a program as the server does: a Context on a database file written by the test, the JPO
 * created with (context, args), then mxMain(context, args), tracing and writing MQL to temporary
 * files.
 */
abstract class JpoRun
{
    /**
     * JUnit fills this with a new directory for each test; several runs in one test share it,
     * which is why context deletes the previous trace and MQL files.
     */
    @TempDir
    Path _dir;
    /**
     * Null when the program wrote no trace file, as for -help or a failed option scan.
     */
    String _sTrace;
    String _sMql;
    String _sStdout;

    static String ref(String pid, String mid, String pgp, String pmr)
    {
        // The physicalid is the pid itself, and id, logicalid and name derive from it, so
        // ref("R1", "M1", "TRUE", "FALSE") gives id=idR1, logicalid=LR1 and name=RefR1. The major
        // id is passed in so that two references can share one, and pgp and pmr become the two
        // flag attributes.
        return "bus id=id" + pid + " physicalid=" + pid + " logicalid=L" + pid + " majorid=" + mid
                + " type=LPAbstractReference name=Ref" + pid + " revision=A majorrevision=A minororder=0"
                + " attribute[LPAbstractReference.V_hasPGPRep]=" + pgp
                + " attribute[LPAbstractReference.V_hasInstanciationDefinition]=" + pmr + "\n";
    }

    static String inst(String pid, String from, String to, String pgp, String pmr)
    {
        // from and to take the physicalids of references, and the major id is always M plus the
        // pid, so no two instances share one.
        return "rel id=id" + pid + " physicalid=" + pid + " logicalid=L" + pid + " majorid=M" + pid
                + " type=LPAbstractInstance from=" + from + " to=" + to
                + " attribute[LPAbstractInstance.V_hasPGPRep]=" + pgp
                + " attribute[LPAbstractInstance.V_hasInstanciationValue]=" + pmr + "\n";
    }

    /** A private rep aggregated under the owners, scoping scopingPid through a Role 210 path. */
    static String rep(String pid, String discipline, String scopingPid, String... owners)
    {
        // The path line makes the scoping object, given by physicalid, the element of the rep's
        // Role 210 path; that object may be absent from the database.
        String sLines = "bus id=id" + pid + " physicalid=" + pid + " logicalid=L" + pid + " majorid=M" + pid
                + " type=LPPrivateRepReference name=rep" + pid + " revision=A majorrevision=A minororder=0"
                + " attribute[PLMEntity.V_discipline]=" + discipline + " attribute[PLMEntity.PLM_ExternalID]=ext" + pid + "\n"
                + "path id=idS" + pid + " physicalid=S" + pid + " type=SemanticRelation owner=" + pid
                + " element=" + scopingPid + " attribute[Role]=210\n";
        // With no owners the rep gets no LPPrivateRepInstance connection at all; with two, it is
        // aggregated under both.
        for (String owner : owners)
            sLines += "rel id=idA" + pid + owner + " physicalid=A" + pid + owner + " type=LPPrivateRepInstance from=" + owner + " to=" + pid + "\n";
        return sLines;
    }

    void runChecker(String database, String... args) throws Exception
    {
        Context context = context(database);
        String[] argv = args(args);
        // The int that mxMain returns is dropped; only the output and any exception reach the
        // test.
        capture(() -> new VPLMPrdPrivateRepChecker_mxJPO(context, argv).mxMain(context, argv));
    }

    void runRename(String database, String... args) throws Exception
    {
        Context context = context(database);
        String[] argv = args(args);
        capture(() -> new VPLMPrdPrivateRepRename_mxJPO(context, argv).mxMain(context, argv));
    }

    static int count(String text, String part)
    {
        // A limit of -1 keeps trailing empty strings, so a match at the very end still counts:
        // count("a;b;", ";") splits into a, b and "" and gives 3 - 1 = 2. Quoting makes part
        // literal rather than a regex.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private Context context(String database) throws Exception
    {
        Path file = _dir.resolve("test.db");
        Files.writeString(file, database);
        // Without these deletes, a run that writes no file would leave the previous run's file to
        // be read back.
        Files.deleteIfExists(_dir.resolve("trace.txt"));
        Files.deleteIfExists(_dir.resolve("fix.mql"));
        return new Context(file.toString());
    }

    private String[] args(String... args)
    {
        List<String> argv = new ArrayList<String>(Arrays.asList(args));
        // Both files always go into the temporary directory, after the caller's options.
        argv.addAll(List.of("-outputFile", _dir.resolve("trace.txt").toString(), "-mqlFile", _dir.resolve("fix.mql").toString()));
        return argv.toArray(new String[0]);
    }

    interface Program
    {
        int run() throws Exception;
    }

    private void capture(Program program) throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, so everything printed reaches the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try
        {
            program.run();
        }
        finally
        {
            // Restored even when the program throws. In that case the exception propagates and the
            // three fields below keep the values of the previous run.
            System.setOut(stdout);
        }
        _sStdout = captured.toString();
        Path trace = _dir.resolve("trace.txt"), mql = _dir.resolve("fix.mql");
        _sTrace = Files.exists(trace) ? Files.readString(trace) : null;
        _sMql = Files.exists(mql) ? Files.readString(mql) : null;
    }
}
