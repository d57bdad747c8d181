/*
 * Runs the private rep checker on databases built with JpoRun's helpers and checks the trace text
 * and the MQL fix script. The first group covers each job option and the selection options, the
 * second the individual corruption rules and their fixability. The last tests call the option
 * scanner and the where clause builders directly. Corruption codes and summary lines are matched
 * as literal text, so any change to the trace format shows up here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.util.MatrixException;

class VPLMPrdPrivateRepCheckerTest extends JpoRun
{
    //-----------------------------------------------------------------------------
    // One test a job
    //
    @Test
    void allRefFindsReferenceWithoutItsPrivateRep() throws Exception
    {
        // R1's PGP rep P1 is aggregated under R1 and scopes it, while R2 claims a PGP rep and has
        // none. Only R2 is therefore reported as COR_UNI_10, and its fix clears the flag.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + rep("P1", "PGPRep", "R1", "R1")
                 + ref("R2", "M2", "TRUE", "FALSE"), "-allRef");

        assertTrue(_sTrace.contains("2 Reference checked"), _sTrace);
        assertTrue(_sTrace.contains("1 corruptions detected"), _sTrace);
        assertEquals(1, count(_sTrace, "COR_UNI_10"), _sTrace);
        assertTrue(_sTrace.contains("COR_UNI_10 ScopingObject[LPAbstractReference RefR2 A / R2"), _sTrace);
        assertTrue(_sMql.contains("\nmod bus R2 LPAbstractReference.V_hasPGPRep FALSE;\n"), _sMql);
    }

    @Test
    void allInstFindsInstanceWithoutItsPrivateRep() throws Exception
    {
        // Both instances claim a PGP rep, but only I2 has one scoping it. The single corruption is
        // I1, fixed through mod connection rather than mod bus.
        runChecker(ref("R1", "M1", "FALSE", "FALSE") + ref("R2", "M2", "FALSE", "FALSE")
                 + inst("I1", "R1", "R2", "TRUE", "FALSE")
                 + inst("I2", "R1", "R2", "TRUE", "FALSE") + rep("P2", "PGPRep", "I2", "R1"), "-allInst");

        assertTrue(_sTrace.contains("2 Instances checked"), _sTrace);
        assertTrue(_sTrace.contains("1 corruptions detected"), _sTrace);
        assertEquals(1, count(_sTrace, "COR_"), _sTrace);
        assertTrue(_sMql.contains("\nmod connection I1 LPAbstractInstance.V_hasPGPRep FALSE;\n"), _sMql);
    }

    @Test
    void allPrivateRepFindsMissingScopingObjectAndWarnsOfNoOwner() throws Exception
    {
        // P1 scopes X9, which is not in the database, so it is reported and deleted. P2 has no
        // owner and draws only a warning, which the summary does not count: one corruption in all.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + rep("P1", "PGPRep", "X9", "R1")
                 + rep("P2", "PGPRep", "R1"), "-allPrivateRep");

        assertTrue(_sTrace.contains("2 PrivateReps checked"), _sTrace);
        assertTrue(_sTrace.contains("COR_NOSO PrivateRep[PGPRep repP1 A / P1"), _sTrace);
        assertTrue(_sTrace.contains("COR_AGG_NO (warning) PrivateRep[PGPRep repP2 A / P2"), _sTrace);
        assertTrue(_sTrace.contains("1 corruptions detected"), _sTrace);
        assertTrue(_sMql.contains("\ndelete bus P1;\n"), _sMql);
    }

    @Test
    void selectionOptions() throws Exception
    {
        String database = ref("R1", "M1", "TRUE", "FALSE") + rep("P1", "PGPRep", "R1", "R1")
                        + ref("R2", "M2", "TRUE", "FALSE") + ref("R3", "M3", "TRUE", "FALSE")
                        + inst("I1", "R1", "R2", "TRUE", "FALSE");

        // With no job option all three jobs run. R2 and R3 lack their PGP reps and I1 lacks its
        // rep, which gives 3 corruptions.
        runChecker(database);
        assertTrue(_sTrace.contains("3 Reference checked\n1 Instances checked\n1 PrivateReps checked\n3 corruptions detected"), _sTrace);

        // M9 matches no reference, and the name filter matches RefR2 despite its case. This leaves
        // one reference out of three.
        runChecker(database, "-listMidRef", "M1,M2,M9", "-nameFilter", "rEFr2");
        assertTrue(_sTrace.contains("1 Reference checked\n1 corruptions detected"), _sTrace);
        assertTrue(_sTrace.contains("COR_UNI_10 ScopingObject[LPAbstractReference RefR2"), _sTrace);

        // -help wins over -allRef: the syntax goes to stdout and neither file is written.
        runChecker(database, "-allRef", "-help");
        assertTrue(_sStdout.contains("Syntax: VPLMPrdPrivateRepChecker"), _sStdout);
        assertNull(_sTrace);
        assertNull(_sMql);
    }

    //-----------------------------------------------------------------------------
    // Rules
    //
    @Test
    void aggregation() throws Exception
    {
        // P1 is aggregated under R1 and R3 and scopes R1, and R1 is not reported at all. P2 scopes
        // R2 but hangs only under R3, which gives the unfixable COR_AGG_BAD. R2 is also reported
        // as lacking its PGP rep, for 2 corruptions.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + ref("R3", "M3", "FALSE", "FALSE")
                 + rep("P1", "PGPRep", "R1", "R1", "R3")
                 + ref("R2", "M2", "TRUE", "FALSE") + rep("P2", "PGPRep", "R2", "R3"), "-allRef");

        assertTrue(_sTrace.contains("COR_AGG_BAD PrivateRep[PGPRep repP2 A / P2,LP2,MP2] ScopingObject[LPAbstractReference RefR2 A / R2,LR2,M2]"
                                    + " - PrivateRep aggregated under [R3] Owner should be [R2] [NOT FIXABLE]"), _sTrace);
        assertTrue(_sTrace.contains("COR_UNI_10 ScopingObject[LPAbstractReference RefR2"), _sTrace);
        assertFalse(_sTrace.contains("RefR1"), _sTrace);
        assertTrue(_sTrace.contains("2 corruptions detected"), _sTrace);
    }

    @Test
    void discipline() throws Exception
    {
        // A rep with discipline Drawing is reported, and R1 is then still reported as lacking its
        // PGP rep.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + rep("P1", "Drawing", "R1", "R1"), "-allRef");

        assertTrue(_sTrace.contains("COR_DIS PrivateRep[Drawing repP1 A / P1"), _sTrace);
        assertTrue(_sTrace.contains("COR_UNI_10 ScopingObject[LPAbstractReference RefR1"), _sTrace);
        assertTrue(_sTrace.contains("2 corruptions detected"), _sTrace);
    }

    @Test
    void unicityFromScopingObject() throws Exception
    {
        // R1 has the PMR flag FALSE but holds an InstanciationDefinition rep, which gives
        // COR_UNI_01 and one disconnect. R2 holds two InstanciationValue reps, which gives
        // COR_UNI_0N with both disconnected. R3 holds two PGP reps under a TRUE flag, which gives
        // COR_UNI_1N, reported but not fixed.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + rep("P1", "PGPRep", "R1", "R1") + rep("Q1", "InstanciationDefinition", "R1", "R1")
                 + ref("R2", "M2", "TRUE", "FALSE") + rep("P2", "PGPRep", "R2", "R2")
                 + rep("Q2", "InstanciationValue", "R2", "R2") + rep("Q3", "InstanciationValue", "R2", "R2")
                 + ref("R3", "M3", "TRUE", "FALSE") + rep("P4", "PGPRep", "R3", "R3") + rep("P5", "PGPRep", "R3", "R3"), "-allRef");

        assertTrue(_sTrace.contains("COR_UNI_01 ScopingObject[LPAbstractReference RefR1 A / R1,LR1,M1] Activity[PMR]"
                                    + " PrivateRep[InstanciationDefinition repQ1 A / Q1,LQ1,MQ1] - PrivateRep not expected\n"), _sTrace);
        assertTrue(_sMql.contains("\ndisconnect bus R1 relationship LPPrivateRepInstance to Q1 preserve;\n"), _sMql);
        assertTrue(_sTrace.contains("COR_UNI_0N ScopingObject[LPAbstractReference RefR2 A / R2,LR2,M2] Activity[PMR] PrivateReps[Q2;Q3] - Too many (2)\n"), _sTrace);
        assertTrue(_sMql.contains("\ndisconnect bus R2 relationship LPPrivateRepInstance to Q2 preserve;"
                                  + "\ndisconnect bus R2 relationship LPPrivateRepInstance to Q3 preserve;\n"), _sMql);
        assertTrue(_sTrace.contains("COR_UNI_1N ScopingObject[LPAbstractReference RefR3 A / R3,LR3,M3] Activity[PGP] PrivateReps[P4;P5]"
                                    + " - Too many PrivateReps (2) [NOT FIXABLE]"), _sTrace);
        assertTrue(_sTrace.contains("3 corruptions detected"), _sTrace);
    }

    @Test
    void unicityFromSinglePrivateRepCannotBeFixed() throws Exception
    {
        // Seen from the rep side, a valid PGP rep under a FALSE flag is reported for a recheck of
        // its scoping object, and no disconnect is written.
        runChecker(ref("R1", "M1", "FALSE", "TRUE") + rep("P1", "PGPRep", "R1", "R1"), "-allPrivateRep");

        assertTrue(_sTrace.contains("COR_UNI_01 ScopingObject[LPAbstractReference RefR1 A / R1,LR1,M1] Activity[PGP] PrivateRep[PGPRep repP1 A / P1,LP1,MP1]"
                                    + " - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked ! [NOT FIXABLE]"), _sTrace);
        assertFalse(_sMql.contains("disconnect"), _sMql);
        assertTrue(_sTrace.contains("1 corruptions detected"), _sTrace);
    }

    @Test
    void minorRevisionsAreSkippedAsOneFamily() throws Exception
    {
        // R1 and R2 share major id M1, and the checker ignores them both as minor data. Nothing is
        // checked or reported.
        runChecker(ref("R1", "M1", "TRUE", "FALSE") + ref("R2", "M1", "TRUE", "FALSE"), "-allRef");

        assertFalse(_sTrace.contains("COR_"), _sTrace);
        assertTrue(_sTrace.contains("Minor data ignored\nNo object checked\nNo corruption detected"), _sTrace);
    }

    @Test
    void failedQueryFailsTheRun()
    {
        // The quote in the name ends the literal early, so the where clause is invalid.
        String database = ref("R1", "M1", "TRUE", "FALSE") + inst("I1", "R1", "R1", "TRUE", "FALSE");
        // Each job builds its own where clause, so both jobs must fail on the same bad filter.
        for (String sOption : new String[] {"-allRef", "-allInst"})
            assertThrows(MatrixException.class, () -> runChecker(database, sOption, "-nameFilter", "d'Arc"), sOption);
    }

    @Test
    void optionParsing() throws Exception
    {
        // Null context and args are enough here: scanning options and building clauses do not
        // reach the database.
        VPLMPrdPrivateRepChecker_mxJPO checker = new VPLMPrdPrivateRepChecker_mxJPO(null, null);
        checker.scanDefaultArgs(new String[] {"-pagesize", "500", "-verboselvl", "3"});
        // The page size is a static field shared by every checker. The test expects 500 to be
        // stored as 300.
        assertEquals(300, VPLMPrdAbstractChecker._nPageSizeForIter);
        assertEquals(3, VPLMPrdAbstractChecker._nVerboseLvl);
        checker.scanDefaultArgs(new String[0]);
    }

    @Test
    void whereClauseBuilders()
    {
        VPLMPrdPrivateRepChecker_mxJPO checker = new VPLMPrdPrivateRepChecker_mxJPO(null, null);
        // The list and its separator are two literals side by side: 'a1,b2' followed by ','.
        assertEquals("physicalid matchlist 'a1,b2'','", checker.buildMatchlistWhereClause("physicalid", List.of("a1", "b2")));
        // The filter is ANDed onto the existing clause and matches either the name or V_Name
        // against *abc*, ignoring case.
        assertEquals("x && (name ~~ '*abc*' || attribute[PLMEntity.V_Name] ~~ '*abc*')", checker.appendNameFilterWhereClause("x", "abc"));
        // With no existing clause the filter stands alone. An empty MID list or a null name leaves
        // the clause unchanged.
        assertEquals("majorid matchlist 'M1,M2'','", checker.appendMIDFilterWhereClause(null, "M1,M2"));
        assertEquals("x", checker.appendMIDFilterWhereClause("x", ""));
        assertEquals("x", checker.appendNameFilterWhereClause("x", null));
    }
}
