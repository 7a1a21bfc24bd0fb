/*
 * Stand-in example doing the host's part for the script engine: makes the root object and an
 * Engine, puts the library item (as lib) and the named Java classes into the root object, adds a
 * DbgListener that prints what it is told and continues, compiles the module files and runs the
 * script file. Usage: ScriptHost libFolder [Name=java.class.Name ...] [module.js ...] script.js
 */
package valnotia.js.uno;

import java.io.File;
import java.nio.file.Files;

import valnotia.js.base.IdentifierPool;
import valnotia.js.ip.BaseObj;
import valnotia.memory.AtomUnion;

public class ScriptHost
{
    private static String read( String rFile ) throws Exception
    {
        return new String( Files.readAllBytes( new File( rFile ).toPath() ) );
    }

    static void putRoot( BaseObj pRoot, String rName, Object pObj )
    {
        pRoot.newRTLObjectProperty( IdentifierPool.aGlobalPool.addIdentifier( rName ),
                                    new AtomUnion( pObj ), 0, AtomUnion.OBJECT );
    }

    public static void main( String[] args ) throws Exception
    {
        BaseObj pRoot = new BaseObj( null );
        final Engine pEngine = new Engine( pRoot );
        putRoot( pRoot, "lib", new FolderLibItem( new File( args[ 0 ] ), "lib", pEngine ) );
        pEngine.addDebuggingListener( new DbgListener()
        {
            public void breaking( BaseObj aSrcLocation, String rModuleName, int nStartLine,
                                  int nStartPos, int nEndLine, int nEndPos, String rSrcLine,
                                  int nStatusCode, String rArg1, String rArg2, String rSource )
            {
                System.out.println( "breaking: " + rModuleName + " line " + nStartLine + " column "
                                    + nStartPos + " status " + nStatusCode + ": " + rSrcLine );
                pEngine.doContinue();
            }

            public void running( BaseObj aSrcLocation )
            {
            }

            public void ready()
            {
                System.out.println( "ready" );
            }
        } );
        for( int i = 1; i < args.length - 1; i++ )
        {
            int nPos = args[ i ].indexOf( '=' );
            if( nPos > 0 )
                putRoot( pRoot, args[ i ].substring( 0, nPos ), new JavaClassObject(
                    Class.forName( args[ i ].substring( nPos + 1 ) ), pEngine.getRootTaskManager() ) );
            else
                pEngine.compile( new File( args[ i ] ).getName().replaceFirst( "\\.js$", "" ), read( args[ i ] ) );
        }
        System.out.println( "result: " + pEngine.run( read( args[ args.length - 1 ] ), null, null ) );
    }
}
