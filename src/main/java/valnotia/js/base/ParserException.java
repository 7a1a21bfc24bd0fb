package valnotia.js.base;

/**
 * Syntax error with its absolute start and end offsets in the source.
 */
public class ParserException extends JSException
{
    private final int nStartPos;
    private final int nEndPos;

    public ParserException( int nCode, int nStartPos, int nEndPos, String rMessage )
    {
        super( nCode, rMessage );
        this.nStartPos = nStartPos;
        this.nEndPos = nEndPos;
    }

    public int getStartPos()
    {
        return nStartPos;
    }

    public int getEndPos()
    {
        return nEndPos;
    }
}
