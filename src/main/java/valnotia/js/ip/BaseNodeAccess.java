package valnotia.js.ip;

/**
 * Absolute start and end of a statement in the module source.
 */
public class BaseNodeAccess
{
    private final int nStart;
    private final int nEnd;

    public BaseNodeAccess( int nStart, int nEnd )
    {
        this.nStart = nStart;
        this.nEnd = nEnd;
    }

    public int getSrcStartPos()
    {
        return nStart;
    }

    public int getSrcEndPos()
    {
        return nEnd;
    }
}
