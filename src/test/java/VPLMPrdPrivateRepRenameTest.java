/*
 * Runs the rename program on four reps and reads the renames from the MQL script. P1 to P3 carry
 * their name as external id, and P4 does not. The tests expect only reps named by their external
 * id to be renamed, to a 32-digit hex name that is the same for reps sharing a logical id. All
 * renames must come inside one transaction.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VPLMPrdPrivateRepRenameTest extends JpoRun
{
    /** P1, P2 and P3 have PLM_ExternalID equal to their name, P1 and P2 share a logical id. */
    static final String DATABASE =
          rep("P1", "PGPRep", "R1", "R1").replace("LP1", "LA").replace("extP1", "repP1")
        + rep("P3", "PGPRep", "R1", "R1").replace("extP3", "repP3")
        + rep("P2", "PGPRep", "R1", "R1").replace("LP2", "LA").replace("extP2", "repP2")
        + rep("P4", "PGPRep", "R1", "R1");

    /**
     * Group 1 is the renamed object's id and group 2 its new name, 32 lowercase hex digits.
     */
    static final Pattern MOD = Pattern.compile("mod bus (\\S+) name ([0-9a-f]{32});\n");

    @Test
    void allPrivateRepRenamesThoseNamedByTheirExternalId() throws Exception
    {
        runRename(DATABASE, "-allPrivateRep");

        Matcher matcher = MOD.matcher(_sMql);
        String sCommands = "";
        String[] names = new String[3];
        for (int i = 0; i < 3; i++)
        {
            assertTrue(matcher.find(), _sMql);
            sCommands += matcher.group(1) + " ";
            names[i] = matcher.group(2);
        }
        assertEquals(3, count(_sMql, "mod bus"), _sMql);
        // The expected order is P1, P2, P3, not the order of the database file.
        assertEquals("idP1 idP2 idP3 ", sCommands);
        // P1 and P2 share logical id LA and get one name, while P3 gets another.
        assertEquals(names[0], names[1]);
        assertNotEquals(names[0], names[2]);
        assertTrue(_sMql.indexOf("start transaction") < _sMql.indexOf("mod bus"), _sMql);
        assertTrue(_sMql.lastIndexOf("mod bus") < _sMql.indexOf("commit transaction"), _sMql);
    }

    @Test
    void privateRepPidRenamesOnlyThose() throws Exception
    {
        // P4 is asked for but is skipped, because its external id differs from its name. The
        // option may be repeated.
        runRename(DATABASE, "-privateRepPid", "P3", "-privateRepPid", "P4", "-privateRepPid", "P1");
        assertEquals(2, count(_sMql, "mod bus"), _sMql);
        assertTrue(_sMql.contains("mod bus idP1 name ") && _sMql.contains("mod bus idP3 name "), _sMql);

        // With no selection option the program prints a failure and writes neither file.
        runRename(DATABASE);
        assertTrue(_sStdout.contains(" THE COMMAND FAILED "), _sStdout);
        assertNull(_sMql);
        assertNull(_sTrace);
    }
}
