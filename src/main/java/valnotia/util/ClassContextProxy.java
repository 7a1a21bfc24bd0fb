package valnotia.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * class context of a code base: a URLClassLoader over its archives
 */
public class ClassContextProxy extends URLClassLoader
{
    private URL pCodeBase;

    private ClassContextProxy( URL pCodeBase, URL[] aURLs, ClassLoader pParent )
    {
        super( aURLs, pParent );
        this.pCodeBase = pCodeBase;
    }

    /// aURLs and pParent may be null: no archives yet, the system class loader
    public static ClassContextProxy create( URL pCodeBase, URL[] aURLs, ClassLoader pParent )
    {
        return new ClassContextProxy( pCodeBase, (aURLs == null)? new URL[ 0 ] : aURLs,
                    (pParent == null)? ClassLoader.getSystemClassLoader() : pParent );
    }

    public ClassLoader getClassLoader()
    {
        return this;
    }

    /// adds an archive named relative to the code base
    public void addArchive( String rName ) throws MalformedURLException
    {
        addURL( new URL( pCodeBase, rName ) );
    }
}
