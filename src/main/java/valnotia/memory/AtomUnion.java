package valnotia.memory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A value with its atom type; the one place that converts between atoms and JS values.
 */
public class AtomUnion implements UnionAccess
{
    public static final int VOID = 0;
    public static final int NUMBER = 3;
    public static final int STRING = 4;
    public static final int OBJECT = 9;

    private int nType = VOID;
    private Object aValue;

    public AtomUnion()
    {
    }

    public AtomUnion( Object o )
    {
        setObject( o );
    }

    public void setObject( Object o )
    {
        setValue( o, OBJECT );
    }

    public void setVoid()
    {
        setValue( null, VOID );
    }

    public void setValue( Object o, int nNewType )
    {
        aValue = o;
        nType = nNewType;
    }

    public int getType()
    {
        return nType;
    }

    public Object getObject()
    {
        return aValue;
    }

    /** Takes a JS value: undefined is void, a Scriptable stays as it is,
     *  wrapped Java objects are unwrapped */
    public void setJS( Object v )
    {
        if( v == Undefined.instance || v == Scriptable.NOT_FOUND )
            setVoid();
        else if( v instanceof Scriptable && !( v instanceof Wrapper ) )
            setObject( v );
        else
        {
            v = Context.jsToJava( v, Object.class );
            setValue( v, v instanceof Number ? NUMBER : v instanceof String ? STRING : OBJECT );
        }
    }

    /** Gives the JS value; Java objects are wrapped for the scope */
    public Object toJS( Scriptable pScope )
    {
        if( nType == VOID )
            return Undefined.instance;
        if( aValue instanceof Scriptable )
            return aValue;
        return Context.javaToJS( aValue, pScope );
    }
}
