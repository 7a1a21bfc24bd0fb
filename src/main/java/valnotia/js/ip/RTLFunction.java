/*
 * Bridges Rhino calls into an RTLCall handler. call wraps each JS argument in an AtomUnion, passes
 * them with the this object to aCallObj, and turns the atom result back into a JS value for the
 * scope. construct reuses call with no this object and wraps the result as an object.
 */
package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import valnotia.js.base.JSException;
import valnotia.memory.AtomUnion;

/**
 * Function object whose calls go to aCallObj; pClass is the class of the objects it makes.
 */
public class RTLFunction extends BaseObj implements Function
{
    protected RTLCall aCallObj;

    public RTLFunction( RootTaskManager pRTM, int nArgs, BaseClass pClass )
    {
        super( pRTM );
        if( pClass != null )
            prepareAsCtor( pClass );
    }

    public String getClassName()
    {
        return "Function";
    }

    public void prepareAsCtor( BaseClass pClass )
    {
        // The class is stored as a non-enumerable prototype, so property enumeration skips it.
        defineProperty( "prototype", pClass, DONTENUM );
    }

    public Object call( Context cx, Scriptable pScope, Scriptable pThis, Object[] args )
    {
        AtomUnion[] aArgs = new AtomUnion[ args.length ];
        for( int i = 0; i < args.length; i++ )
        {
            aArgs[ i ] = new AtomUnion();
            aArgs[ i ].setJS( args[ i ] );
        }
        AtomUnion aRet = new AtomUnion();
        try
        {
            // A this that is not a BaseObj reaches the handler as null, and r is always passed as
            // 0.
            aCallObj.call( this, ( pThis instanceof BaseObj ) ? (BaseObj)pThis : null, aArgs,
                           args.length, 0, aRet );
        }
        catch( JSException e )
        {
            // Handler errors become Rhino runtime errors with the same message.
            throw Context.reportRuntimeError( e.getMessage() );
        }
        return aRet.toJS( pScope );
    }

    public Scriptable construct( Context cx, Scriptable pScope, Object[] args )
    {
        return Context.toObject( call( cx, pScope, null, args ), pScope );
    }
}
