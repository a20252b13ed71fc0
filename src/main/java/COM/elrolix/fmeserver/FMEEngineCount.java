/*
 * Holds four counts fixed at construction, with one getter each; no value is checked, so negatives
 * are kept as given.
 */
package COM.elrolix.fmeserver;

/**
 * The number of connected engines of each kind: standard or dynamic, parent or child.
 */
public class FMEEngineCount
{
    /**
     * All four fields are final, so an instance never changes once built.
     */
    private final int numStandardParent_;
    private final int numStandardChild_;
    private final int numDynamicParent_;
    private final int numDynamicChild_;

    /**
     * Arguments run standard parent, standard child, dynamic parent, dynamic child; swapped ints
     * still compile.
     */
    public FMEEngineCount(int numStandardParent, int numStandardChild, int numDynamicParent, int numDynamicChild)
    {
        numStandardParent_ = numStandardParent;
        numStandardChild_ = numStandardChild;
        numDynamicParent_ = numDynamicParent;
        numDynamicChild_ = numDynamicChild;
    }

    public int getNumStandardParent()
    {
        return numStandardParent_;
    }

    public int getNumStandardChild()
    {
        return numStandardChild_;
    }

    public int getNumDynamicParent()
    {
        return numDynamicParent_;
    }

    public int getNumDynamicChild()
    {
        return numDynamicChild_;
    }
}
