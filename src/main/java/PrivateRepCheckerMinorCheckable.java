/**
 * An object that the private rep checker groups by major ID: a scoping object or a PrivateRep.
 */
public interface PrivateRepCheckerMinorCheckable
{
    String getPID();
    String getMID();
    String getType();
    String getName();
    String getMajorRevision();
    String getMinorOrder();
    boolean isRelevant();
}
