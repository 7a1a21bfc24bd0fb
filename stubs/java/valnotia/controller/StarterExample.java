/*
 * Stand-in example doing the host's part: starts a class through AppStarter from the command line.
 */
package valnotia.controller;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class StarterExample
{
    /**
     * usage: [codeBase=.. archive=.. workDir=.. useMain=..] className [args]
     * the native library is -Dappstarter.lib, default target/libappstarter.so
     */
    public static void main( String[] args )
    {
        System.load( new File( System.getProperty( "appstarter.lib",
                                "target/libappstarter.so" ) ).getAbsolutePath() );
        Hashtable pAtts = new Hashtable();
        int nI = 0;
        int nPos;
        while( nI < args.length && (nPos = args[ nI ].indexOf( '=' )) > 0 )
        {
            pAtts.put( args[ nI ].substring( 0, nPos ), args[ nI ].substring( nPos + 1 ) );
            nI++;
        }
        String aClass = args[ nI++ ];
        Vector aArgv = new Vector();
        while( nI < args.length )
            aArgv.addElement( args[ nI++ ] );
        new AppStarter( new AppStarterStatus()
        {
            public void started( Object pObj )
            {
                System.out.println( "started: " + pObj );
            }
            public void abort( Throwable pException )
            {
                System.out.println( "abort: " + pException );
            }
        }, aClass, pAtts, aArgv );
    }
}
