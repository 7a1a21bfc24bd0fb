/*
 * Stand-in for the host's native part of a UNO class object: a UnoClassObject over a Java
 * class. Its public static fields are read by reflection; create makes a new instance wrapped
 * as a UnoObject.
 */
package valnotia.js.uno;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;

/**
 * Name lookups give null for a missing, non-static or inaccessible field; types map String to
 * STRING, Number subclasses and primitives other than boolean and char to NUMBER, and anything
 * else to OBJECT.
 */
public class JavaClassObject extends UnoClassObject
{
    private final Class<?> aClass;

    public JavaClassObject( Class<?> aClass, RootTaskManager pRTM )
    {
        super( 0, pRTM );
        this.aClass = aClass;
    }

    private Field getStaticField( String rName )
    {
        try
        {
            Field f = aClass.getField( rName );
            return Modifier.isStatic( f.getModifiers() ) ? f : null;
        }
        catch( NoSuchFieldException e )
        {
            return null;
        }
    }

    public BaseObj create( RootTaskManager pRTM )
    {
        try
        {
            return new JavaUnoObject( aClass.getConstructor().newInstance(), pRTM );
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public Object getValueForName( RootTaskManager pRTM, String rName )
    {
        Field f = getStaticField( rName );
        try
        {
            return ( f != null ) ? JavaUnoObject.wrap( f.get( null ), pRTM ) : null;
        }
        catch( IllegalAccessException e )
        {
            return null;
        }
    }

    public int getTypeForName( String rName )
    {
        Class<?> t = getStaticField( rName ).getType();
        if( t == String.class )
            return AtomUnion.STRING;
        if( Number.class.isAssignableFrom( t ) || t.isPrimitive() && t != boolean.class && t != char.class )
            return AtomUnion.NUMBER;
        return AtomUnion.OBJECT;
    }
}
