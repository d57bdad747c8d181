import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMPrdPrivateRepChecker_mxJPO extends VPLMPrdAbstractPrivateRepChecker
{
  //-----------------------------------------------------------------------------
  // Stats
  //
  private int _nbCheckedRef;
  private int _nbCheckedInst;
  private int _nbCheckedPrivateReps;
  private int _nbCorruptions;

  //-----------------------------------------------------------------------------
  // If the env var PS_MULTIAGG_CORRUPTION is set, multi aggregation warnings are reported.
  // If it equals "clean", they are counted as corruptions and (commented) MQL commands are generated.
  private static String _sCleanMultiAggCorruption = System.getenv("PS_MULTIAGG_CORRUPTION");

  //-----------------------------------------------------------------------------
  // Set of Private Reps PIDs.
  // Contains each checked Private Rep PID. The point is to avoid checking them several times :
  // A private rep can be connected to several Scoping Objects (warning + corruption...)
  private Set<String> _setOfCheckedPrivateRepPid;

  //-----------------------------------------------------------------------------
  //
  //
  public abstract class PrivateRepCorruption
  {
    // Those 2 flags are mutually exclusive
    public boolean _bIsWarning = false;  // warnings are not counted in the corruption stats
    public boolean _bIgnoreAggregationIssue = false;

    PointingPrivateRep _ppr;
    PointedScopingObject _pso;
    String _scopingPid = null;
    String _scopingType = null;
    boolean _scopingIsReference;

    PrivateRepCorruption()
    {
    }

    PrivateRepCorruption(PointingPrivateRep ppr, PointedScopingObject pso) throws java.io.IOException
    {
      setPso(pso);
      setPpr(ppr);
    }

    public void setPpr(PointingPrivateRep ppr)
    {
      if (ppr != null)
      {
        checkerMessage("setPpr["+ppr+"]", 5);
        _ppr = ppr;
        if (_scopingType == null)
          _scopingType = ppr.getTargetType();

        if (ppr.getTargetKind() != null) // Maybe null if no Scoping -> uses _scopingType
        {
          if (ppr.getTargetKind().equals("connection"))
            _scopingIsReference = false;
          else if (ppr.getTargetKind().equals("businessobject"))
            _scopingIsReference = true;
        }
      }
      else
        checkerMessage("setPpr[null]", 5);
    }

    public void setPso(PointedScopingObject pso)
    {
      if (pso != null)
      {
        _pso = pso;
        _scopingPid = pso.getPID();
        _scopingIsReference = pso.IsReference();
        if (pso.getType() != null)
          _scopingType = pso.getType();
      }
    }

    public String getScopingString()
    {
      String sResult = null;
      if (_pso != null)
        sResult = new String("ScopingObject["+_pso+"]");
      else
        sResult = new String("ScopingObject["+_scopingType+" / "+_scopingPid+"]");
      return sResult;
    }

    public String getPrivateRepString()
    {
      String sResult = null;
      if (_ppr != null)
        sResult = new String("PrivateRep["+_ppr+"]");
      else
        sResult = new String("PrivateRep[unset]");
      return sResult;
    }

    public abstract String getMQLComment();

    public String getMQLCommand()
    {
      if (canBeFixed())
        return new String("# MQL fix command not defined.");
      else
        return new String("# Cannot be fixed.");
    }

    public abstract boolean canBeFixed();

  };

  //
  // Update a Scoping Object attribute
  //
  abstract class ScopingObjectAttributeToUpdate extends PrivateRepCorruption
  {
    String _activity;
    String _sNewValue;

    ScopingObjectAttributeToUpdate(PointedScopingObject pso, 
    		String iActivity,   // PGP / PMR
    		String sNewValue      // TRUE / FALSE
                                      ) throws java.io.IOException
    {
      super();
      setPso(pso);
      _activity = iActivity;   // PGP / PMR
      _sNewValue = sNewValue;   // TRUE / FALSE
      checkerMessage("New ScopingObjectAttributeToUpdate " + getScopingString()+" "+ _activity +" "+_sNewValue, 4);
    }

    public boolean canBeFixed()
    {
      return true;
    }

    public String getMQLCommand()
    {
      String sBusOrConnection = new String();
      String sAttribute = new String();

      if (_scopingIsReference)
      {
        sBusOrConnection = "bus";
        if (_activity == "PGP")
          sAttribute = "LPAbstractReference.V_hasPGPRep";
        else if (_activity == "PMR")
          sAttribute = "LPAbstractReference.V_hasInstanciationDefinition";
      }
      else
      {
        sBusOrConnection = "connection";
        if (_activity == "PGP")
          sAttribute = "LPAbstractInstance.V_hasPGPRep";
        else if (_activity == "PMR")
          sAttribute = "LPAbstractInstance.V_hasInstanciationValue";
      }

      return "mod " + sBusOrConnection + " " + _scopingPid + " " + sAttribute + " " + _sNewValue + ";";
    }
  };

  //
  // COR_UNI_10 & COR_UNI_01
  //
  class PrivateRepCorruption_Uni10 extends ScopingObjectAttributeToUpdate
  {
    PrivateRepCorruption_Uni10(PointedScopingObject pso, String iActivity /* PGP / PMR */) throws java.io.IOException
    {
      super(pso, iActivity, "FALSE");
    }

    public String getMQLComment()
    {
      return new String("COR_UNI_10 " + getScopingString() + " Activity[" + _activity + "] - No valid PrivateRep");
    }
  };

  //
  //
  //
  class PrivateRepCorruption_Uni01 extends ScopingObjectAttributeToUpdate
  {
    // If true, all PrivateReps pointing that Scoping Object have been seen.
    //
    // If false, the check comes from a single private rep check (-> checkPointingPrivateReps),
    // so only a ScopingObject global check can tell if there are more pointing pvt reps.
    boolean _bCompleteList;

    PrivateRepCorruption_Uni01(PointedScopingObject pso, PointingPrivateRep ppr, 
    		String iActivity, // PGP / PMR
    		boolean bCompleteList
                               ) throws java.io.IOException
    {
      super(pso, iActivity, "TRUE");

      setPpr(ppr);
      _bCompleteList = bCompleteList;
    }

    public String getMQLComment()
    {
      String sComment = null;
      if (_bCompleteList)
        sComment = new String("COR_UNI_01 " + getScopingString()+" Activity[" + _activity + "] " + getPrivateRepString() + " - PrivateRep not expected");
      else
        sComment = new String("COR_UNI_01 " + getScopingString()+" Activity[" + _activity + "] " + getPrivateRepString() +" - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked !");

      return sComment;
    }

    public boolean canBeFixed()
    {
      // If completeList, we have seen all the PrivateRep of a given type (PGP) so we can fix
      // and remove the 'not valid' PrivateRep.
      // If the list is not complete and only few reps have been scanned, we will remove a good one...
      if (_bCompleteList)
        return true;
      else
        return false;
    }

    public String getMQLCommand()
    {
      // Need a complete list, cannot disconnect based on a single PrivateRep detected.
      if (_bCompleteList)
      {
        return new String("disconnect bus " + _ppr.getOwnerPID() + " relationship " + "LPPrivateRepInstance" + " to " + _ppr.getPID() + " preserve;");
      }
      else
      {
        return new String("# This error cannot be fixed and this emssage should not be discplayed :) The ScopingObject " + getScopingString()+" must be rechecked !");
      }
    }

  };

  //
  // Too many unique Pvt reps under a scoping object :
  // - COR_UNI_0N : the unicity flag is FALSE => disconnect the pvt reps
  // - COR_UNI_1N : the unicity flag is TRUE => cannot be fixed
  //
  abstract class PrivateRepCorruption_UnixN extends PrivateRepCorruption
  {
    List<PointingPrivateRep> _listValidPrivateReps;
    String _activity;

    PrivateRepCorruption_UnixN(PointedScopingObject pso,
                               List<PointingPrivateRep> listValidPrivateReps,
                               String activity) throws java.io.IOException
    {
      super();
      setPso(pso);
      _listValidPrivateReps = new ArrayList<PointingPrivateRep>(listValidPrivateReps.size());
      _listValidPrivateReps.addAll(listValidPrivateReps);
      _activity = activity;
    }

    public boolean canBeFixed()
    {
      return false;
    }

    public String getDisconnectMQL(List<PointingPrivateRep> privs)
    {
      String sScript = new String();
      boolean bIsFirst = true;

      for (PointingPrivateRep ppr : privs)
      {
        if (!bIsFirst)
          sScript += "\n";
        sScript += "disconnect bus " + ppr.getOwnerPID() + " relationship " + "LPPrivateRepInstance" + " to " + ppr.getPID() + " preserve;";
        bIsFirst = false;
      }
      return sScript;
    }

    public String buildPrivateRepIDs(List<PointingPrivateRep> privs)
    {
      String sPrivateRepIDs = new String();
      boolean bIsFirst = true;

      for (PointingPrivateRep ppr : privs)
      {
        if (!bIsFirst)
          sPrivateRepIDs += ";";
        sPrivateRepIDs += ppr.getPID();
        bIsFirst = false;
      }
      return sPrivateRepIDs;
    }

  };

  //
  // Several valid pvt reps while the unicity flag is FALSE
  //
  class PrivateRepCorruption_Uni0N extends PrivateRepCorruption_UnixN
  {
    PrivateRepCorruption_Uni0N(PointedScopingObject pso, List<PointingPrivateRep> listValidPrivateReps, String activity /* PGP / PMR */
                               ) throws java.io.IOException
    {
      super(pso, listValidPrivateReps, activity);
    }

    public String getMQLComment()
    {
      String sPrivateRepIDs = buildPrivateRepIDs(_listValidPrivateReps);

    return new String("COR_UNI_0N " + getScopingString() + " Activity[" +_activity + "] PrivateReps[" + sPrivateRepIDs + "] - Too many (" + _listValidPrivateReps.size() + ")");
    }

    public boolean canBeFixed()
    {
      return true;
    }

    public String getMQLCommand()
    {
      return getDisconnectMQL(_listValidPrivateReps);
    }

  };

  //
  // Several valid pvt reps while the unicity flag is TRUE
  //
  class PrivateRepCorruption_Uni1N extends PrivateRepCorruption_UnixN
  {
    PrivateRepCorruption_Uni1N(PointedScopingObject pso, List<PointingPrivateRep> listValidPrivateReps, String activity /* PGP / PMR */
                               ) throws java.io.IOException
    {
      super(pso, listValidPrivateReps, activity);
    }

    public String getMQLComment()
    {
      String sPrivateRepIDs = buildPrivateRepIDs(_listValidPrivateReps);
      return new String("COR_UNI_1N " + getScopingString()+ " Activity["+_activity+"] PrivateReps[" + sPrivateRepIDs + "] - Too many PrivateReps (" + _listValidPrivateReps.size() + ")");
    }

    public boolean canBeFixed()
    {
      return false;
    }
  };

  //
  // A PrivateRep is not aggregated (warning)
  //
  class PrivateRepCorruption_NotAgg extends PrivateRepCorruption
  {
    PrivateRepCorruption_NotAgg(PointingPrivateRep ppr, PointedScopingObject pso, String scopingPid) throws java.io.IOException
    {
      super(ppr, pso);

      // Without scoping object, keep at least the scoping PID
      if (pso == null)
        _scopingPid = scopingPid;

      _bIsWarning = true;   // NOT COUNTED IN CORRUPTIONS
    }

    public String getMQLComment()
    {
      return new String("COR_AGG_NO (warning) " + getPrivateRepString() + " " + getScopingString() + " - PrivateRep not aggregated");
    }

    public boolean canBeFixed()
    {
      return true;
    }

    public String getMQLCommand()
    {
      return new String("# Please execute the rule to clean orphan aggregated representations");
    }

  };

  //
  //
  //
  class PrivateRepCorruption_NoScoping extends PrivateRepCorruption
  {
    PrivateRepCorruption_NoScoping(PointingPrivateRep ppr, String scopingPid
                                   ) throws java.io.IOException
    {
      super();
      setPpr(ppr);
      _scopingPid = scopingPid;
    }

    public String getMQLComment()
    {
      return new String("COR_NOSO " + getPrivateRepString() + " " + getScopingString() + " - Scoping object not found");
    }

    public boolean canBeFixed()
    {
      return true;
    }

    public String getMQLCommand()
    {
      return new String("delete bus " + _ppr.getPID() + ";");
    }

  };

  //
  //
  //
  class PrivateRepCorruption_MultiAgg extends PrivateRepCorruption
  {
    List<String> _listOwnerPIDs;  // at least 2
    String _sActualOwnerPid; // can be null => no owner from the list is relevant
    boolean _bScopingUnicity = false;

    PrivateRepCorruption_MultiAgg(PointingPrivateRep ppr, PointedScopingObject pso, List<String> listOwnerPID) throws java.io.IOException
    {
      super(ppr, pso);
      _listOwnerPIDs = new ArrayList<String>(listOwnerPID);
      _sActualOwnerPid = null;

      _bScopingUnicity = pso.getUnicityForDiscipline(_ppr.getDiscipline());

      for (String currentOwnerPid : _listOwnerPIDs)
      {
        if (currentOwnerPid.equals(_pso.getOwnerPID()))
        {
          if (_sActualOwnerPid == null)
          {
            checkerMessage("Actual owner found : "+currentOwnerPid, 4);
            _sActualOwnerPid = currentOwnerPid;
          }
          else
          {
            // Same owner listed twice
            checkerMessage("Same actual owner !!", 4);
          }
        }
        else
        {
          checkerMessage("Invalid owner : "+currentOwnerPid, 4);
        }
      }

      if (!_bScopingUnicity)
        checkerMessage("Scoping unicity false -> do not keep any repinst", 3);

      // unless the env var is equal to "clean", ignore corruptions.
      if ((_sCleanMultiAggCorruption == null) || (!_sCleanMultiAggCorruption.equals("clean")))
        _bIgnoreAggregationIssue = true;  // NOT COUNTED IN CORRUPTIONS
    }

    public String getMQLComment()
    {
      if (_sCleanMultiAggCorruption == null)
        return new String("");

      String sComment = new String();
      String sOwnerList = new String();
      boolean bIsFirst = true;
      for (String currentOwnerPid : _listOwnerPIDs)
      {
        if (!bIsFirst)
          sOwnerList += ";";

        sOwnerList += currentOwnerPid;
        bIsFirst = false;
      }

      sComment = new String("COR_AGG_MU (warning) " + getPrivateRepString() + " " + getScopingString()+" - PrivateRep multi aggregated under ["
          + sOwnerList + "], but owner should be [" + _pso + "] - Scoping unicity attribute is " + _bScopingUnicity);
      return sComment;
    }

    public boolean canBeFixed()
    {
      if ((_sCleanMultiAggCorruption != null) && (_sCleanMultiAggCorruption.equals("clean")))
        return true;
      else
        return false;
    }

    public String getMQLCommand()
    {
      if ((_sCleanMultiAggCorruption == null) || (!_sCleanMultiAggCorruption.equals("clean")))
        return new String("");

      String sCommands = new String();
      boolean bIsFirst = true;
      for (String currentOwnerPid : _listOwnerPIDs)
      {
        if (!bIsFirst)
          sCommands += "\n";
        // A) If not actual owner
        // B) If the owner is the actual one but the Scoping unicity attribute is false
        if ((!currentOwnerPid.equals(_sActualOwnerPid)) || (!_bScopingUnicity))
        {
          if (currentOwnerPid.equals(_sActualOwnerPid))
            sCommands += "# This owner [" + currentOwnerPid + "] is ok but the scoping unicity attribut is false -> disconnect\n";

          sCommands += "# disconnect bus " + currentOwnerPid + " relationship " + "LPPrivateRepInstance" + " to " + _ppr.getPID() + " preserve; # Uncomment this line only if you know what you are doing...";
        }

        bIsFirst = false;
      }
      return sCommands;
    }

  };

  //
  // Aggregated under the wrong object
  //
  class PrivateRepCorruption_BadAgg extends PrivateRepCorruption
  {
    PrivateRepCorruption_BadAgg(PointingPrivateRep ppr, PointedScopingObject pso) throws java.io.IOException
    {
      super(ppr, pso);
    }

    public String getMQLComment()
    {
      return new String("COR_AGG_BAD " + getPrivateRepString() + " " + getScopingString()+" - PrivateRep aggregated under [" + _ppr.getOwnerPID() + "] Owner should be [" + _pso.getOwnerPID() + "]");
    }

    public boolean canBeFixed()
    {
      return false;
    }

  };

  class PrivateRepCorruption_BadDiscipline extends PrivateRepCorruption
  {
    PrivateRepCorruption_BadDiscipline(PointingPrivateRep ppr, PointedScopingObject pso) throws java.io.IOException
    {
      super(ppr, pso);
    }

    public String getMQLComment()
    {
      return new String("COR_DIS " + getPrivateRepString() + " " + getScopingString()+" - Invalid discipline");
    }

    public boolean canBeFixed()
    {
      return false;
    }

  };


  private String _sListUserMIDRef          = null;
  private String _sListUserMIDInst         = null;
  private String _sListUserMIDPrivateRep   = null;
  private String _sNameFilter              = null;
  private boolean _bCheckRef               = false; // default config is all = true
  private boolean _bCheckInst              = false; // default config is all = true
  private boolean _bCheckPrivateRep        = false; // default config is all = true
  public boolean _bProcessMinorData        = false; // default config is ignore minor data

  //-----------------------------------------------------------------------------
  // Constructor.
  // Does nothing, initForNewCommand does the initialisation
  //
  public VPLMPrdPrivateRepChecker_mxJPO(Context context, String[] argv)
  {
  }

  //-----------------------------------------------------------------------------
  // Initialisation
  //
  public void initForNewCommand() throws java.io.IOException
  {
    super.init();

    _nbCheckedRef              = 0;
    _nbCheckedInst             = 0;
    _nbCheckedPrivateReps      = 0;
    _nbCorruptions             = 0;
    _setOfCheckedPrivateRepPid = new HashSet<String>();

    //---------

    checkerMessage("Verbose Level:"+_nVerboseLvl, 1);
  }

  //-----------------------------------------------------------------------------
  // Utilities
  //
  public void DumpCorruption(PrivateRepCorruption corruption) throws IOException
  {
    if (corruption != null)
    {
      String sMsg = "\t" + corruption.getMQLComment();
      if (!corruption.canBeFixed())
        sMsg += " [NOT FIXABLE]";
      checkerMessage(sMsg, 0);
    }
  }

  public void DumpMQL(PrivateRepCorruption corruption) throws IOException
  {
    if (_mqlWriter != null && corruption != null)
    {
      _mqlWriter.write("# " + corruption.getMQLComment());
      _mqlWriter.write("\n");
      _mqlWriter.write(corruption.getMQLCommand());
      _mqlWriter.write("\n");
      _mqlWriter.write("\n");
      _mqlWriter.flush();
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  private PrivateRepCorruption validatePrivateRepAggregation(PointingPrivateRep ppr, PointedScopingObject pso, String scopingPid, List<PrivateRepCorruption> corruptions) throws IOException, Exception
  {
    checkerMessage(">> validatePrivateRepAggregation", 4);
    PrivateRepCorruption errPrivateRep = null;

    if (ppr == null)
    {
      checkerMessage("ERR_NULL PrivateRep is null", 0);
      throw new Exception("ERR_NULL PrivateRep is null");
    }

    if ((ppr.getOwnerPID() == null) || (ppr.getOwnerPID().equals("")))
    {
      checkerMessage("PrivateRepCorruption_NotAgg", 3);
      errPrivateRep = new PrivateRepCorruption_NotAgg(ppr, pso, scopingPid);  // WARNING
    }
    else if (pso == null)
    {
      checkerMessage("PrivateRepCorruption_NoScoping", 3);
      errPrivateRep = new PrivateRepCorruption_NoScoping(ppr, scopingPid);
    }
    else if (!ppr.getOwnerPID().equals(pso.getOwnerPID()))
    {
      // pvt rep is not aggregated under the expected Object
      // The situation can be multi agg or bad agg
      String[] aMultiOwnerPID = ppr.getOwnerPID().split("\u0007");
      if (aMultiOwnerPID.length > 1)
      {
        // MULTI AGG Corruption
        checkerMessage("PrivateRepCorruption_MultiAgg", 3);
        List<String> listOfOwnerPIDs = new ArrayList<String>();
        for (String currentOwnerPid : aMultiOwnerPID)
        {
          listOfOwnerPIDs.add(currentOwnerPid);
        }

        errPrivateRep = new PrivateRepCorruption_MultiAgg(ppr, pso, listOfOwnerPIDs);
      }
      else
      {
        // SINGLE AGG Bad Owner
        checkerMessage("PrivateRepCorruption_BadAgg", 3);
        errPrivateRep = new PrivateRepCorruption_BadAgg(ppr, pso);
      }
    }

    if (errPrivateRep == null)
      checkerMessage("\tAggregation OK - Owner["+ppr.getOwnerPID()+"]", 3);
    else
      checkerMessage("\tPrivateRep aggregation KO !", 4);

    return errPrivateRep;
  }

  //-----------------------------------------------------------------------------
  //
  //
  protected PrivateRepCorruption validatePrivateRepDiscipline(PointingPrivateRep ppr, PointedScopingObject pso, List<PrivateRepCorruption> corruptions) throws IOException
  {
    checkerMessage(">> validatePrivateRepDiscipline", 4);
    PrivateRepCorruption errDiscipline = null;

    if (!ppr.getDiscipline().equals("PGPRep") && !ppr.getDiscipline().equals("InstanciationDefinition") && !ppr.getDiscipline().equals("InstanciationValue"))
      errDiscipline  = new PrivateRepCorruption_BadDiscipline(ppr, pso);
    else
      checkerMessage("\tDiscipline OK ["+ppr.getDiscipline()+"]", 3);

    return errDiscipline;
  }

  //-----------------------------------------------------------------------------
  //
  //
  protected PrivateRepCorruption validateUnicityAttribute(PointedScopingObject expectedSO,
                                                          List<PointingPrivateRep> validPrivs, // Can be null when no rep is found
                                                          boolean completeListofRep,
                                                          String activity, // PGP / PMR
                                                          List<PrivateRepCorruption> corruptions) throws IOException, Exception
  {
    checkerMessage(">> validateUnicityAttribute", 4);
    PrivateRepCorruption errUnicity = null;
    
    //-------------------------------------------------------------------------
    // Check number of reps
    // null is 0
    int iNbValidPrivateReps = 0;
    if (validPrivs != null) 
      iNbValidPrivateReps = validPrivs.size();

    boolean bUnicityAttr = false;
    if (activity.equals("PGP"))
      bUnicityAttr = expectedSO.HasPGP();
    else if (activity.equals("PMR"))
      bUnicityAttr = expectedSO.HasPMR();
    else
      throw new Exception("ERR_ Unknown activity["+activity+"]");

    checkerMessage("\tnValidPrivateReps="+iNbValidPrivateReps+"-bUnicityAttributeValue="+bUnicityAttr+"-iActivity="+activity, 4);
    if (iNbValidPrivateReps == 0)
    {
      // Unicity attr must be false to be "valid"
      if (bUnicityAttr)
        errUnicity = new PrivateRepCorruption_Uni10(expectedSO, activity);
    }
    else if (iNbValidPrivateReps == 1)
    {
      if (!bUnicityAttr)
        errUnicity = new PrivateRepCorruption_Uni01(expectedSO, validPrivs.get(0), activity, completeListofRep);
      // else, nothing to validate, this is normal case
    }
    else
    {
      // more than 1 OK pvt rep
      if (!completeListofRep) // Several reps can only be given with a complete list
        throw new Exception("ERR_COMPL How did we get here ?");
      else if (!bUnicityAttr) // Several valid pvt reps but the unicity attr is set to FALSE
        errUnicity = new PrivateRepCorruption_Uni0N(expectedSO, validPrivs, activity);
      else
        errUnicity = new PrivateRepCorruption_Uni1N(expectedSO, validPrivs, activity);
    }
 
    if (errUnicity == null)
      checkerMessage("\tUnicity attribute OK - Activity["+activity+"]", 3);
    else
      checkerMessage("\tUnicity attribute KO ! Activity["+activity+"]", 4);

    return errUnicity;
  }

  //-----------------------------------------------------------------------------
  //
  // If objects is null, or empty, no object is retrieved.
  //
  private void checkPointedScopingObjects(   Context context, 
                                          List<PointedScopingObject> objects, 
                                          List<PrivateRepCorruption> corruptions
                                          ) throws MatrixException, IOException, Exception
  {
    checkerMessage(">> checkPointedScopingObjects", 4);
    if (null == objects || objects.isEmpty())
    {
      checkerMessage("No ScopingObject to check...", 1);
      return;
    }

    ArrayList<String> aPids = new ArrayList<String>();
    for (PointedScopingObject object: objects)
    {
      aPids.add(object.getPID());
      checkerMessage("ScopingObject["+object+"]", 4);
    }

    // --------------------------------------------------------------
    // Querying private reps
    checkerMessage("** Retrieving pointing PrivateReps...", 2, true);

    Map<String, List<PointingPrivateRep>> mapPrivateReps = queryPointingPrivateRepsFromScopingPID(context, aPids);

    // --------------------------------------------------------------
    // Check every ref & instance against its pointing private reps
    for (PointedScopingObject currentSO: objects)
    {
      if (currentSO.IsReference())
        _nbCheckedRef++;
      else
        _nbCheckedInst++;

      checkerMessage("Checking ScopingObject["+currentSO+"]"+" PGP["+currentSO.HasPGP()+"]"+" PMR["+currentSO.HasPMR()+"]", 1);

      List<PointingPrivateRep> validPrivateRepsOfPgpType = null;  // Create the lists as needed
      List<PointingPrivateRep> validPrivateRepsOfPmrType = null;

      List<PointingPrivateRep> privateReps = mapPrivateReps.get(currentSO.getPID());

      if (null == privateReps || privateReps.isEmpty())
      {
        checkerMessage("\tNo PrivateRep to check", 3);
      }
      else
      {
        checkerMessage("\t"+privateReps.size()+" pointing private reps", 3);

        // --------------------------------------------------------------
        // For every private rep check aggregation + discipline
        for (PointingPrivateRep currentPPR: privateReps)
        {
          checkerMessage("\tChecking associated PrivateRep["+currentPPR+"]", 2);

          boolean vAdded = _setOfCheckedPrivateRepPid.add(currentPPR.getPID());
          if (!vAdded)
          {
            checkerMessage("\tPrivateRep[" + currentPPR + "] has already been checked - should not happen here ! Double PMRToScoping SR ? SO checked twice ?", 0);
          }

          PrivateRepCorruption errAggregation = validatePrivateRepAggregation(currentPPR, currentSO, currentSO.getPID(), corruptions);
          PrivateRepCorruption errDiscipline = null;
          if (errAggregation != null && errAggregation._bIgnoreAggregationIssue == true)
          {
            checkerMessage("_bIgnoreAggregationIssue - dumping cor", 4);
            // Ignored corruptions are only dumped when they need to be managed
            if (_sCleanMultiAggCorruption != null)
              DumpCorruption(errAggregation);
            errAggregation = null;
          }

          if (errAggregation == null)
          {
            errDiscipline = validatePrivateRepDiscipline(currentPPR, currentSO, corruptions);
            if (errDiscipline == null)
            {
              // Valid pointing pvt rep, sorted by activity for the unicity check below
              if (currentPPR.getDiscipline().equals("PGPRep"))
              {
                if (validPrivateRepsOfPgpType == null)
                  validPrivateRepsOfPgpType = new ArrayList< PointingPrivateRep>(1);
                validPrivateRepsOfPgpType.add(currentPPR);
              }
              else
              {
                if (validPrivateRepsOfPmrType == null)
                  validPrivateRepsOfPmrType = new ArrayList< PointingPrivateRep>(1);
                validPrivateRepsOfPmrType.add(currentPPR);
              }
            }
            // else the pvt rep cannot be processed anymore
          }

          if (errAggregation != null)
          {
            DumpCorruption(errAggregation);
            DumpMQL(errAggregation);
            if (corruptions != null)
            {
              if (errAggregation.canBeFixed())
                corruptions.add(errAggregation);
            }

            if (errAggregation._bIsWarning == true)
              checkerMessage("\tWarning, ignored in counter", 3);
            else
              _nbCorruptions++;
          }
          if (errDiscipline != null)
          {
            DumpCorruption(errDiscipline);
            DumpMQL(errDiscipline);
            if (corruptions != null)
            {
              if (errDiscipline.canBeFixed())
                corruptions.add(errDiscipline);
            }

            if (errDiscipline._bIsWarning == true)
              checkerMessage("\tWarning, ignored in counter", 3);
            else
              _nbCorruptions++;
          }
        }
      }

      ////////////////////////////////////////
      //
      // Check of the PrivateRep-ScopingObject unicity attributes,
      // only considering pvt reps of the good discipline.
      //
      PrivateRepCorruption errPgpUnicity = validateUnicityAttribute(currentSO, validPrivateRepsOfPgpType, true, "PGP", corruptions);
      if (errPgpUnicity != null)
      {
        DumpCorruption(errPgpUnicity);
        DumpMQL(errPgpUnicity);
        if (corruptions != null)
        {
          if (errPgpUnicity.canBeFixed())
            corruptions.add(errPgpUnicity);
        }
      }

      PrivateRepCorruption errPmrUnicity = validateUnicityAttribute(currentSO, validPrivateRepsOfPmrType, true, "PMR", corruptions);
      if (errPmrUnicity != null)
      {
        DumpCorruption(errPmrUnicity);
        DumpMQL(errPmrUnicity);
        if (corruptions != null)
        {
          if (errPmrUnicity.canBeFixed())
            corruptions.add(errPmrUnicity);
        }
      }

      if ((errPgpUnicity == null) && (errPmrUnicity == null))
      {
        checkerMessage("\tScopingObject OK", 3);
      }
      else
      {
        _nbCorruptions++;
      }
    } // Next SO

  }

  //-----------------------------------------------------------------------------
  //
  // If reps is null, or empty, no rep is retrieved.
  //
  private void checkPointingPrivateReps(   Context context, 
                                                List<PointingPrivateRep> reps, 
                                                List<PrivateRepCorruption> corruptions
                                               ) throws MatrixException, IOException, Exception
  {
    checkerMessage(">> checkPointingPrivateReps", 4);
    if (null == reps || reps.isEmpty())
    {
      checkerMessage("No PrivateRep to check !", 2);
      return;
    }

    checkerMessage("* Retrieving pointed scoping objects PIDs...", 2, true);
    List<String> listPIDsOfPointedObjects = queryPointedScopingPIDs(context, reps);

    if (listPIDsOfPointedObjects.size() != reps.size())
      checkerMessage("ERR_UNEXP Not every scoping object PID could be retrieved !", 0);

    // --------------------------------------------------------------
    // Get the scoping objects from their PIDs
    checkerMessage("* Retrieving required pointed scoping objects info...", 2, true);
    Map<String, PointedScopingObject> mapPointedScopingObjects = fetchPointedScopingObjectsFromPIDs(context, listPIDsOfPointedObjects, false);

    for (int i=0; i<reps.size(); i++)
    {
      _nbCheckedPrivateReps++;
      PointingPrivateRep rep = reps.get(i);
      String scopingPid = listPIDsOfPointedObjects.get(i);
      PointedScopingObject scopingObject = mapPointedScopingObjects.get(scopingPid);

      boolean vAdded = _setOfCheckedPrivateRepPid.add(rep.getPID());
      if (!vAdded)
      {
        checkerMessage("Checking PrivateRep["+rep+"] - already checked", 1);
      }
      else
      {
        checkerMessage("Checking PrivateRep["+rep+"]", 1);

        // ---------------------------------------------
        // Checking PrivateRep's Scoping Object Connection
        if (scopingObject != null)
          checkerMessage("  Checking pointed ScopingObject["+scopingObject+"]", 2);
        else
          checkerMessage("  Checking pointed ScopingObject["+rep.getTargetType()+" / "+scopingPid+"]", 2);

        PrivateRepCorruption errAggregation = validatePrivateRepAggregation(rep, scopingObject, scopingPid, corruptions);

        PrivateRepCorruption errDiscipline = null;
        PrivateRepCorruption errUnicity = null;
        
        if (errAggregation != null && errAggregation._bIgnoreAggregationIssue == true)
        {
          checkerMessage("_bIgnoreAggregationIssue - dumping corruption", 4);
          // Ignored corruptions are only dumped when they need to be managed
          if (_sCleanMultiAggCorruption != null)
            DumpCorruption(errAggregation);
          errAggregation = null;
        }

        if (errAggregation == null)
        { 
          errDiscipline = validatePrivateRepDiscipline(rep, scopingObject, corruptions);
          if (errDiscipline == null)
          {
            String activity;
            if (rep.getDiscipline().equals("PGPRep"))
              activity = "PGP";
            else
              activity = "PMR";

            // ---------------------------------------------
            // Check PVT Rep from the pvt pov : the list is not complete
            List<PointingPrivateRep> listContainingSingleObject = new ArrayList<PointingPrivateRep>(1);
            listContainingSingleObject.add(rep);
            errUnicity = validateUnicityAttribute(scopingObject, listContainingSingleObject, false, activity, corruptions);
          }
        }

        if (errAggregation != null)
        {
          DumpCorruption(errAggregation);
          DumpMQL(errAggregation);
          if (corruptions != null)
          {
            if (errAggregation.canBeFixed())
              corruptions.add(errAggregation);
          }

          if (errAggregation._bIsWarning == true)
            checkerMessage("\tWarning, ignored in counter", 3);
          else
            _nbCorruptions++;
        }
        if (errDiscipline != null)
        {
          DumpCorruption(errDiscipline);
          DumpMQL(errDiscipline);
          if (corruptions != null)
          {
            if (errDiscipline.canBeFixed())
              corruptions.add(errDiscipline);
          }

          if (errDiscipline._bIsWarning == true)
            checkerMessage("\tWarning, ignored in counter", 3);
          else
            _nbCorruptions++;
        }

        if (errUnicity != null)
        {
          DumpCorruption(errUnicity);
          DumpMQL(errUnicity);
          if (corruptions != null)
          {
            if (errUnicity.canBeFixed())
              corruptions.add(errUnicity);
          }

          if (errUnicity._bIsWarning == true)
            checkerMessage("\tWarning, ignored in counter", 3);
          else
            _nbCorruptions++;
        }
        else if (errAggregation == null && errDiscipline == null)
        {
          checkerMessage("\tPrivateRep OK", 3);
        }
      }
    } // Next Pvt Rep
  }

  //-----------------------------------------------------------------------------
  //
  // Dispatches a page of single objects to the scoping object or the private rep check.
  //
  private void checkSingleCheckableObjects(Context context, List<PrivateRepCheckerMinorCheckable> objects, List<PrivateRepCorruption> corruptions) throws MatrixException, IOException, Exception
  {
    if (objects == null || objects.isEmpty())
      return;
    
    PrivateRepCheckerMinorCheckable currentCheckable = objects.get(0);
    
    if (currentCheckable instanceof PointedScopingObject)
    {
      List<PointedScopingObject> currentScopingObjects = new ArrayList<PointedScopingObject>(objects.size());
      for (PrivateRepCheckerMinorCheckable singleObject : objects)
      {
        currentScopingObjects.add((PointedScopingObject) singleObject);
      }
      checkPointedScopingObjects(context, currentScopingObjects, corruptions);
    }
    else if (currentCheckable instanceof PointingPrivateRep)
    {
      List<PointingPrivateRep> currentPrivateReps = new ArrayList<PointingPrivateRep>(objects.size());
      for (PrivateRepCheckerMinorCheckable singleObject : objects)
      {
        currentPrivateReps.add((PointingPrivateRep) singleObject);
      }
      checkPointingPrivateReps(context, currentPrivateReps, corruptions);
    }
  }

  //-----------------------------------------------------------------------------
  //
  // Groups the iterated objects by MID into families, checks single objects page by page.
  // Families (minor data) are only collected, not checked.
  // If shallCheckObjectsAreScoping is set, the objects are scoping objects, otherwise private reps.
  private void iterateAndCheckDatabaseObjects(Context context, Iterator iterator, List<PrivateRepCorruption> corruptions, boolean shallCheckObjectsAreScoping) throws IOException, MatrixException, Exception
  {
    //Variables for master objects iteration
    checkerMessage(">> iterateAndCheckDatabaseObjects", 4);
    if (!iterator.hasNext())
    {
      return;
    }

    ArrayList<PrivateRepCheckerMinorCheckable> currentPage = new ArrayList<PrivateRepCheckerMinorCheckable>();
    ArrayList<VPLMPrdAbstractPrivateRepChecker.PrivateRepCheckerMinorCheckableFamily> families = new ArrayList<PrivateRepCheckerMinorCheckableFamily>();
    ArrayList<PrivateRepCheckerMinorCheckable> currentFamily = new ArrayList<PrivateRepCheckerMinorCheckable>();
    int iCurrentPageFirstItem       = 1;
    int iNbElementsInAllFamilies     = 0;
    int iCurrentPageFirstFamily      = 1;

    // Temp var in the iteration
    String   currentMID             = null;
    boolean bIsLastItemFound        = false;
    boolean bFamilyIsCompleted      = false;

    checkerMessage("*** Start iterating through database objects...", 2, true);

    while (iterator.hasNext() || bIsLastItemFound)
    {
      Object tempObject = null;
      PrivateRepCheckerMinorCheckable tempItem = null;

      if (iterator.hasNext())
      {
        tempObject = iterator.next();
        if (shallCheckObjectsAreScoping)
        {
          if (tempObject instanceof BusinessObjectWithSelect)
          {
            BusinessObjectWithSelect bws = (BusinessObjectWithSelect)tempObject;
            tempItem = bowsToPointedScopingObject(bws);
          }
          else if (tempObject instanceof RelationshipWithSelect)
          {
            RelationshipWithSelect rws = (RelationshipWithSelect)tempObject;
            tempItem = rwsToPointedScopingObject(rws);
          }
        }
        else
        {
          BusinessObjectWithSelect bws = (BusinessObjectWithSelect)tempObject;
          tempItem = bowsToPointingPrivateRep(bws, true);
        }

        if (currentMID == null)
        {
          checkerMessage("1st iteration !", 5);
          bFamilyIsCompleted = false;
        }
        else
        {
          // The iterator returns objects ordered by MID:
          // a different MID means the current family is complete
          if (!tempItem.getMID().equals(currentMID))
          {
            checkerMessage("New family MID[" + tempItem.getMID() + "] CurrentPID[" + tempItem.getPID() + "]", 5);
            bFamilyIsCompleted = true;
          }
          else
          {
            checkerMessage("Same family MID[" + currentMID + "] CurrentPID[" + tempItem.getPID() + "]", 5);
            bFamilyIsCompleted = false;
          }
        }
      }
      else
      {
        // no more elements, processed as a familly completed by the following instructions.
        checkerMessage("No next -> Family is complete", 5);
        bFamilyIsCompleted = true;
      }

      // here we manage the family currentFamily.
      if (bFamilyIsCompleted || bIsLastItemFound)
      {
        checkerMessage("Processing the family bFamilyComplete[" + Boolean.toString(bFamilyIsCompleted) + "] bProcessingTheLastOne[" + Boolean.toString(bIsLastItemFound) + "]", 5);

        if (currentFamily.size() == 1)
        {
          PrivateRepCheckerMinorCheckable singleObject = currentFamily.get(0);
          if (singleObject.isRelevant())
          {
            checkerMessage("Keep single PID[" + singleObject.getPID() + "] MID[" + singleObject.getMID() + "]", 5);
            currentPage.add(singleObject);
          }
          else
          {
            checkerMessage("Skipped single PID[" + singleObject.getPID() + "] MID[" + singleObject.getMID() + "] - not PMR/PGP", 5);
            
          }
        }
        else if (_bProcessMinorData)
        {
          // The family is relevant if at least one of its items is relevant
          boolean bFamilyIsRelevant = false ;
          for (PrivateRepCheckerMinorCheckable currentItemOfCurrentFamily : currentFamily)
          {
            if (currentItemOfCurrentFamily.isRelevant())
            {
              bFamilyIsRelevant = true;
              checkerMessage("  This item is relevant[" + currentItemOfCurrentFamily + "] !", 6);
            }
            else
            {
              checkerMessage("  This ref is not relevant[" + currentItemOfCurrentFamily + "] !", 6);
            }
            
            // no break so that there is also an output for every element...
          }
          
          if (bFamilyIsRelevant)
          {
            checkerMessage("  This family is a PMR/PGP family MID[" + currentMID + "] !", 5);

            PrivateRepCheckerMinorCheckableFamily PMRorPGPfamily = new PrivateRepCheckerMinorCheckableFamily(currentMID);
            PMRorPGPfamily.addMinorItems(currentFamily);

            iNbElementsInAllFamilies += currentFamily.size();
            families.add(PMRorPGPfamily);
          }
          else
          {
            checkerMessage("  This family[" + currentMID + "] is not not PMR/PGP ", 5);
          }
        }
        else
        {
          // Ignoring the family for minor data
          checkerMessage("MinMaj data ignored, skipped family[" + currentMID + "] ", 3);
        }

        // enough items in the current page -> perform check
        if ((!currentPage.isEmpty()) && (currentPage.size() == _nPageSizeForIter || bIsLastItemFound))
        {
          if (bIsLastItemFound == true)
            checkerMessage("Singles page not full, but processing last single element", 5);
          else
            checkerMessage("Singles page full", 5);
          
          checkerMessage("\n*** Checking objects retrieved from " + iCurrentPageFirstItem + " to " + (iCurrentPageFirstItem + currentPage.size() - 1) + "...", 1, true);

          checkSingleCheckableObjects(context, currentPage, corruptions);
          iCurrentPageFirstItem += currentPage.size();
          currentPage.clear();
        }
        // enough items in the current families page -> families are not checked, only cleared
        if ((iNbElementsInAllFamilies != 0) && (iNbElementsInAllFamilies >= _nPageSizeForIter || bIsLastItemFound))
        {

          if (bIsLastItemFound == true)
            checkerMessage("Families page not full, but processing last family", 5);
          else
            checkerMessage("Families page full", 5);
          
          checkerMessage("\n*** NOT Checking families retrieved from " + iCurrentPageFirstFamily + " to " + (iCurrentPageFirstFamily + families.size() - 1) + "...", 1, true);

          iCurrentPageFirstFamily += families.size();
          families.clear();
          iNbElementsInAllFamilies = 0;
        }

        checkerMessage("Family processed, can be cleared", 5);
        
        currentFamily.clear();
      }

      // last iteration handling
      if (bIsLastItemFound)
      {
        checkerMessage("Last iteration completed", 5);
        bIsLastItemFound = false;
        if (iterator.hasNext())
          checkerMessage("Something's wrong with last iteration !!", 1);
      }
      else if (!iterator.hasNext())
      {
        checkerMessage("Last iteration coming...", 5);
        bIsLastItemFound = true;
      }

      // add the current item to its family
      if (tempItem != null)
      {
        currentFamily.add(tempItem);
        currentMID = tempItem.getMID();
        checkerMessage("Add element to family MID[" + currentMID + "] CurrentPID[" + tempItem.getPID() + "]", 5);
      }
      else
      {
        checkerMessage("currentCheckable is null", 5);
      }
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  private void retrieveAndCheckDatabasePrivateReps(   Context context, 
                                                           String sListUserMIDPrivateRep,
                                                           List<PrivateRepCorruption> corruptions
                                                          ) throws IOException, MatrixException, Exception
  {
    checkerMessage(">> retrieveAndCheckDatabasePrivateReps", 4);
    checkerMessage("*** Retrieve and Check database privateReps ***", 1);
    context.start(false);

    QueryIterator privateRepsQueryObjects = null;
    Query privateRepsQuery = new Query();
    try
    {
      privateRepsQuery.open(context);
      privateRepsQuery.setBusinessObjectType("LPPrivateRepReference");
      privateRepsQuery.setVaultPattern("*");

      StringList BoMajorId = new StringList("majorid");

      StringList selectAttributesForPrivs = getSelectAttributesForPrivateReps(true);

      String sClause = "(attribute[PLMEntity.V_discipline]=='PGPRep' || attribute[PLMEntity.V_discipline]=='InstanciationDefinition' || attribute[PLMEntity.V_discipline]=='InstanciationValue')";

      sClause = appendMIDFilterWhereClause(sClause, sListUserMIDPrivateRep);
      
      privateRepsQuery.setWhereExpression(sClause);
      checkerMessage("    whereClause["+sClause+"]", 4);

      checkerMessage("*** Fetching PrivateReps...", 2, true);
      privateRepsQueryObjects = privateRepsQuery.getIterator(context, selectAttributesForPrivs, (short) _nPageSizeForIter, BoMajorId);

      if (!privateRepsQueryObjects.hasNext())
      {
        checkerMessage("No PrivateRep found in the database for PGP or PMR ", 1);
      }
      else
      {
        BoIterable bi = new BoIterable(privateRepsQueryObjects);

        iterateAndCheckDatabaseObjects(context,
                                       bi.iterator(),
                                       corruptions,
                                       false);    // These are not scoping objects
      }
    }
    // Exit because of unexpected error
    catch (MatrixException e)
    {
      e.printStackTrace();
      throw e;
    }
    // and because there is no more data to process.
    finally
    {
      if (null != privateRepsQueryObjects) {
        privateRepsQueryObjects.close();
      }
      privateRepsQueryObjects = null;
      privateRepsQuery.close(context);
      context.commit();
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  private void retrieveAndCheckDatabaseProductReferences(   Context context, 
                                                                String sListUserMIDRef,
                                                                String sNameFilter,
                                                                List<PrivateRepCorruption> corruptions
                                                               ) throws IOException, MatrixException, Exception
  {
    checkerMessage(">> retrieveAndCheckDatabaseProductReferences", 4);
    checkerMessage("", 1);
    checkerMessage("*** Retrieve and Check database references ***", 1);
    context.start(false);

    QueryIterator productReferenceQueryResultsObjects = null;
    Query productReferencesQuery = new Query();
    try
    {
      productReferencesQuery.open(context);

      productReferencesQuery.setBusinessObjectType("LPAbstractReference");
      productReferencesQuery.setVaultPattern("*");

      String sClause = appendMIDFilterWhereClause("", sListUserMIDRef);
      sClause = appendNameFilterWhereClause(sClause, sNameFilter);
      if (!sClause.isEmpty())
      {
        productReferencesQuery.setWhereExpression(sClause);
        checkerMessage("    whereClause["+sClause+"]", 4);
      }

      StringList BoMajorId = new StringList("majorid");

      StringList selectAttributesForRefs = getSelectAttributesForReferenceScopingObject();

      checkerMessage("*** Querying references...", 2, true);
      productReferenceQueryResultsObjects = productReferencesQuery.getIterator(context, selectAttributesForRefs, (short) _nPageSizeForIter, BoMajorId);

      if (!productReferenceQueryResultsObjects.hasNext())
      {
        checkerMessage("No reference found in the database with PGP or PMR ", 1);
      }
      else
      {
        BoIterable bi = new BoIterable(productReferenceQueryResultsObjects);

        iterateAndCheckDatabaseObjects(context,
                                       bi.iterator(),
                                       corruptions,
                                       true);   // These are scoping objects
      }
    }
    // Exit because of unexpected error
    catch (MatrixException e)
    {
      e.printStackTrace();
      throw e;
    }
    // and because there is no more data to process.
    finally
    {
      if (null != productReferenceQueryResultsObjects) {
        productReferenceQueryResultsObjects.close();
      }
      productReferenceQueryResultsObjects = null;
      productReferencesQuery.close(context);
      context.commit();
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  private void retrieveAndCheckDatabaseProductInstances(   Context context, 
                                                                String sListUserMIDInst,
                                                                String sNameFilter,
                                                                List<PrivateRepCorruption> corruptions
                                                               ) throws IOException, MatrixException, Exception
  {
    checkerMessage(">> retrieveAndCheckDatabaseProductInstances", 4);
    checkerMessage("*** Retrieve and Check database instances ***", 1);
    context.start(false);

    RelationshipQueryIterator productInstanceQueryResultsObjects = null;
    RelationshipQuery productInstancesQuery = new RelationshipQuery();
    try
    {
      productInstancesQuery.open(context);

      productInstancesQuery.setRelationshipType("LPAbstractInstance");
      productInstancesQuery.setVaultPattern("*");

      // Setting the clause:
      String sClause = "";
      sClause = appendMIDFilterWhereClause(sClause, sListUserMIDInst);
      sClause = appendNameFilterWhereClause(sClause, sNameFilter);
      if (!sClause.isEmpty())
      {
        productInstancesQuery.setWhereExpression(sClause);				
        checkerMessage("whereClause[" + sClause + "]", 4);
      }

      StringList BoMajorId = new StringList("majorid");
      StringList selectAttributesForInst = getSelectAttributesForInstanceScopingObject();

      checkerMessage("*** Querying instances...", 2, true);
      productInstanceQueryResultsObjects = productInstancesQuery.getIterator(context, selectAttributesForInst, (short)_nPageSizeForIter, BoMajorId);

      if (!productInstanceQueryResultsObjects.hasNext())
      {
        checkerMessage("No instance found in the database with PGP or PMR", 1);
      }
      else
      {
        RelIterable ri = new RelIterable(productInstanceQueryResultsObjects);

        iterateAndCheckDatabaseObjects(context,
                                       ri.iterator(),
                                       corruptions,
                                       true);         // These are scoping objects
      }
    }
    // Exit because of unexpected error
    catch (MatrixException e)
    {
      e.printStackTrace();
      throw e;
    }
    // or because there is no more data to process.
    finally
    {
      if (null != productInstanceQueryResultsObjects) {
        productInstanceQueryResultsObjects.close();
      }
      productInstanceQueryResultsObjects = null;
      productInstancesQuery.close(context);
      context.commit();
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  public void report(Context context) throws IOException
  {
    checkerMessage("\n###############  Checker Report  ##################", 0);
    checkerMessage("Started [" + _dateStart.toString() + "] - Ended", 0, true);

    if (!_bProcessMinorData)
      checkerMessage("Minor data ignored", 0);

    if ((_nbCheckedRef == 0) && (_nbCheckedInst == 0) && (_nbCheckedPrivateReps == 0))
      checkerMessage("No object checked", 0);

    if (_nbCheckedRef > 0)
      checkerMessage("" + _nbCheckedRef + " Reference checked", 0);
    if (_nbCheckedInst > 0)
      checkerMessage("" + _nbCheckedInst + " Instances checked", 0);
    if (_nbCheckedPrivateReps > 0)
      checkerMessage("" + _nbCheckedPrivateReps + " PrivateReps checked", 0);

    if (_nbCorruptions > 0)
      checkerMessage("" + _nbCorruptions + " corruptions detected (warnings excluded)", 0);
    else
      checkerMessage("No corruption detected (warnings excluded)", 0);

    checkerMessage("###################################################\n", 0);
  }
  
  //-----------------------------------------------------------------------------
  //
  //
  private boolean scanArgs(String[] argv) throws Exception, IOException
  {
    boolean bExecute=true;

    scanDefaultArgs(argv);
    
    // Setting / initialising specific arg fields
    _bCheckRef = false;
    _bCheckInst = false;
    _bCheckPrivateRep = false;

    _sListUserMIDRef = "";
    _sListUserMIDInst = "";
    _sListUserMIDPrivateRep = "";
    _sNameFilter = "";

    // Param scan
    for (int i=0; i<argv.length; i++)
      {
        if ("-allRef".equals(argv[i]))
          _bCheckRef = true;
        else if ("-allInst".equals(argv[i]))
          _bCheckInst = true;
        else if ("-allPrivateRep".equals(argv[i]))
          _bCheckPrivateRep = true;
        else if ("-listMidRef".equals(argv[i]) && (i+1<argv.length))
          _sListUserMIDRef = argv[++i];
        else if ("-listMidInst".equals(argv[i]) && (i+1<argv.length))
          _sListUserMIDInst = argv[++i];
        else if ("-listMidPrivateRep".equals(argv[i]) && (i+1<argv.length))
          _sListUserMIDPrivateRep = argv[++i];
        else if ("-nameFilter".equals(argv[i]) && (i+1<argv.length))
          _sNameFilter = argv[++i];
        else if ("-help".equals(argv[i]) || "-h".equals(argv[i]))
          {
            System.out.println("Syntax: VPLMPrdPrivateRepChecker [-verbose | -superverbose] [-allRef] [-allInst] [-allPrivateRep] [-listMidRef listMidCommaSeparated] [-listMidInst listMidCommaSeparated] [-listMidPrivateRep listMidCommaSeparated] [-outputFile file] [-mqlFile file] [-h|-help]");
            bExecute=false;
          }
      }

    // If neither an "all" flag nor a MID list is given, check everything
    if (bExecute && !_bCheckRef && !_bCheckInst && !_bCheckPrivateRep && _sListUserMIDRef.isEmpty() && _sListUserMIDInst.isEmpty() && _sListUserMIDPrivateRep.isEmpty())
    {
      _bCheckRef = true;
      _bCheckInst = true;
      _bCheckPrivateRep = true;
    }

    return bExecute;
  }

  //-----------------------------------------------------------------------------
  //
  //
  public class BoIterable implements Iterable<BusinessObjectWithSelect>
  {
    QueryIterator _it;
    public BoIterable(QueryIterator it)
    {  
      _it = it;
    }

    public Iterator<BusinessObjectWithSelect> iterator()
    {
      return new Iterator<BusinessObjectWithSelect>()
      {
        public boolean hasNext() { return _it.hasNext(); }
        public BusinessObjectWithSelect next() 
        {
          try 
          {
            return _it.next();
          } 
          catch (MatrixException e)
          {
            throw new RuntimeException(e);
          } 
        }
      };
    } 
  } 

  //-----------------------------------------------------------------------------
  //
  //
  public class RelIterable implements Iterable<RelationshipWithSelect>
  {
    RelationshipQueryIterator _it;
    public RelIterable(RelationshipQueryIterator it)
    {  
      _it = it;
    }

    public Iterator<RelationshipWithSelect> iterator()
    {
      return new Iterator<RelationshipWithSelect>()
      {
        public boolean hasNext() { return _it.hasNext(); }
        public RelationshipWithSelect next() 
        {
          try 
          {
            return (RelationshipWithSelect)_it.next();
          } 
          catch (MatrixException e)
          {
            throw new RuntimeException(e);
          } 
        }
      }; 
    }
  }

  //-----------------------------------------------------------------------------
  //
  //
  public int mxMain(Context context, String[] argv) throws Exception 
  {
	  System.out.println(" ### Version 1.7 ### ");
    boolean bExecute = scanArgs(argv);
    
    if (bExecute) 
    {
      try 
      {
        // Initialisations (can be re-executed)
        initForNewCommand();
        
        List<PrivateRepCorruption> corruptions = null;
        
        if (_bCheckRef || !_sListUserMIDRef.isEmpty())
          {
            retrieveAndCheckDatabaseProductReferences(context, _sListUserMIDRef, _sNameFilter, corruptions);
          }
        if (_bCheckInst || !_sListUserMIDInst.isEmpty())
          {
            retrieveAndCheckDatabaseProductInstances(context, _sListUserMIDInst, _sNameFilter, corruptions);
          }
        if (_bCheckPrivateRep || !_sListUserMIDPrivateRep.isEmpty())
          {
            retrieveAndCheckDatabasePrivateReps(context, _sListUserMIDPrivateRep, corruptions);
          }
        
        report(context);
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
        
        // Exception is thrown to allow the script caller to get the script return value.
        throw (e);
      }
      finally
      {
        // Close the opened files
        finalize();
      }
    }
    
    return 0;
  }
}
