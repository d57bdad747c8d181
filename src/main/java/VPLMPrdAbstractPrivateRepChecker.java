/*
 * Loads private representation objects and the scoping objects they point to, for the checkers
 * that extend this class. A scoping object is either a reference (a business object) or an
 * instance (a relationship), and PointedScopingObject wraps both kinds with flags saying whether
 * PGP or PMR data is expected. PointingPrivateRep wraps a private rep with its owner and, on
 * request, the IDs of its semantic paths. From private rep IDs the flow is
 * fetchPointingPrivateRepsFromPIDs with path IDs, then queryPointedScopingPIDs, then
 * fetchPointedScopingObjectsFromPIDs; from scoping PIDs, queryPointingPrivateRepsFromScopingPID
 * does the reverse lookup. The getSelectAttributes methods list the select keys that the wrapper
 * constructors read back, and the where-clause helpers build matchlist and name filters.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

//Abstract class factoring code for PrivateReps checkers
public abstract class VPLMPrdAbstractPrivateRepChecker extends VPLMPrdAbstractChecker
{
    /**
     * Attribute names are qualified by the type that owns them, so these prefixes are joined to
     * the short name, giving for example LPAbstractReference.V_hasPGPRep.
     */
    public static final String LPABSTRACTREF_ATTR_PREFIX  = "LPAbstractReference.";
    public static final String LPABSTRACTINST_ATTR_PREFIX = "LPAbstractInstance.";
    public static final String REF_TYPE  = "LPAbstractReference";
    public static final String PRIVATEREP_TYPE  = "LPPrivateRepReference";
    public static final String INST_TYPE = "LPAbstractInstance";
    public static final String PRIVATEREPINST_TYPE  = "LPPrivateRepInstance";
    public static final String REF_PLM_TYPE  = "LPABSTRACT/" + REF_TYPE;
    public static final String INST_PLM_TYPE = "LPABSTRACT/" + INST_TYPE;
    public static final String PRIVATEREP_PLM_TYPE  = "LPPRIVATEREP/" + PRIVATEREP_TYPE;
    public static final String REF_HASPGP_ATTR  = LPABSTRACTREF_ATTR_PREFIX + "V_hasPGPRep";
    /**
     * A reference declares PMR through V_hasInstanciationDefinition, while the instance attribute
     * below uses V_hasInstanciationValue; both end up in the same _bHasPMR flag of
     * PointedScopingObject.
     */
    public static final String REF_HASPMR_ATTR  = LPABSTRACTREF_ATTR_PREFIX + "V_hasInstanciationDefinition";
    public static final String REF_DESC_ATTR    = "PLMEntity" + ".V_description";
    public static final String INST_HASPGP_ATTR = LPABSTRACTINST_ATTR_PREFIX + "V_hasPGPRep";
    public static final String INST_HASPMR_ATTR = LPABSTRACTINST_ATTR_PREFIX + "V_hasInstanciationValue";
    public static final String INST_DESC_ATTR   = "PLMEntity" + ".V_description";
    public static final String PRIVATEREP_DISC_ATTR         = "PLMEntity.V_discipline";
    public static final String PRIVATEREP_EXTERNALID_ATTR   = "PLMEntity.PLM_ExternalID";
    /**
     * Discipline values read from a private rep; getUnicityForDiscipline maps PGPRep to the PGP
     * flag and both Instanciation values to the PMR flag.
     */
    public static final String DISCIPLINE_PMRDEFINITION = "InstanciationDefinition";
    public static final String DISCIPLINE_PMRVALUE      = "InstanciationValue";
    public static final String DISCIPLINE_PGP   = "PGPRep";
    public static final String ACTIVITY_PGP     = "PGP";
    public static final String ACTIVITY_PMR     = "PMR";

    /**
     * Each select expression wraps an attribute name as attribute[...], so the same string is
     * passed in a select list and later given to getSelectData to read the value back.
     */
    public static final String REF_HASPGP_ATTR_SEL  = "attribute[" + REF_HASPGP_ATTR + "]";
    public static final String INST_HASPGP_ATTR_SEL = "attribute[" + INST_HASPGP_ATTR + "]";
    public static final String REF_HASPMR_ATTR_SEL  = "attribute[" + REF_HASPMR_ATTR + "]";
    public static final String INST_HASPMR_ATTR_SEL = "attribute[" + INST_HASPMR_ATTR + "]";
    public static final String REF_DESC_ATTR_SEL    = "attribute[" + REF_DESC_ATTR + "]";
    public static final String INST_DESC_ATTR_SEL   = "attribute[" + INST_DESC_ATTR + "]";
    public static final String SEL_ATTR_V_NAME      = "attribute[PLMEntity.V_Name]";
    /**
     * to[LPPrivateRepInstance] follows the incoming instance relationship of a private rep, and
     * appending .from reaches the object at its other end; the owner selects below read that
     * object's IDs, name and revision.
     */
    public static final String PRIVATEREP_REPINSTANCE = "to[" + PRIVATEREPINST_TYPE + "]";
    public static final String PRIVATEREP_OWNER       = PRIVATEREP_REPINSTANCE + ".from";
    public static final String PRIVATEREP_DISC_ATTR_SEL = "attribute[" + PRIVATEREP_DISC_ATTR + "]";
    public static final String PRIVATEREP_EXTERNALID_ATTR_SEL = "attribute[" + PRIVATEREP_EXTERNALID_ATTR + "]";
    public static final String PRIVATEREP_OWNER_ID_SEL        = PRIVATEREP_OWNER + ".id";
    public static final String PRIVATEREP_OWNER_PID_SEL       = PRIVATEREP_OWNER + ".physicalid";
    public static final String PRIVATEREP_OWNER_LID_SEL       = PRIVATEREP_OWNER + ".logicalid";
    public static final String PRIVATEREP_OWNER_MID_SEL       = PRIVATEREP_OWNER + ".majorid";
    public static final String PRIVATEREP_OWNER_NAME_SEL       = PRIVATEREP_OWNER + ".name";
    public static final String PRIVATEREP_OWNER_REVISION_SEL   = PRIVATEREP_OWNER + ".revision";
    /**
     * Multi-valued select of the IDs of SemanticRelation paths owned by the object; it is read
     * with getSelectDataList and only when path IDs are requested.
     */
    public static final String PRIVATEREP_PATHS_ID_SEL        = "paths[SemanticRelation].path.id";
    
    /**
     * Groups the minor revisions of one major family, keyed by minor order. The family's type,
     * name and major revision each come from the first added item that gives a non-null value for
     * it.
     */
    public class PrivateRepCheckerMinorCheckableFamily
    {
        String  _familyMID=null;
        String  _sType = null;
        String  _sName = null;
        String  _sMajorRevision = null;
        /**
         * Created on the first addMinorItems call, so it stays null for a family that never
         * received items.
         */
        Map <String, PrivateRepCheckerMinorCheckable> _mapItemByMinorOrder=null;
        
        PrivateRepCheckerMinorCheckableFamily (String strFamilyMID)
        {
            _familyMID = strFamilyMID;
        }
        
        public String toString()
        {
            return "MID["+getMID()+"] TN["+getType()+" "+getName()+"]";             
        }
        
        public String getMID(){return _familyMID;}
        public String getType() {return _sType;}
        public String getName() {return _sName;}
        public String getMajorRevision() {return _sMajorRevision;}
        
        /**
         * Can be called more than once; items from each call accumulate in the same map.
         */
        public void addMinorItems(List<PrivateRepCheckerMinorCheckable> checkables)
        {
            if (_mapItemByMinorOrder == null) _mapItemByMinorOrder = new HashMap<String, PrivateRepCheckerMinorCheckable>();
            for (PrivateRepCheckerMinorCheckable rep : checkables)
            {
                if (_sType == null) _sType = rep.getType();
                if (_sName == null) _sName = rep.getName();
                if (_sMajorRevision == null) _sMajorRevision = rep.getMajorRevision();
                // An item whose minor order is already in the map replaces the earlier one, so the
                // last item added for an order wins.
                _mapItemByMinorOrder.put(rep.getMinorOrder(), rep);
            }
        }
    }
    
    /**
     * Wraps a scoping object pointed to by private reps, built either from a reference business
     * object or from an instance relationship; _bIsReference records which constructor was used
     * and changes toString and getRefOrInstString.
     */
    public class PointedScopingObject implements PrivateRepCheckerMinorCheckable
    {
        public boolean IsReference() {return _bIsReference;}
        public boolean HasPGP() {return _bHasPGP;}
        public boolean HasPMR() {return _bHasPMR;}
        
        String  _id;
        String  _pid;
        String  _lid;
        String  _mid;
        String  _m1type;
        String  _name;
        String  _revision;
        String  _majorRevision;
        String  _minorOrder;
        String  _ownerID;
        String  _ownerPid;
        String  _ownerLid;
        String  _ownerMid;
        String  _ownerName;
        String  _ownerRevision;
        boolean _bIsReference;
        boolean _bHasPGP;
        boolean _bHasPMR;

        /**
         * Reference form: reads exactly the keys listed by
         * getSelectAttributesForReferenceScopingObject, so the two lists must stay in step.
         */
        public PointedScopingObject(BusinessObjectWithSelect bos) throws IOException
        {
            _bIsReference=true;
            _id = bos.getSelectData("id");
            _pid = bos.getSelectData("physicalid");
            _lid = bos.getSelectData("logicalid");
            _mid = bos.getSelectData("majorid");
            _m1type = bos.getSelectData("type");
            _name =   bos.getSelectData("name");
            _revision= bos.getSelectData("revision");
            _majorRevision = bos.getSelectData("majorrevision");
            _minorOrder = bos.getSelectData("minororder");

            // A flag counts as set only when the attribute reads exactly TRUE; since equals is
            // case-sensitive, any other value, including a differently cased one, gives false.
            _bHasPGP = bos.getSelectData(REF_HASPGP_ATTR_SEL).equals("TRUE");
            _bHasPMR = bos.getSelectData(REF_HASPMR_ATTR_SEL).equals("TRUE");

            // A reference acts as its own owner, so the owner getters return its own physical ID,
            // name and revision.
            _ownerID=_id;
            _ownerPid=_pid;
            _ownerLid=_lid;
            _ownerMid=_mid;
            _ownerName=_name;
            _ownerRevision=_revision;
            checkerMessage("New PointedScopingObject [" + toString()
                    + "] _bHasPGP[" + _bHasPGP + "] _bHasPMR[" + _bHasPMR + "]"
                    , 5);
        }

        /**
         * Instance form, built by rwsToPointedScopingObject; owner values describe the object at
         * the from end of the relationship. Name, revision, major revision and minor order are
         * never set, so getName, getMajorRevision and getMinorOrder return null for instances.
         */
        public PointedScopingObject(String id, String pid,String lid,String mid,String m1type,String owner_id, String owner_pid, String owner_lid,String owner_mid, String owner_name, String owner_revision, boolean bHasPGP, boolean bHasPMR) throws IOException
        {
            _bIsReference=false;
            _name = null;
            _revision = null;
            _id = id;
            _pid = pid;
            _lid =lid;
            _mid =mid;
            _m1type = m1type;
            _ownerID= owner_id;
            _ownerPid=  owner_pid;
            _ownerLid = owner_lid;
            _ownerMid = owner_mid;
            _ownerName = owner_name;
            _ownerRevision = owner_revision;
            _bHasPGP = bHasPGP;
            _bHasPMR = bHasPMR;
            checkerMessage("New PointedScopingObject [" + toString()
                    + "] _ownerPid[" + _ownerPid + "]"
                    + " _ownerName[" + _ownerName + "]"
                    + " _ownerRevision[" + _ownerRevision + "]"
                    + " _bHasPGP[" + _bHasPGP + "] _bHasPMR[" + _bHasPMR + "]"
                    , 4);
        }
        
        /**
         * Instances have no name or revision, so their text is only type and IDs, such as "T /
         * p,l,m", while a reference gives "T N R / p,l,m".
         */
        public String toString()
        {
            if(_bIsReference)
                return _m1type + " " + _name + " " + _revision + " / " + _pid + "," + _lid + "," + _mid;
            else
                return _m1type + " / " + _pid + "," + _lid + "," + _mid;
        }
        
        public String getPID() {return _pid;} 
        public String getMID() {return _mid;}
        public String getType() {return _m1type;}
        public String getName() {return _name;}
        public String getOwnerPID() {return _ownerPid;}
        public String getMajorRevision() {return _majorRevision;}
        public String getMinorOrder() {return _minorOrder;}
        String getRefOrInstString()
        {String sIsRef = "";
            if(_bIsReference)
                sIsRef = "Ref";
            else
                sIsRef = "Inst";
            return sIsRef;
        }
        
        //A PointedScopingObject is relevant for missing PrivateRep if it has PGP or PMR
        public boolean isRelevant()
        {
            if (!_bHasPGP && !_bHasPMR) return false;
            return true;
        }
        
 
        /**
         * Returns the PGP flag for ACTIVITY_PGP and the PMR flag for ACTIVITY_PMR, and false
         * otherwise; the comparison is by reference, so the caller must pass the constant itself,
         * not an equal string built elsewhere.
         */
        boolean getUnicityForActivity(String activity)
        {boolean unicity=false;
            if (activity == ACTIVITY_PGP )
                unicity = _bHasPGP;
            else if (activity == ACTIVITY_PMR )
                unicity = _bHasPMR;
            return unicity;
        }
 
        /**
         * Same mapping keyed by discipline text, compared by content: PGPRep selects _bHasPGP,
         * InstanciationDefinition or InstanciationValue selects _bHasPMR, and any other value logs
         * "???" and returns false. A null discipline throws NullPointerException at the first
         * equals.
         */
        boolean getUnicityForDiscipline( String discipline) throws IOException
        {
            checkerMessage("getUnicityForDiscipline for " + discipline, 4);
            boolean unicity=false;
            if (discipline.equals(DISCIPLINE_PGP))
            {unicity = _bHasPGP;
                checkerMessage("DISCIPLINE_PGP " +  unicity  , 4);}
            else if (discipline.equals(DISCIPLINE_PMRDEFINITION)|| discipline.equals(DISCIPLINE_PMRVALUE))
            {unicity = _bHasPMR;
                checkerMessage("DISCIPLINE_PMRDEFINITION / DISCIPLINE_PMRVALUE " +  unicity  , 4);}
            else
                checkerMessage("???", 4);
             return unicity;
        }
     }
    
    /**
     * Wraps one private rep business object together with its owner, read through the incoming
     * LPPrivateRepInstance relationship. _targetKind and _targetType stay null until
     * queryPointedScopingPIDs fills them from the rep's path.
     */
    public class PointingPrivateRep implements PrivateRepCheckerMinorCheckable
    {
        String  _id;
        String  _pid;
        String  _lid;
        String  _mid;
        String  _m1type;
        String  _name;
        String  _revision;
        String  _majorRevision;
        String  _minorOrder;
        String  _discipline;
        String  _PLM_ExternalID;
        String  _ownerID;
        String  _ownerPid;
        String  _ownerLid;
        String  _ownerMid;
        String  _ownerName;
        String  _ownerRevision;
        List<String>  _pathIDs;
        String  _targetKind;
        String  _targetType;
        
        /**
         * Reads the keys listed by getSelectAttributesForPrivateReps; pass the same flag that was
         * used to build that list, because the path-ID select is only present when it was true.
         */
        public PointingPrivateRep(BusinessObjectWithSelect bos, boolean bSetPathID) throws IOException
        {
            _id = bos.getSelectData("id");
            _pid = bos.getSelectData("physicalid");
            _lid = bos.getSelectData("logicalid");
            _mid = bos.getSelectData("majorid");
            _m1type = bos.getSelectData("type");
            _name =   bos.getSelectData("name");
            _revision= bos.getSelectData("revision");
            _majorRevision = bos.getSelectData("majorrevision");
            _minorOrder = bos.getSelectData("minororder");
            _discipline = bos.getSelectData(PRIVATEREP_DISC_ATTR_SEL);
            _PLM_ExternalID = bos.getSelectData(PRIVATEREP_EXTERNALID_ATTR_SEL);
            _ownerID = bos.getSelectData(PRIVATEREP_OWNER_ID_SEL);
            _ownerPid = bos.getSelectData(PRIVATEREP_OWNER_PID_SEL);
            _ownerLid = bos.getSelectData(PRIVATEREP_OWNER_LID_SEL);
            _ownerMid = bos.getSelectData(PRIVATEREP_OWNER_MID_SEL);
            _ownerName = bos.getSelectData(PRIVATEREP_OWNER_NAME_SEL);
            _ownerRevision = bos.getSelectData(PRIVATEREP_OWNER_REVISION_SEL);

            // Blank path IDs are skipped, so _pathIDs holds only real IDs. When bSetPathID is
            // false the list stays null, and such a rep must not be given to
            // queryPointedScopingPIDs, which adds every rep's _pathIDs.
            if (bSetPathID) 
            {
                _pathIDs = new ArrayList<String>();
                StringList pathList = bos.getSelectDataList(PRIVATEREP_PATHS_ID_SEL);
                for (int i=0; i<pathList.size(); i++)
                {
                    String pathId = (String)pathList.get(i);
                    if ((pathId == null) || (pathId.equals("")))
                    {
                        continue;
                    }
                    _pathIDs.add(pathId);
                }
            }
            checkerMessage("New PointingPrivateRep [" + toString()
                    + "] _ownerPid[" + _ownerPid + "]"
                    + " _ownerLid[" + _ownerLid + "]"
                    + " _ownerMid[" + _ownerMid + "]"
                    + " _ownerName[" + _ownerName + "]"
                    + " _ownerRevision[" + _ownerRevision + "]"
                    , 5);
            if (bSetPathID)
            {
                for (String pathID : _pathIDs)
                {
                    checkerMessage("\tpathID[" + pathID + "]", 4);
                }
            }
        }
        
        public String toString()
        {
            // Starts with the discipline rather than the type, such as "PGPRep N R / p,l,m".
            return _discipline + " " + _name + " " + _revision + " / " + _pid + "," + _lid + "," + _mid + "" ;
        }
        /**
         * Every private rep counts as relevant, while a scoping object needs its PGP or PMR flag.
         */
        public boolean isRelevant() {return true;}
        
        public String getID() {return _id;}
        public String getPID() {return _pid;}
        public String getOwnerPID() {return _ownerPid;}
        public String getLID() {return _lid;}
        public String getMID() {return _mid;}
        public String getType() {return _m1type;}
        public String getName() {return _name;}
        public String getMajorRevision() {return _majorRevision;}
        public String getMinorOrder() {return _minorOrder;}
        public String getTargetType() {return _targetType;}
        public String getTargetKind() {return _targetKind;}
        public String getDiscipline() {return _discipline;}
        public String getPLM_ExternalID() {return _PLM_ExternalID;}
    }
    
    /**
     * Builds "<attr> matchlist '<v1>,<v2>'','"; the second quoted string gives the comma as list
     * separator. For attr "physicalid" and ["a1","b2"] the result is "physicalid matchlist
     * 'a1,b2'','". An empty list gives an empty value string.
     */
    public String buildMatchlistWhereClause(String attributeID, List<String> listValues)
    {
        StringBuffer sWhereClause = new StringBuffer(attributeID + " matchlist '");
        boolean   bIsFirst = true;
        for (String pid : listValues)
        {
           if (!bIsFirst) sWhereClause.append(",");
           sWhereClause.append(pid);
           bIsFirst=false;
        }
        sWhereClause.append("'" + "','");
        
        return sWhereClause.toString();
    }
    
    /**
     * Adds a wildcard match on either the object name or the V_Name attribute, joined with && when
     * a clause already exists. For clause "a" and filter "X" the result is "a && (name ~~ '*X*' ||
     * attribute[PLMEntity.V_Name] ~~ '*X*')". A null clause is treated as empty, and a null or
     * empty filter returns the clause unchanged.
     */
    public String appendNameFilterWhereClause(String sWhereClause, String sFilter)
    {
        if (null == sWhereClause) sWhereClause=new String("");
        if ((null != sFilter) && (!sFilter.isEmpty()))
        {
            if (!sWhereClause.isEmpty()) sWhereClause += " && ";
            sWhereClause += "(" + "name" + " ~~ '*" + sFilter + "*'" + " || " + SEL_ATTR_V_NAME + " ~~ '*" + sFilter + "*')";
            checkerMessage("  Querying only the object names matching [" + sFilter + "]", 2);
        }
        return sWhereClause;
    }
    
    /**
     * Restricts to the major families listed comma-separated in sFilter. "M1,M2" appends "majorid
     * matchlist 'M1,M2'','". A null clause is treated as empty; a null or empty filter leaves the
     * clause unchanged.
     */
    public String appendMIDFilterWhereClause(String sWhereClause, String sFilter)
    {
        if (null == sWhereClause) sWhereClause=new String("");
        if ((null != sFilter) && (!sFilter.isEmpty()))
        {
            if (!sWhereClause.isEmpty()) sWhereClause += " && ";
            // Entries are split on commas only and not trimmed, so "M1, M2" keeps the leading
            // space on the second major ID.
            List<String> lMID = Arrays.asList(sFilter.split(","));
            sWhereClause +=buildMatchlistWhereClause("majorid", lMID);
            checkerMessage("  Querying only the following major families ["+ lMID.toString() +"]", 2);
        }       
        return sWhereClause;
    } 
    
    /**
     * Resolves scoping PIDs in two passes: first as LPAbstractReference business objects, then,
     * for PIDs still unfound, as LPAbstractInstance relationships. Results are keyed by physical
     * ID, and duplicate input PIDs collapse into one entry. With bTraceErrorForUnfoundScopingPID
     * set, each PID found by neither pass is logged as ERR_INPUT.
     */
    public Map<String, PointedScopingObject> fetchPointedScopingObjectsFromPIDs(matrix.db.Context context, List<String> listScopingPIDToFind, boolean bTraceErrorForUnfoundScopingPID) throws MatrixException, IOException
    {
        checkerMessage(">> fetchPointedScopingObjectsFromPIDs", 4);
        Map<String, PointedScopingObject>            listScopingObject = new HashMap<String, PointedScopingObject>();
        
        
        // Working set of PIDs still to find: each pass removes what it found, so the relationship
        // pass queries only the leftovers and the set ends up holding the unfound PIDs.
        Set<String> setOfScopingPIDToFind = new HashSet<String>(listScopingPIDToFind);
        
        // Search for the BOs
        QueryIterator iterQuery=null;
        Query query = new Query();
        try
        {
            query.open(context);
            query.setBusinessObjectType(REF_TYPE);
            query.setVaultPattern("*");
            StringList slSelectAttr = getSelectAttributesForReferenceScopingObject();
    
            // Same matchlist form as buildMatchlistWhereClause, built from the de-duplicated set:
            // PIDs p1 and p2 give "physicalid matchlist 'p1,p2'','".
            StringBuffer  sWhereClause = new StringBuffer("physicalid" + " matchlist '");
            boolean  bIsFirst = true;
            for (String scopingPID : setOfScopingPIDToFind)
            {
               if (!bIsFirst) sWhereClause.append(",");
               sWhereClause.append(scopingPID);
               bIsFirst=false;
            }
            sWhereClause.append("'" + "','");
            query.setWhereExpression(sWhereClause.toString());
            
            traceDate(3);
            checkerMessage("Executing query on BO - whereClause["+sWhereClause.toString()+"]", 3);
            iterQuery = query.getIterator(context, slSelectAttr, (short)_nPageSizeForIter);
            int nBOCount = 0;
            while (iterQuery.hasNext())
            {
                nBOCount++;
                BusinessObjectWithSelect bos = iterQuery.next();
                PointedScopingObject scoObj=bowsToPointedScopingObject(bos);
                listScopingObject.put(scoObj.getPID(), scoObj);
                setOfScopingPIDToFind.remove(scoObj.getPID()); 
            }
            checkerMessage("Found "+nBOCount+" BO",3);
        }
        catch (matrix.util.MatrixException e)
        {
            // A failure in the business-object pass is only printed; the relationship pass still
            // runs for every PID not yet removed from the set.
            e.printStackTrace();
        }
        finally 
        {
            // Closing in finally releases the iterator and the query even when the query throws.
            if (null != iterQuery) iterQuery.close();
            iterQuery=null;     
            query.close(context);
        }

        // Search for the Rels
        RelationshipQueryIterator iterRelQuery=null;
        RelationshipQuery relQuery = null;
        try
        {
            // When every PID was found as a reference, the relationship query is skipped entirely
            // and relQuery stays null, which is why its close below checks for null.
            if (setOfScopingPIDToFind.size() > 0)
            {
               relQuery = new RelationshipQuery();
               
               relQuery.open(context);
               relQuery.setRelationshipType(INST_TYPE);
               relQuery.setVaultPattern("*");
               StringList slSelectAttr = getSelectAttributesForInstanceScopingObject();
        
               StringBuffer sWhereClause = new StringBuffer("physicalid" + " matchlist '");
               boolean  bIsFirst = true;
               for (String scopingPID : setOfScopingPIDToFind)
               {
                  if (!bIsFirst) sWhereClause.append(",");
                  sWhereClause.append(scopingPID);
                  bIsFirst=false;
               }
               sWhereClause.append("'" + "','");
               relQuery.setWhereExpression(sWhereClause.toString());
               checkerMessage("Executing query on Rel - whereClause["+sWhereClause.toString()+"]", 3);
                   
               iterRelQuery = relQuery.getIterator(context, slSelectAttr, (short)_nPageSizeForIter);
               int nRelCount = 0;
               while (iterRelQuery.hasNext())
               {
                    nRelCount++;
                    RelationshipWithSelect rws = (RelationshipWithSelect)iterRelQuery.next();
                    PointedScopingObject scoObj=rwsToPointedScopingObject(rws);
                    listScopingObject.put(scoObj.getPID(), scoObj);
                    setOfScopingPIDToFind.remove(scoObj.getPID()); 
               }
               checkerMessage("Found "+nRelCount+" Rel",3);
            }
            else checkerMessage("No Rel to search for",3);
        }
        catch (MatrixException ex)
        {
            ex.printStackTrace();
            // A failure here returns the references and instances found so far; the finally block
            // still runs first, closing the query and tracing unfound PIDs.
            return listScopingObject;
        }
        finally
        {
            if (null != iterRelQuery) iterRelQuery.close();
            iterRelQuery=null;  
            if (null != relQuery) relQuery.close(context);
            // Tracing sits in finally so unfound PIDs are reported on both the normal and the
            // error return.
            if ((bTraceErrorForUnfoundScopingPID) && (setOfScopingPIDToFind.size() != 0))
            {
                Iterator<String> iter = setOfScopingPIDToFind.iterator();
                while (iter.hasNext())
                {
                    String sScopingPID = iter.next();
                    checkerMessage("ERR_INPUT Scoping PID not found [" + sScopingPID + "]", 0);
                }
            }
        }
        return listScopingObject;
   }
    
    /**
     * Loads private reps by ID with one select call rather than a query, in the order of the
     * returned list. Set bSetPathID when the result will go to queryPointedScopingPIDs, which
     * needs each rep's path IDs.
     */
    public List<PointingPrivateRep> fetchPointingPrivateRepsFromPIDs(matrix.db.Context context, List<String> pidList, boolean bSetPathID) throws MatrixException, IOException
    {
        checkerMessage(">> fetchPointingPrivateRepsFromPIDs", 4);
        checkerMessage("** Fetching PrivateReps...", 2, true);
        List<PointingPrivateRep> listPrivateRep = new ArrayList<PointingPrivateRep>();
        
        //Format
        String[] pid = new String[pidList.size()];
        pidList.toArray(pid);
        
        //Specify the attributes to retrieve
        StringList slSelectAttr = getSelectAttributesForPrivateReps(bSetPathID);
        
        try
        {
            //  Execute the query 
            BusinessObjectWithSelectList objectList = BusinessObject.getSelectBusinessObjectData(context, pid, slSelectAttr);
            
            //Access each BO and extract info
            for (Iterator i = objectList.iterator(); i.hasNext();)
            {
                BusinessObjectWithSelect bos = (BusinessObjectWithSelect) i.next();
                PointingPrivateRep privateRep=bowsToPointingPrivateRep(bos, bSetPathID);
                // A rep is added only when the converter returns an object; otherwise a message is
                // logged and the loop goes on to the next object.
                if (privateRep != null) listPrivateRep.add(privateRep);
                else checkerMessage("PrivateRep not found", 1);
            }
        }
        catch (MatrixException ex)
        {
            // Invalid PIDs provided
            checkerMessage("ERR_INPUT Invalid PrivateRep PID provided !! [" + ex.getMessage() + "]", 0);
        }

        return listPrivateRep;
    }
    
    /**
     * Finds, for each private rep, the scoping object that its PMR-to-scoping path points at. The
     * result is positional: entry i holds the scoping PID for listPrivateReps.get(i), or null when
     * no path with that role was found for that rep. Each rep must carry path IDs, that is, come
     * from fetchPointingPrivateRepsFromPIDs with bSetPathID true.
     */
    public List<String> queryPointedScopingPIDs(matrix.db.Context context, List<PointingPrivateRep> listPrivateReps) throws MatrixException, IOException
    {
        checkerMessage(">> queryPointedScopingPIDs", 4);
        List<String> listScopingPIDToFind = null;
        String[]                        listPathId; 
        String[]                        listPID; 
        // Internal IDs in the same order as listPrivateReps, so an index found here for a path
        // owner is also the index into listPrivateReps and listPID.
        List<String>                    listPrivateRepInternalId = new ArrayList<String>();
        // The capacity of two paths per rep only pre-sizes the list; any number of paths is
        // accepted.
        StringList                      slPrivateRepPath = new StringList(listPrivateReps.size()*2);

        //Set the scoping objects
        listPID = new String[listPrivateReps.size()];
        
        //Retrieve the list of path ID and the list of PrivateReps ID
        for (PointingPrivateRep privateRep : listPrivateReps)
        {
            listPrivateRepInternalId.add(privateRep.getID());
            
            //Build list of private rep path for query
            slPrivateRepPath.addAll(privateRep._pathIDs);
        }
        
        // All reps' path IDs go into one getSelectPathData call, so the rep each path belongs to
        // is recovered from its owner.id rather than from the order of the results.
        listPathId = new String[slPrivateRepPath.size()];
        slPrivateRepPath.toArray(listPathId);
        
        //Execute so select from paths
        {
            //find scoping object from paths
            StringList slPathSelectAttr = getSelectAttributesForPathAndPointedScopingObject();
            
            //  Execute the query 
            PathWithSelectList pathList = Path.getSelectPathData(context, listPathId, slPathSelectAttr, false);
            
            //Access each Path and extract info
            for (Iterator objects = pathList.iterator(); objects.hasNext();)
            {
                PathWithSelect pws = (PathWithSelect) objects.next();
                
                String pathID = pws.getSelectData("id");
                String pathRole = pws.getSelectData("attribute[Role]");
                
                //Check the path role
                if (pathRole.equals(ROLE_PMRToScopingObject))
                {
                    checkerMessage("\tPATH[" + pathID + "] Role[" +  pathRole + "] found !", 4);
                    //Retrieve the IDs of the elements
                    String ownerID = pws.getSelectData("owner.id");
                    
                    // If a rep has several paths with this role, each one overwrites listPID and
                    // the target kind and type, so the last path processed wins.
                    int nIndex = listPrivateRepInternalId.indexOf(ownerID);
                    if (nIndex >= 0)
                    {
                        //Make sure that the element is found
                        String scopingPID = pws.getSelectData("element[0].physicalid");
                        PointingPrivateRep privateRep = listPrivateReps.get(nIndex);
                        if (privateRep != null)
                        {
                            // element[0] is taken as the scoping object; its kind and type are
                            // stored on the rep and exposed by getTargetKind and getTargetType.
                            privateRep._targetKind = pws.getSelectData("element[0].kind");
                            privateRep._targetType = pws.getSelectData("element[0].type");
                            checkerMessage("\tPrivateRep[" + privateRep + "] ScopingObject["+scopingPID+"] idx["+nIndex+"]", 3);
                        }
                        else checkerMessage("ERR PrivateRep object not found", 0);

                        listPID[nIndex] = scopingPID;
                    }
                    else checkerMessage("ERR_PATH Path should not have been retrieved, unknown owner[" +  ownerID + "]", 0);
                }
                else checkerMessage("\tPath[" + pathID + "] Role[" +  pathRole + "] ignored...", 4);
            }
        }
        
        // Arrays.asList wraps the array without copying and gives a fixed-size list, so adding or
        // removing entries throws UnsupportedOperationException, while nulls for unmatched reps
        // stay in place.
        listScopingPIDToFind = Arrays.asList(listPID);
        return listScopingPIDToFind;
    }
    
    /**
     * Reverse lookup: finds SemanticRelation paths ending at any of the given scoping PIDs, keeps
     * those with the PMR-to-scoping role, loads the owning private reps and groups them by scoping
     * PID. A scoping PID with no pointing rep gets no key in the returned map.
     */
    public Map<String, List<PointingPrivateRep>> queryPointingPrivateRepsFromScopingPID(matrix.db.Context context, List<String> scopingPIDsList) throws MatrixException, IOException
    {
        checkerMessage(">> queryPointingPrivateRepsFromScopingPID", 4);
        Map<String, List<PointingPrivateRep>>    listPointingPrivateReps = new HashMap<String, List<PointingPrivateRep>>();

        Map <String, String>             privateRepID2scopingPID = new HashMap<String, String>();
        StringList                      slSelectPAttr = getSelectAttributesForPathAndOwner();

        //find paths
        PathQuery pathQuery = new PathQuery();
        pathQuery.setVaultPattern("*");
        pathQuery.setPathType("SemanticRelation");
        pathQuery.setCriterion(PathQuery.ENDS_WITH_ANY, scopingPIDsList);
        
        //find paths
        checkerMessage("** Querying pointing paths...", 2, true);
        PathQueryIterator pathQueryItr = pathQuery.getIterator(context, slSelectPAttr, (short)60, null, false);
        while (pathQueryItr.hasNext())
        {
            PathWithSelect pws = (PathWithSelect) pathQueryItr.next();
            
            //extract path info
            String pathID = pws.getSelectData("id");
            String pathRole = pws.getSelectData("attribute[Role]");
            
            //Check the path role
            if (pathRole.equals(ROLE_PMRToScopingObject))
            {
                checkerMessage("\tPATH[" + pathID + "] Role[" +  pathRole + "] found !", 4);
                //Retrieve the IDs of the scoping and children elements
                String privateRepPID = pws.getSelectData("owner.physicalid");
                String scopingPID = pws.getSelectData("element[0].physicalid");

                // Only the first qualifying path per private rep is kept and later ones are logged
                // and dropped, so each rep is grouped under a single scoping PID.
                if (!privateRepID2scopingPID.containsKey(privateRepPID))
                {
                    privateRepID2scopingPID.put(privateRepPID, scopingPID);
                }
                else checkerMessage("  PrivateRep["+privateRepPID+"] ScopingObject["+scopingPID+"] PrivateRep already in the map !", 3);
            }
            else checkerMessage("\tPath[" + pathID + "] Role[" +  pathRole + "] ignored...", 4);
        }
        pathQueryItr.close();
        
        // Associate privateReps to their scoping BO
        List<String> myPrivateReps = new ArrayList<String>(privateRepID2scopingPID.keySet());
        // With no qualifying path the empty map is returned without loading any rep.
        if (myPrivateReps == null || myPrivateReps.size() == 0)
        {
            checkerMessage("No PrivateRep to retrieve", 4);
            return listPointingPrivateReps;
        }
        
        // Path IDs are not selected here because each rep's scoping PID is already known from the
        // path map.
        List<PointingPrivateRep> replist = fetchPointingPrivateRepsFromPIDs(context, myPrivateReps, false);
        for (PointingPrivateRep rep : replist)
        {
            // Lookup by the rep's physical ID matches the owner.physicalid keys stored while
            // scanning the paths.
            String scopingPID  = privateRepID2scopingPID.get( rep.getPID() );
            if (scopingPID != null)
            {
                // Keep only scoping objects from the requested list
                if (scopingPIDsList.indexOf(scopingPID) >= 0)
                {
                    List<PointingPrivateRep> privateReps = listPointingPrivateReps.get(scopingPID);
                    if( privateReps == null )
                    {
                         privateReps = new ArrayList<PointingPrivateRep>(1);                         
                         listPointingPrivateReps.put(scopingPID, privateReps);
                    }
                    privateReps.add(rep);
                }
            }
            else checkerMessage("ERR_UNEXP PrivateRep null", 0);
        }
            
        return listPointingPrivateReps;
    }
    
    /**
     * Keys read by the reference constructor of PointedScopingObject; keep both in step.
     */
    public StringList getSelectAttributesForReferenceScopingObject()
    {
        StringList slSelectAttr = new StringList();
        slSelectAttr.add("id");
        slSelectAttr.add("physicalid");
        slSelectAttr.add("logicalid");
        slSelectAttr.add("majorid");
        slSelectAttr.add("type"); 
        slSelectAttr.add("name");  
        slSelectAttr.add("revision"); 
        slSelectAttr.add("majorrevision");
        slSelectAttr.add("minororder");
        slSelectAttr.add(REF_HASPGP_ATTR_SEL);
        slSelectAttr.add(REF_HASPMR_ATTR_SEL);
        return slSelectAttr;
    }
    
    /**
     * Keys read by rwsToPointedScopingObject; the from.* selects read the object at the from end
     * of the instance relationship, which becomes the owner.
     */
    public StringList getSelectAttributesForInstanceScopingObject()
    {
        StringList slSelectAttr = new StringList();
        slSelectAttr.add("id");
        slSelectAttr.add("type");
        slSelectAttr.add("physicalid");
        slSelectAttr.add("logicalid");
        slSelectAttr.add("majorid");
        slSelectAttr.add(INST_HASPGP_ATTR_SEL);
        slSelectAttr.add(INST_HASPMR_ATTR_SEL);
        slSelectAttr.add("from.id");
        slSelectAttr.add("from.physicalid");
        slSelectAttr.add("from.logicalid");
        slSelectAttr.add("from.majorid");
        slSelectAttr.add("from.name");
        slSelectAttr.add("from.revision");
        return slSelectAttr;
    }

    /**
     * Keys for queryPointingPrivateRepsFromScopingPID, which reads id, attribute[Role],
     * owner.physicalid and element[0].physicalid from each path.
     */
    public StringList getSelectAttributesForPathAndOwner()
    {
        StringList slSelectAttr = new StringList();
        slSelectAttr.add("id");
        slSelectAttr.add("type");
        slSelectAttr.add("physicalid");
        slSelectAttr.add("attribute[Role]");
        slSelectAttr.add("owner.id");
        slSelectAttr.add("owner.physicalid");
        slSelectAttr.add("owner.logicalid");
        slSelectAttr.add("owner.majorid");
        slSelectAttr.add("element[0].physicalid");
        return slSelectAttr;
    }

    /**
     * Keys for queryPointedScopingPIDs, which matches each path to its rep by owner.id and reads
     * the physical ID, kind and type of element[0].
     */
    public StringList getSelectAttributesForPathAndPointedScopingObject()
    {
        StringList slSelectAttr = new StringList();
        slSelectAttr.add("id");
        slSelectAttr.add("attribute[Role]");
        slSelectAttr.add("element[0].physicalid");
        slSelectAttr.add("element[0].kind");
        slSelectAttr.add("element[0].type");
        slSelectAttr.add("owner.id");
        slSelectAttr.add("owner.physicalid");
        slSelectAttr.add("owner.logicalid");
        slSelectAttr.add("owner.majorid");
        return slSelectAttr;
    }

    /**
     * Keys read by the PointingPrivateRep constructor; the multi-valued path-ID select is added
     * only when bAddPathID is true, matching that constructor's bSetPathID.
     */
    public StringList getSelectAttributesForPrivateReps(boolean bAddPathID)
    {
        StringList slSelectAttr = new StringList();
        slSelectAttr.add("id");
        slSelectAttr.add("type");
        slSelectAttr.add("physicalid");
        slSelectAttr.add("logicalid");
        slSelectAttr.add("majorid");
        slSelectAttr.add("name");  
        slSelectAttr.add("revision");
        slSelectAttr.add("majorrevision");
        slSelectAttr.add("minororder");
        slSelectAttr.add(PRIVATEREP_DISC_ATTR_SEL);
        slSelectAttr.add(PRIVATEREP_EXTERNALID_ATTR_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_ID_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_PID_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_LID_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_MID_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_NAME_SEL);
        slSelectAttr.add(PRIVATEREP_OWNER_REVISION_SEL);

        if (bAddPathID) slSelectAttr.add(PRIVATEREP_PATHS_ID_SEL);
        
        return slSelectAttr;
    }

    /**
     * Public, non-final factory used by fetchPointedScopingObjectsFromPIDs for each business
     * object found, so a subclass overriding it changes what that method returns.
     */
    public PointedScopingObject bowsToPointedScopingObject(BusinessObjectWithSelect bows) throws IOException
    {
        return new PointedScopingObject(bows);
    }

    /**
     * Instance flags are true unless the attribute reads exactly FALSE, the reverse of the
     * reference constructor, which needs exactly TRUE.
     */
    public PointedScopingObject rwsToPointedScopingObject(RelationshipWithSelect rws) throws IOException
    {
        return new PointedScopingObject(rws.getSelectData("id"),
                                rws.getSelectData("physicalid"),
                                rws.getSelectData("logicalid"),
                                rws.getSelectData("majorid"),
                                rws.getSelectData("type"),
                                rws.getSelectData("from.id"),
                                rws.getSelectData("from.physicalid"),
                                rws.getSelectData("from.logicalid"),
                                rws.getSelectData("from.majorid"),
                                rws.getSelectData("from.name"),
                                rws.getSelectData("from.revision"),
                                !rws.getSelectData(INST_HASPGP_ATTR_SEL).equals("FALSE"),     // bHasPGP
                                !rws.getSelectData(INST_HASPMR_ATTR_SEL).equals("FALSE"));   // bHasPMR
    }

    /**
     * Factory used by fetchPointingPrivateRepsFromPIDs for each selected object; bAddPathID must
     * match the select list, as the constructor reads path IDs only when it is true.
     */
    public PointingPrivateRep bowsToPointingPrivateRep(BusinessObjectWithSelect bos, boolean bAddPathID) throws IOException
    {
        return new PointingPrivateRep(bos, bAddPathID);
    }

};
