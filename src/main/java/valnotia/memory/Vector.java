package valnotia.memory;

/**
 * The engine's vector: java.util.Vector under this name.
 */
public class Vector<E> extends java.util.Vector<E>
{
    public Vector()
    {
    }

    public Vector( int nCapacity )
    {
        super( nCapacity );
    }
}
