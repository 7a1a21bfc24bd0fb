/*
 * Starts a named class on a background thread, either as a bean instance or by calling its static
 * main method with the given arguments. The constructor first rejoins argument tokens that were
 * split inside double quotes, stores the result in args, and then starts a thread that runs run().
 * run() reads optional attributes to build a class context with a code base and archives. It then
 * chooses between the bean path and the main path, and reports the outcome through the optional
 * AppStarterStatus callback. cancel() stops that thread.
 */
package valnotia.controller;

import java.beans.Beans;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import valnotia.util.ClassContextProxy;

/**
 * helper class to start an applet or application
 */
public class AppStarter implements Runnable
{
    /// classname to start
    private String className;
    /// attributes for valnotia.Starter
    private Hashtable atts;
    /// arguments passed to the main method
    private String[] args;
    /// object to be instanciated
    private Object createdObject;
    /// necessary Thread for Application main start
    private Thread starterThread;
    /// status callback of applet / application
    AppStarterStatus pStatusCallback;

    /**
     * Starts the class with no callback and no attributes, so run() loads it the default way and
     * never changes the working directory.
     */
    public AppStarter( String className, Vector argv )
    {
        this( null, className, null, argv );
    }

    /**
     * Stores the inputs, rebuilds args from argv and starts the starter thread before returning;
     * argv must not be null and each element is cast to String.
     */
    public AppStarter( AppStarterStatus pStatusCallback,
                String className, Hashtable att, Vector argv )
    {
        this.pStatusCallback = pStatusCallback;
        this.className = className;
        this.atts = att;
        int argc = argv.size();

        //// take care about argv to pass argument including white spaces
        System.err.println( "AppStarterStatus:" + pStatusCallback +
                            " className:" + className );
        // bAppend is true while inside a quoted argument, and sTmp collects its text with the
        // tokens joined by single spaces.
        boolean bAppend = false;
        Vector vecArgv = new Vector();
        String sTmp = "";
        for(int nI=0; nI<argc; nI++ )
        {
            String s = (String) argv.elementAt( nI );
            if( bAppend )
            {
                // A closing quote is a trailing quote not preceded by a backslash; any other token
                // is added to sTmp and the argument stays open.
                if( s.endsWith( "\"" ) && !s.endsWith("\\\"") )
                {
                    sTmp += " " + s.substring( 0, s.length() - 1 );
                    bAppend = false;
                    //// cut off escaped backslash
                    StringTokenizer st2 = new StringTokenizer( sTmp, "\\", false );
                    String arg = st2.nextToken();
                    while( st2.hasMoreTokens() )
                    {
                        String sT = st2.nextToken();
                        if( sT.startsWith("\"") )
                            //// no append escaped double quote
                            arg += sT;
                        else
                            //// append dropped backslash
                            arg += "\\" + sT;
                    }
                    vecArgv.addElement( arg );
                    System.err.println( "VecAdd1:" + arg );
                } else
                    sTmp += " " + s;
            } else {
                // Leading whitespace is ignored when looking for the opening quote.
                if( s.trim().startsWith( "\"" ) )
                {
                    bAppend = true;
                    String sTrimmed = s.trim();
                    // sTmp keeps the token without its opening quote; the argument stays open
                    // until a closing quote is found.
                    sTmp = sTrimmed.substring( 1, sTrimmed.length() );
                    // Quoted at both ends, the argument closes in this token
                    if( sTmp.endsWith( "\"" ) && !sTmp.endsWith( "\\\"" ) )
                    {
                        bAppend = false;
                        // A token quoted at both ends closes here, and unlike the multi-token path
                        // its backslashes are left as they are.
                        vecArgv.addElement( sTmp.substring( 0, sTmp.length() - 1 ) );
                    }
                } else {
                    // Tokens outside quotes are passed on unchanged.
                    vecArgv.addElement( s );
                    System.err.println( "VecAdd2:" + s );
                }
            }
        }
        // If argv ends while a quote is still open, the text gathered in sTmp is not added to
        // args.
        args = new String[ vecArgv.size() ];
        for( int nI=0; nI<vecArgv.size(); nI++ )
            args[ nI ] = (String) vecArgv.elementAt( nI );
        //// end of argv processing
        //// start per additional thread
        starterThread = new Thread( this, "AppStarter" );
        // The thread starts only after every field has been set, so run() sees them; the
        // constructor does not wait for the class to start.
        starterThread.start();
    }

    /**
     * Runs on the starter thread. Any exception, including one thrown by main itself, ends in the
     * catch block, which reports abort and prints a stack trace.
     */
    public void run()
    {
        try
        {
            ClassContextProxy pContext = null;
            String archive = null;
            String codeBase = null;
            String useMain = null;
            boolean bUseMain = false;
            String workDir = null;

            if( atts != null )
            {
                // get Class Context corresponding to the URLClassLoader
                archive = (String) atts.get( "archive" );
                codeBase = (String)atts.get( "codeBase" );
                useMain = (String)atts.get( "useMain" );
                System.err.println( "#### AppStarter: archive:" + archive +
                              " codeBase:" + codeBase + " useMain:" + useMain );
                workDir = (String) atts.get( "workDir" );

                // codeBase takes precedence over archive for the context URL. With only archive
                // set, a bare http URL is used; if that URL cannot be built, pContext stays null
                // and the class is loaded the default way.
                if( codeBase != null )
                {
                    URL pCodeBase = new URL( codeBase );
                    pContext = ClassContextProxy.create
                            (pCodeBase, null, null );
                } else if( archive != null ) {
                    try
                    {
                        URL pCodeBase = new URL( "http://" );
                        pContext = ClassContextProxy.create( pCodeBase,
                                    null, null );
                    } catch( java.net.MalformedURLException e ) {}
                }
                // Any value of useMain, even an empty string, forces the main path.
                bUseMain = useMain != null;

                if( archive != null )
                {
                    // archive is a comma-separated list; each entry is trimmed and is added only
                    // when a context exists.
                    StringTokenizer st = new StringTokenizer( archive, ",", false );
                    while( st.hasMoreTokens() )
                    {
                        String arch = st.nextToken().trim();
                        if( pContext != null ) pContext.addArchive( arch );
                    }
                }
            }

            //// prepare objects to instantiate ( for usable beans)
            boolean bStartAsApplication = bUseMain;
            if( !bUseMain )
                try
                {
                    // Without useMain, the class becomes a bean only when there are no arguments,
                    // and any argument selects the main path. A null loader makes
                    // Beans.instantiate use the system class loader.
                    if( args.length == 0 )
                    {
                        this.createdObject = Beans.instantiate( (pContext == null)? null : pContext.getClassLoader(), className );
                        if( pStatusCallback != null )
                            pStatusCallback.started( createdObject );
                    } else
                        bStartAsApplication = true;
                } catch( NoSuchMethodError _e )
                {
                    // A NoSuchMethodError during instantiation also falls back to the main path.
                    bStartAsApplication = true;
                }

            //// Applet or Application ?
            if( !bStartAsApplication )
               return;

            //// prepare classes and objects to call main method
            Class clazz = null;
            if( pContext == null )
                clazz = Class.forName( className );
            else
                clazz = pContext.loadClass( className );
            // The working directory is changed before main runs, and a nonzero result aborts the
            // start with an IOException.
            if( workDir != null )
            {
                /** Change to specified working directory. */
                int nResult = setCurWorkDir( workDir );
                if( nResult !=0 )
                    throw new java.io.IOException(
                        "can't set working directory to " + workDir );
            }

            //// call main method
            java.lang.reflect.Method m = clazz.getMethod( "main", args.getClass() );
            if( m == null )
                return;
            // main must be public, static and take String[]. The array is wrapped in an Object[]
            // so that invoke passes it as one argument instead of spreading it. main runs on this
            // thread, so started(null) is reported only after main returns.
            m.invoke( clazz, new Object[] {args} );
            if( pStatusCallback == null )
                return;
            pStatusCallback.started( null );
        }
        catch( Exception exception )
        {
            // The callback receives the exception as thrown, while for a wrapped exception the
            // printed trace is that of the exception main itself threw.
            if( pStatusCallback != null )
                pStatusCallback.abort( exception );
            if( exception instanceof java.lang.reflect.InvocationTargetException )
            {
                Throwable e2 = ((java.lang.reflect.InvocationTargetException) exception).getTargetException();
                e2.printStackTrace();
            }
            else
                exception.printStackTrace();
        }
    }

    /**
     * Stops the starter thread if it is still held, and prints the reason to stderr if stopping is
     * denied. The field is cleared either way, so a second call does nothing.
     */
    public void cancel()
    {
        if( starterThread != null )
        {
            try
            {
                starterThread.stop();
            }
            catch( SecurityException e )
            {
                System.err.println( "can`t stop thread " +
                                     starterThread.toString() +
                                     " for reason: " +
                                     e.toString() );
            }
            starterThread = null;
        }
    }

    /**
     * Change to specified working directory.
     * @param workDir working directory to set
     * @return <code>0</code>if successful,
     *      a nonzero value otherwise
     */
    static native int setCurWorkDir( String workDir );

    /** only for developing */
    public static void main( String [] args )
    {
        // Development entry point: sets a security property through SjSettings and wraps the
        // command line into a Vector. It then starts a class named Application from a fixed code
        // base and archive, with a callback that prints to stdout.
        Properties p = new Properties();
        p.put( "valnotia.security.defaultSecurityManager", "true" );
        SjSettings.changeProperties( p );

        Vector vec = new Vector( args.length );
        for( int nI=0; nI < args.length; nI++ )
            vec.addElement( args[ nI ] );
        Hashtable pAtts = new Hashtable();
        pAtts.put( "codeBase", "file:///f:/test/" );
        pAtts.put( "archive", "test.jar" );
        new AppStarter( new Callback(), "Application", pAtts, vec );
    }

    /// status callback printing to stdout
    private static class Callback implements AppStarterStatus
    {
        public void started( Object returnValue )
        {
            System.out.println( "started: " + returnValue );
        }
        public void abort( Throwable exception )
        {
            System.out.println( "abort: " + exception );
        }
        public void setCurrentWorkDir( String workDir )
        {
            System.out.println( "set current working directory to " + workDir );
        }
    }

    ////////////////////// end of Applet starter code /////////////////////////
}
