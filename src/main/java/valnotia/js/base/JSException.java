package valnotia.js.base;

/**
 * Error of the script engine with its error code.
 */
public class JSException extends Exception
{
    private final int nCode;

    public JSException( int nCode )
    {
        this( nCode, "JS error " + nCode );
    }

    protected JSException( int nCode, String rMessage )
    {
        super( rMessage );
        this.nCode = nCode;
    }

    public int getError()
    {
        return nCode;
    }
}
