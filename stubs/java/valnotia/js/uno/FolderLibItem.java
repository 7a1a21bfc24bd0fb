/*
 * Stand-in for the host's native part of the root library item: a UnoLibItem over a folder of
 * .js files. A path a.b is valid where folder a/b or file a/b.js exists; a.b.f is a function
 * where a/b.js exists, and that file is the module source.
 */
package valnotia.js.uno;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FolderLibItem extends UnoLibItem
{
    private final File aFolder;

    public FolderLibItem( File aFolder, String rPath, Engine pEngine )
    {
        super( 0, pEngine.getRootTaskManager(), rPath, pEngine, null, null );
        this.aFolder = aFolder;
    }

    private File getFile( String rPath, String rExtension )
    {
        return new File( aFolder, rPath.replace( '.', File.separatorChar ) + rExtension );
    }

    protected boolean isFunction( String rPath )
    {
        int nPos = rPath.lastIndexOf( '.' );
        return nPos > 0 && getFile( rPath.substring( 0, nPos ), ".js" ).isFile();
    }

    protected boolean isValidPath( String rPath )
    {
        return getFile( rPath, "" ).isDirectory() || getFile( rPath, ".js" ).isFile();
    }

    protected String getModuleSource( String rPath )
    {
        try
        {
            return new String( Files.readAllBytes( getFile( rPath, ".js" ).toPath() ) );
        }
        catch( IOException e )
        {
            return null;
        }
    }
}
