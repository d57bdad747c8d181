import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Base for the checkers. It parses the shared options, owns the trace and MQL writers, and filters
 * messages by verbosity level.
 */
public abstract class VPLMPrdAbstractChecker {

	/* Type and relationship name prefixes */
	public static final String REL_TYPE_PREFIX = "";
	public static final String BUS_TYPE_PREFIX = "";
	public static final String ATTR_PREFIX_PLMENTITY = "PLMEntity.";

	// Use to split a string that contains informations about different elements
	public final static String _ELEMENT_FIELD_SEPARATOR_ = "\\|";

	/* Matrix Select */
	public final static String MATRIX_TYPE = "type";
	public final static String MATRIX_ID = "id";
	public final static String MATRIX_PID = "physicalid";
	public final static String MATRIX_LID = "logicalid";
	public final static String MATRIX_MID = "majorid";
	public final static String MATRIX_NAME = "name";
	public final static String MATRIX_REVISION = "revision";
	public final static String MATRIX_MAJOR_REVISION = "majorrevision";
	public final static String MATRIX_MINOR_REVISION = "minorrevision";
	public final static String MATRIX_MAJOR_ORDER = "majororder";
	public final static String MATRIX_MINOR_ORDER = "minororder";

	public final static String ATTR_PLM_EXTERNALID = ATTR_PREFIX_PLMENTITY + "PLM_ExternalID";
	public final static String ATTR_V_NAME = ATTR_PREFIX_PLMENTITY + "V_Name";

	public final static String ATTR_V_DISCIPLINE = ATTR_PREFIX_PLMENTITY + "V_discipline";

	public final static String PATH_ROLE_ATTR = "Role";
	public final static String ROLE_SEMANTICS_PMRToScopingObject = "PMRToScopingObject";
	public final static String ROLE_PMRToScopingObject = "210";

	// Path object types
	public static final String PATH_TYPE_PMRToScopingOject = "SemanticRelation";

	// Select
	public static final String INST_OWNER_ID_SEL = "from.id";
	public static final String INST_OWNER_PID_SEL = "from.physicalid";
	public static final String INST_OWNER_LID_SEL = "from.logicalid";
	public static final String INST_OWNER_MID_SEL = "from.majorid";
	public static final String INST_OWNER_NAME_SEL = "from.name";
	public static final String INST_OWNER_REVISION_SEL = "from.revision";

	public static final String PATH_TO_OWNER = "owner";

	public static final String PATH_ROLE_ATTR_SEL = "attribute[" + PATH_ROLE_ATTR + "]";

	public static final String PATH_FIRST_ELEMENT_PID_SEL = "element[0].physicalid";

	// Select kind
	public final static String PATH_FIRST_ELEMENT_KIND_SEL = "element[0].kind";

	// Select type
	public final static String PATH_FIRST_ELEMENT_TYPE_SEL = "element[0].type";

	// Path Select
	public final static String PATH_OWNER_ID_SEL = "owner.id";
	public final static String PATH_OWNER_PID_SEL = "owner.physicalid";
	public final static String PATH_OWNER_LID_SEL = "owner.logicalid";
	public final static String PATH_OWNER_MID_SEL = "owner.majorid";
	public final static String PATH_OWNER_REVISION_SEL = "owner.revision";

	/**
	 * Static, so a -pagesize value persists across instances and later runs in the same JVM.
	 * scanDefaultArgs caps it at _nMaxPageSize.
	 */
	public static int _nPageSizeForIter = 300;
	public static final int _nMaxPageSize = 300;

	public Date _dateStart = null;
	public BufferedWriter _writer = null;
	public BufferedWriter _mqlWriter = null;
	public String _sOutFileName = null;
	public String _sMqlFileName = null;
	/**
	 * Static and shared. A message is emitted only when its level is less than or equal to this
	 * value, so level 0 always shows unless -verboselvl sets a negative number.
	 */
	public static int _nVerboseLvl = 0;

	/**
	 * Resets the file names and verbosity but not the page size. Unknown options are skipped so
	 * subclasses can rescan the same array. A value option with nothing after it is ignored. Later
	 * options win, so "-verbose -superverbose" gives 2. A non-numeric value throws
	 * NumberFormatException.
	 */
	public void scanDefaultArgs(String[] iargs) throws Exception, java.io.IOException {

		_sOutFileName = null;
		_sMqlFileName = null;
		_nVerboseLvl = 0;

		for (int i = 0; i < iargs.length; i++) {
			if ("-verbose".equals(iargs[i])) {
				_nVerboseLvl = 1;

			} else if ("-superverbose".equals(iargs[i])) {
				_nVerboseLvl = 2;

			} else if ("-verboselvl".equals(iargs[i]) && i + 1 < iargs.length) {
				_nVerboseLvl = Integer.parseInt(iargs[++i]);

			} else if ("-outputFile".equals(iargs[i]) && i + 1 < iargs.length) {
				_sOutFileName = iargs[++i];

			} else if ("-mqlFile".equals(iargs[i]) && i + 1 < iargs.length) {
				_sMqlFileName = iargs[++i];

			} else if ("-pagesize".equals(iargs[i]) && i + 1 < iargs.length) {
				_nPageSizeForIter = Integer.valueOf(iargs[++i]);
				// For example, "-pagesize 500" becomes 300.
				if (_nPageSizeForIter > _nMaxPageSize) {
					_nPageSizeForIter = _nMaxPageSize;
				}
			}

		}
	} // scanDefaultArgs

	/**
	 * The date must be set before the trace file, because the trace header prints _dateStart. The
	 * trace file must be open before the MQL file, so the MQL init message goes to the trace file.
	 */
	public void init() throws java.io.IOException {
		System.out.println("VPLMPrdAbstractChecker Version 1.7");
		initDate();
		initTraceFile();
		initMqlFile();

	}

	/**
	 * Writes the MQL footer before closing, because closeWriters nulls the writers. After the
	 * first call both writers are null, so a repeated call does nothing.
	 */
	@Override
	public void finalize() throws java.io.IOException {
		finalizeMqlFile();
		closeWriters();
	}

	private void initDate() {
		// Initialyze date
		_dateStart = new Date();
	}

	/**
	 * Opened in append mode, so successive runs accumulate in one trace file.
	 */
	private void initTraceFile() throws java.io.IOException {
		if (_writer != null)
			System.out.println("writer not null");
		if (_sOutFileName != null) {
			_writer = initFile(_sOutFileName, true);
			if (_writer != null) {
				checkerMessage(
						"\n************************\n" + "VPLMPrdPrivateRepChecker - Started " + _dateStart.toString(),
						0);
			}
		}
	}

	/**
	 * Truncates any existing file. The "start transaction" line here is paired with "commit
	 * transaction" in finalizeMqlFile. Flushing puts the header on disk even if the run stops
	 * early.
	 */
	private void initMqlFile() throws java.io.IOException {
		if (_sMqlFileName != null) {
			_mqlWriter = initFile(_sMqlFileName, false);
			if (_mqlWriter != null) {
				Date atMqlFileInit = new Date();
				checkerMessage("MQL file initialized:" + _sMqlFileName, 2);
				_mqlWriter.write("#\n");
				_mqlWriter.write("# MQL file generated by VPLMPrdChecker - " + atMqlFileInit.toString() + "\n");
				_mqlWriter.write("#\n");
				_mqlWriter.write("\n");
				_mqlWriter.write("start transaction\n");
				_mqlWriter.write("\n");
				_mqlWriter.flush();
			} else {
				checkerMessage("MQL file could not be initialized", 0);
			}
		}
	}

	private void finalizeMqlFile() throws java.io.IOException {
		if (_mqlWriter != null) {
			Date atMqlFileEnd = new Date();
			_mqlWriter.write("\ncommit transaction\n");
			_mqlWriter.write("\n");
			_mqlWriter.write("#\n");
			_mqlWriter.write("# Generation complete - " + atMqlFileEnd.toString() + "\n");
			_mqlWriter.write("#\n");
			_mqlWriter.flush();
		}
	}

	/**
	 * A null or empty name yields null, which callers treat as "no file". FileOutputStream throws
	 * if the path cannot be opened. The writer uses the platform default charset.
	 */
	private BufferedWriter initFile(String iFileName, boolean iInsertAtFileEnd) throws java.io.IOException {
		return ((iFileName == null || iFileName.length() == 0) ? null
				: new BufferedWriter(new OutputStreamWriter(new FileOutputStream(iFileName, iInsertAtFileEnd))));
	}

	/**
	 * Nulling the fields makes checkerMessage fall back to standard output and keeps a second call
	 * harmless.
	 */
	private void closeWriters() throws java.io.IOException {
		if (_writer != null) {
			_writer.flush();
			_writer.close();
			_writer = null;
		}
		if (_mqlWriter != null) {
			_mqlWriter.flush();
			_mqlWriter.close();
			_mqlWriter = null;
		}
	}

	/**
	 * Display the message iMessage if the current trace level is at least iLvl.
	 *
	 * @param iMessage Message to display
	 * @param iLvl     Message type. Can be equals to:
	 * 
	 *                 <pre>
	 *                 0 - error : stack trace, null parameter, forced message
	 *                 1 - important : class processing time, any internal error, important info
	 *                 2 - info : info
	 *                 3 - debug : all non numeric id, important info, AE constructor
	 *                 4 - verbose : all info, debug info, construction process
	 *                 </pre>
	 */
	public void checkerMessage(String iMessage, int iLvl) {

		checkerMessage(iMessage, iLvl, false);
	}

	/**
	 * Display the message pMessage if the current trace level is at least pLvl. If
	 * parameter pAddDate is set to true, a date and time is displayed after the
	 * message. Output is made in the output file if one exist, else it is printed
	 * on the standard output.
	 *
	 * @param pMessage Message to display
	 * @param pLvl     Message type. Can be equals to:
	 * 
	 *                 <pre>
	 *                 0 - error : stack trace, null parameter, forced message
	 *                 1 - important : class processing time, any internal error, important info
	 *                 2 - info : info
	 *                 3 - debug : all non numeric id, important info, AE constructor
	 *                 4 - verbose : all info, debug info, construction process
	 *                 </pre>
	 * @param pAddDate Set this boolean to true to add a date and time information
	 *                 after the message.
	 */
	public void checkerMessage(String pMessage, int pLvl, boolean pAddDate) {
		// If the trace file write fails, the message is still printed to standard output, without
		// the date.
		try {
			if (_nVerboseLvl >= pLvl) {
				if (_writer != null) {
					_writer.write(pMessage);
					if (pAddDate) {
						Date atNow = new Date();
						_writer.write(" [" + atNow.toString() + "]");
					}
					_writer.write("\n");
					// Flushing after each message keeps the trace complete if the process ends
					// abruptly.
					_writer.flush();
				} else {
					if (pAddDate) {
						Date atNow = new Date();
						String message = pMessage + " [" + atNow.toString() + "]";
						System.out.println(message);
					} else {
						System.out.println(pMessage);
					}
				}
			}
		} catch (java.io.IOException e) {

			System.out.println(pMessage);
		}
	}

	public void traceDate(int pLvl) throws java.io.IOException {
		Date atNow = new Date();
		checkerMessage("* " + atNow.toString(), pLvl);
	}

}
