package valnotia.js.uno;

import valnotia.js.base.Identifier;
import valnotia.js.base.JSException;
import valnotia.js.ip.BaseClass;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RTLCall;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

/**	Dieses Objekt implementiert die statischen Felder des Uno-Services.
 */
public class UnoClassObject extends RTLFunction implements RTLCall
{
    /**
     * Handle of the native owner; the native side sets it to 0.
     */
    private long pCppJavaOwner;

    public UnoClassObject( long pOwner, RootTaskManager rRTM )
    {
        super( rRTM, 0, null );
        // Calls to this function object are handled by call() below.
        aCallObj = this;
        pCppJavaOwner	= pOwner;
        // Unknown names are resolved on first access through queryProperty.
        bQueryProperty = true;

        BaseClass aClass = rRTM.getBaseClass();
        setClass( aClass );
        prepareAsCtor( aClass );
    }
    // Im C Destruktor wird in CPP-Java-Mappings der Owner-Long auf 0 gesetzt
    protected void finalize()
    {
        // The native release runs at most once, and only while the native owner still exists.
        if( pCppJavaOwner != 0 )
        {
            onFinalize();
        }
        pCppJavaOwner = 0;
    }
    /**
    *	Liefert angeforderte Property */
    protected int queryProperty( Identifier rId )
    {
        String rStr = rId.getString();

        // try to get requested field
        Object o = getValueForName( getRootMgr(), rStr );
        // -1 means the native side knows no field of that name. A value that cannot be converted
        // becomes a void property instead of an error.
        if( o == null )
            return -1;

        AtomUnion 	aVar = new AtomUnion();
        int nType = getTypeForName( rStr );
        try
        {
            UnoWrapperClass.objectToUnionAccess( o, aVar, nType );
        }
        catch( JSException e )
        {
            aVar.setVoid();
        }
        if( nType == 10 )
            nType = AtomUnion.OBJECT;

        // create the property
        return newRTLObjectProperty( rId, aVar, 0, nType );
    }

    public boolean call( RTLFunction proc, BaseObj thisObj, UnionAccess[] arguments, int argc,
                         int r, UnionAccess retValue ) throws JSException
    {
        // Arguments are ignored; every call returns a fresh native object.
        retValue.setObject( create( getRootMgr() ) );
        return true;
    }

    public void getValue( BaseObj pObj, Identifier rId, UnionAccess aVar )
    throws JSException
    {
        // Values cannot be read or written by reference on this object; both accessors always
        // throw 3004.
        throw new JSException( 3004 );
    }
    public void setValue( BaseObj pObj, Identifier rId, UnionAccess aVar )
    throws JSException
    {
        throw new JSException( 3004 );
    }

// natives
    public native void onFinalize();
    /** Liefert ein UnoObjekt
    @param	rMgr RootTaskManager
    */
    public native BaseObj create( RootTaskManager rMgr );

    /** Liefert ein statisches Objekt
    @param	rMgr	RootTaskManager
    @param	rName	Name of requested object
    */
    public native Object getValueForName( RootTaskManager rMgr, String rName );

    /** Liefert den Typ richtig benannter Objekte
    @param	rName Name richtig benent
    */
    public native int getTypeForName( String rName );
}
