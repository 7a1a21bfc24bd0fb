package valnotia.js.ip;

import java.util.HashSet;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import valnotia.js.base.Identifier;
import valnotia.js.base.IdentifierPool;
import valnotia.js.base.JSException;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

/**
 * Object of the script engine. A name that is not there is asked for through queryProperty,
 * an index of an array object through getCppIndexValue.
 */
public class BaseObj extends ScriptableObject
{
    protected RootTaskManager aRootMgr;
    protected boolean bQueryProperty;
    protected boolean bJSbxArrayObject;
    private final HashSet<String> aRTLNames = new HashSet<String>();	// kept by ClrAllDynVars

    public BaseObj( RootTaskManager pRTM )
    {
        aRootMgr = pRTM;
        BaseObj pRoot = ( pRTM != null ) ? pRTM.getRootObj() : null;
        if( pRoot != null )
        {
            setParentScope( pRoot );
            setPrototype( getObjectPrototype( pRoot ) );
        }
    }

    public String getClassName()
    {
        return "Object";
    }

    public RootTaskManager getRootMgr()
    {
        return aRootMgr;
    }

    /** Asked for a name that is not there; >= 0 when it is there now, -1 if not */
    protected int queryProperty( Identifier rId )
    {
        return -1;
    }

    /** Value of an index of an array object */
    protected void getCppIndexValue( int nIndex, UnionAccess rVar )
    {
    }

    public void enableQueryProperty()
    {
        bQueryProperty = true;
    }

    private boolean query( String rName )
    {
        return bQueryProperty && queryProperty( IdentifierPool.aGlobalPool.addIdentifier( rName ) ) >= 0;
    }

    public boolean has( String rName, Scriptable pStart )
    {
        return super.has( rName, pStart ) || query( rName );
    }

    public Object get( String rName, Scriptable pStart )
    {
        Object v = super.get( rName, pStart );
        if( v == NOT_FOUND && query( rName ) )
            v = super.get( rName, pStart );
        return v;
    }

    public Object get( int nIndex, Scriptable pStart )
    {
        if( !bJSbxArrayObject )
            return super.get( nIndex, pStart );
        AtomUnion aVar = new AtomUnion();
        getCppIndexValue( nIndex, aVar );
        return aVar.toJS( this );
    }

    /** Finds the property, asking queryProperty too */
    public boolean getRef( IpRef rRef, Identifier rId )
    {
        rRef.rId = rId;
        return has( rId.getString(), this );
    }

    public void getValue( IpRef rRef, AtomUnion rVar ) throws JSException
    {
        rVar.setJS( getProperty( this, rRef.rId.getString() ) );
    }

    public void setValue( IpRef rRef, AtomUnion rVar ) throws JSException
    {
        put( rRef.rId.getString(), this, rVar.toJS( this ) );
    }

    /** Adds or overwrites a property */
    public int newProperty( Identifier rId, AtomUnion rVar )
    {
        put( rId.getString(), this, rVar.toJS( this ) );
        return 0;
    }

    /** Adds or overwrites a property that ClrAllDynVars keeps */
    public int newRTLObjectProperty( Identifier rId, AtomUnion rVar, int nFlags, int nType )
    {
        aRTLNames.add( rId.getString() );
        return newProperty( rId, rVar );
    }

    /** Removes all properties but those made by newRTLObjectProperty */
    public void ClrAllDynVars()
    {
        for( Object aId : getAllIds() )
        {
            if( aId instanceof String && !aRTLNames.contains( aId )
                && ( getAttributes( (String)aId ) & PERMANENT ) == 0 )
                delete( (String)aId );
        }
    }

    public void setClass( BaseClass pClass )
    {
        setPrototype( pClass );
    }

    public void setCtor( RTLFunction pCtor )
    {
        defineProperty( "constructor", pCtor, DONTENUM );
    }
}
