import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * Finds LPPrivateRepReference objects whose PLM_ExternalID equals their name, and traces or writes
 * MQL renaming them to fresh UUIDs.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class VPLMPrdPrivateRepRename_mxJPO extends VPLMPrdAbstractPrivateRepChecker {

	private List<String> _listUserPrivateRepPID;
	private boolean _bAllPrivateRep;

	/**
	 * Created by the server with its context and the program's arguments; mxMain does the work.
	 */
	public VPLMPrdPrivateRepRename_mxJPO(Context context, String[] args) {
	}

	/**
	 * Scan Arguments of Main method.
	 *
	 * @param args Arguments
	 *
	 * @return <code>true</code> if the arguments are good ; <code>false</code>
	 *         otherwise.
	 *
	 * @throws Exception
	 * @throws IOException
	 */
	private boolean scanArgs(String[] args) throws Exception, IOException {

		// Returns false after -help, or when neither -allPrivateRep nor -privateRepPid is given.
		// With only -h, both the syntax and the failure text are printed.
		boolean bProgramMustContinue = true;

		scanDefaultArgs(args);

		_bAllPrivateRep = false;
		// Flush the elements previously set, if it exists
		if (_listUserPrivateRepPID != null)
			_listUserPrivateRepPID = null;

		for (int i = 0; i < args.length; i++) {

			if ("-allPrivateRep".equals(args[i])) {
				// Get all private rep
				_bAllPrivateRep = true;

			} else if ("-privateRepPid".equals(args[i]) && i + 1 < args.length) {

				// Created lazily, so null means no -privateRepPid was given. The option may repeat
				// and values accumulate.
				if (_listUserPrivateRepPID == null)
					_listUserPrivateRepPID = new ArrayList<String>();

				_listUserPrivateRepPID.add(args[++i]);

			} else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
				System.out.println(
						"Syntax: VPLMPrdPrivateRepRename_mxJPO [-verbose | -superverbose | -verboselvl] [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] [-outputFile file] [-mqlFile file] [-h|-help]");
				bProgramMustContinue = false;
			}

		}

		if (!_bAllPrivateRep && _listUserPrivateRepPID == null) {

			System.out.println(" THE COMMAND FAILED ");
			System.out.println(
					" Please specify at least one option between : [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck]");
			System.out.println(
					"Syntax: VPLMPrdPrivateRepRename_mxJPO [-verbose | -superverbose | -verboselvl] [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] [-outputFile file] [-mqlFile file] [-h|-help]");
			bProgramMustContinue = false;
		}

		return bProgramMustContinue;
	}

	/**
	 * Find the Private Representations with unique LPPrivateRepReference naming and
	 * return the corresponding list
	 *
	 * @param pContext Matrix Context
	 *
	 * @return A list of {@link VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep}
	 *
	 * @throws MatrixException
	 * @throws IOException
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	protected List<VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep> queryPrivateRepsWithUniqueNaming(
			Context pContext) throws matrix.util.MatrixException, IOException {

		checkerMessage("*** Query PrivateReps with a unique naming...", 1, true);

		// A list of PointingPrivateRep to return
		List<VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep> pointingPrivateRepList = new ArrayList<VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep>();

		// This transaction is committed in the finally block, whether or not the query succeeds.
		pContext.start(false);
		QueryIterator objItr = null;
		Query query = new Query();

		try {
			query.open(pContext);
			query.setBusinessObjectType("LPPrivateRepReference");
			query.setVaultPattern("*");

			StringList objectSelects = getSelectAttributesForPrivateReps(false);

			// find the PrivateRep with attribute[PLMExternalID] == Name
			String whereExpression = "attribute[" + ATTR_PLM_EXTERNALID + "]==name";

			// Check if user specified private rep in parameters
			if (!_bAllPrivateRep) {
				// For pids A and B this builds "physicalid matchlist 'A,B' ','". Substring drops
				// the trailing comma, and the last quoted string is the separator.
				whereExpression += " && physicalid matchlist '";
				for (String pid : _listUserPrivateRepPID) {
					whereExpression += pid + ",";
				}
				whereExpression = whereExpression.substring(0, whereExpression.length() - 1);
				whereExpression += "' ";
				whereExpression += "','";
			}
			query.setWhereExpression(whereExpression);

			int nNumPrivateRep = 0;

			StringList expandSelectList = new StringList();
			expandSelectList.add(MATRIX_LID);
			// The page size is at most 300, so the short cast cannot overflow.
			objItr = query.getIterator(pContext, objectSelects, (short) _nPageSizeForIter, expandSelectList);
			if (!objItr.hasNext()) {
				checkerMessage(
						"No Private Rep found in the database with a PLM_ExternalID equals to the Name Matrix",
						1);

			} else {
				while (objItr.hasNext()) {
					BusinessObjectWithSelect bows = objItr.next();

					// convert bows into PointingPrivateRep Object
					VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep aPointingPrivateRep = bowsToPointingPrivateRep(
							bows, false);

					nNumPrivateRep++;
					checkerMessage(" > " + nNumPrivateRep + " Private Rep : " + aPointingPrivateRep.toString(), 3);
					checkerMessage(" Name = " + aPointingPrivateRep.getName(), 4);
					checkerMessage(" PLM_ExternalID = " + aPointingPrivateRep.getPLM_ExternalID(), 4);
					checkerMessage(" Logical Id = " + aPointingPrivateRep.getLID(), 4);
					checkerMessage(" Physical Id = " + aPointingPrivateRep.getPID(), 4);
					checkerMessage(" ", 4);

					// Add PrivateRep Object to the list
					pointingPrivateRepList.add(aPointingPrivateRep);
				}
			}
		} catch (matrix.util.MatrixException e) {
			// Rethrown, so no rename is written for a partial list.
			e.printStackTrace();
			throw e;
		} finally {
			if (null != objItr)
				objItr.close();
			objItr = null;
			query.close(pContext);
			pContext.commit();
		}

		checkerMessage("*** ... Query Done !", 1, true);
		return pointingPrivateRepList;
	}

	/**
	 * Rename Private Representations. Private reps sharing the same logical id
	 * get the same new name.
	 *
	 * @param pContext     Matrix context
	 * @param pPrivateReps Private representations to rename
	 *
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	protected void renamePrivateReps(Context pContext,
			List<VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep> pPrivateReps) throws IOException {

		checkerMessage("*** Rename Private Representations ... ", 1, true);

		// A new UUID is drawn only when the logical id differs from the previous entry. So only
		// adjacent entries share a name: logical ids L1,L1,L2 give U1,U1,U2, while L1,L2,L1 give
		// U1,U2,U3. The query orders the reps by logical id, so reps sharing one are adjacent.
		String newLid = UUID.getNewUUIDHEXString();
		String modCmd;

		for (int i = 0; i < pPrivateReps.size(); i++) {

			VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep privateRep = pPrivateReps.get(i);

			if (i > 0 && !privateRep.getLID().equals(pPrivateReps.get(i - 1).getLID()))
				newLid = UUID.getNewUUIDHEXString();

			// Commands are only traced at level 2 and written to the MQL file. Nothing is run
			// against the database here.
			modCmd = "mod bus " + privateRep.getID() + " " + MATRIX_NAME + " " + newLid + ";";

			checkerMessage(modCmd, 2);

			if (_mqlWriter != null) {
				_mqlWriter.write(modCmd);
				_mqlWriter.write("\n");
				_mqlWriter.flush();
			}
		}

		checkerMessage("*** ... Rename Done ! ", 1, true);
	}

	/**
	 * Entry point
	 *
	 * @param pContext Matrix Context
	 * @param args     arguments of program
	 *
	 * @return 0.
	 *
	 * @throws Exception
	 */
	public int mxMain(Context pContext, String args[]) throws Exception {
		// Printed before parsing, so the level left from a previous run in this JVM applies.
		checkerMessage("### Version 1.5 ###", 1);
		scanDefaultArgs(args);
		boolean bProgramMustContinue = scanArgs(args);

		if (bProgramMustContinue) {
			try {

				init();

				List<VPLMPrdAbstractPrivateRepChecker.PointingPrivateRep> listPrivateRepsWithUniqueNaming = queryPrivateRepsWithUniqueNaming(
						pContext);

				renamePrivateReps(pContext, listPrivateRepsWithUniqueNaming);

				// Skipped if any earlier step throws, leaving the MQL file without its commit
				// line.
				finalize();

			} catch (Exception e) {

				e.printStackTrace();
				throw e;
			}
		}

		// Always 0; failures surface as rethrown exceptions.
		return 0;
	}
}
