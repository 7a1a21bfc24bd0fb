/*
 * Stand-in for the host's native part of a UNO object: a UnoObject over a Java object. Names
 * read its public fields and getters, indexes the elements of an array or List; its IntroAccess
 * says which of the two it has.
 */
package valnotia.js.uno;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

import valnotia.js.ip.RootTaskManager;

public class JavaUnoObject extends UnoObject
{
    private final Object aObject;

    public JavaUnoObject( Object aObject, RootTaskManager pRTM )
    {
        super( 0, false, pRTM, getIntroAccess( aObject ) );
        this.aObject = aObject;
    }

    private static IntroAccess getIntroAccess( Object o )
    {
        final boolean bIndex = o.getClass().isArray() || o instanceof List;
        return new IntroAccess()
        {
            public boolean isNameAccess()
            {
                return !bIndex;
            }

            public boolean isIndexAccess()
            {
                return bIndex;
            }
        };
    }

    /** Numbers, strings and booleans stay as they are, other objects become UNO objects */
    static Object wrap( Object o, RootTaskManager pRTM )
    {
        if( o == null || o instanceof Number || o instanceof String || o instanceof Boolean )
            return o;
        return new JavaUnoObject( o, pRTM );
    }

    protected Object GetObject( RootTaskManager pRTM, String rName )
    {
        Class<?> c = aObject.getClass();
        String rGetter = Character.toUpperCase( rName.charAt( 0 ) ) + rName.substring( 1 );
        try
        {
            return wrap( c.getField( rName ).get( aObject ), pRTM );
        }
        catch( ReflectiveOperationException e )
        {
        }
        for( Method m : c.getMethods() )
        {
            if( m.getParameterCount() == 0 && ( m.getName().equals( "get" + rGetter )
                                                || m.getName().equals( "is" + rGetter ) ) )
            {
                try
                {
                    return wrap( m.invoke( aObject ), pRTM );
                }
                catch( ReflectiveOperationException e )
                {
                }
            }
        }
        return null;
    }

    protected Object GetObject_Index( RootTaskManager pRTM, int nIndex )
    {
        int nCount = ( aObject instanceof List ) ? ((List<?>)aObject).size() : Array.getLength( aObject );
        if( nIndex < 0 || nIndex >= nCount )
            return null;
        return wrap( ( aObject instanceof List ) ? ((List<?>)aObject).get( nIndex ) : Array.get( aObject, nIndex ), pRTM );
    }
}
