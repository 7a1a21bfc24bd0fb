/*
 * Tests AppStarter by starting classes and waiting for the Status callback. start constructs an
 * AppStarter with a class name, attributes and argument vector, then blocks on the Status monitor
 * until started or abort sets bDone, for at most ten seconds. The nested classes are the targets:
 * Bean is only instantiated, Main records its joined arguments, and Writer creates a file in the
 * current directory. testArchive compiles and jars a class at run time and loads it through the
 * codeBase and archive attributes. testWorkDir loads a native library and restores the working
 * directory afterwards.
 */
package valnotia.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppStarterTest
{
    @Rule
    public TemporaryFolder aTmp = new TemporaryFolder();

    /**
     * Written by the static Main.main, so the test reads the arguments it received from here.
     */
    static String aArgs;

    /// records the callback and wakes the waiting test
    static class Status implements AppStarterStatus
    {
        Object pObj;
        Throwable pException;
        boolean bDone;

        public synchronized void started( Object pObj )
        {
            this.pObj = pObj;
            bDone = true;
            notifyAll();
        }

        public synchronized void abort( Throwable pException )
        {
            this.pException = pException;
            bDone = true;
            notifyAll();
        }
    }

    public static class Bean
    {
    }

    public static class Main
    {
        public static void main( String[] args )
        {
            aArgs = String.join( "|", args );
        }
    }

    public static class Writer
    {
        public static void main( String[] args ) throws Exception
        {
            new FileOutputStream( "made.txt" ).close();
        }
    }

    static Status start( String rClass, Hashtable pAtts, String... aArgv ) throws Exception
    {
        Status pStatus = new Status();
        new AppStarter( pStatus, rClass, pAtts, new Vector( Arrays.asList( aArgv ) ) );
        synchronized( pStatus )
        {
            // Waiting in 500 ms slices rechecks the deadline; a callback that came before the wait
            // is caught by the bDone test.
            long nEnd = System.currentTimeMillis() + 10000;
            while( !pStatus.bDone && System.currentTimeMillis() < nEnd )
                pStatus.wait( 500 );
        }
        assertTrue( pStatus.bDone );
        return pStatus;
    }

    /// bean, main with quoted arguments, missing class
    @Test
    public void testStart() throws Exception
    {
        assertTrue( start( Bean.class.getName(), null ).pObj instanceof Bean );
        // The pieces "a and b" join into one argument and "c" loses its quotes, giving x|a b|c|y.
        Status pStatus = start( Main.class.getName(), null, "x", "\"a", "b\"", "\"c\"", "y" );
        assertNull( pStatus.pException );
        assertEquals( "x|a b|c|y", aArgs );
        assertTrue( start( "no.Such", null ).pException instanceof ClassNotFoundException );
    }

    @Test
    public void testArchive() throws Exception
    {
        File aSrc = aTmp.newFile( "Jarred.java" );
        Files.writeString( aSrc.toPath(), "public class Jarred {}" );
        // The compiler writes Jarred.class next to the source in the temporary root; 0 means
        // success.
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, aSrc.getPath() ) );
        try( JarOutputStream aJar = new JarOutputStream( new FileOutputStream( new File( aTmp.getRoot(), "app.jar" ) ) ) )
        {
            aJar.putNextEntry( new JarEntry( "Jarred.class" ) );
            aJar.write( Files.readAllBytes( new File( aTmp.getRoot(), "Jarred.class" ).toPath() ) );
        }
        Hashtable pAtts = new Hashtable();
        pAtts.put( "codeBase", aTmp.getRoot().toURI().toString() );
        // other.jar is never created; the class must still load from app.jar.
        pAtts.put( "archive", "other.jar, app.jar" );
        assertEquals( "Jarred", start( "Jarred", pAtts ).pObj.getClass().getName() );
    }

    @Test
    public void testWorkDir() throws Exception
    {
        System.load( new File( System.getProperty( "appstarter.lib", "target/libappstarter.so" ) ).getAbsolutePath() );
        Hashtable pAtts = new Hashtable();
        pAtts.put( "workDir", aTmp.getRoot().getPath() );
        pAtts.put( "useMain", "true" );
        try
        {
            assertNull( start( Writer.class.getName(), pAtts ).pException );
        }
        finally
        {
            // Restores the process working directory even when the start fails, so later tests see
            // the usual directory.
            AppStarter.setCurWorkDir( System.getProperty( "user.dir" ) );
        }
        // Writer names made.txt relative to the working directory, so finding it in the temporary
        // root shows workDir was applied.
        assertTrue( new File( aTmp.getRoot(), "made.txt" ).exists() );
    }
}
