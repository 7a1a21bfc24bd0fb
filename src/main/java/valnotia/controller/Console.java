/*
 * Holds the global state of a text console that mirrors everything written to System.out and
 * System.err. installConsole() replaces both streams with ConsoleStream instances that still
 * forward to the saved originals, and ConsoleStream appends the text to aOutput. showConsole()
 * displays that buffer in a DebugDialog, creating the dialog and its owner frame on first use.
 * Both methods are synchronized on Console.class, the same lock ConsoleStream holds while updating
 * the buffer.
 */
package valnotia.controller;

import java.awt.Frame;
import java.io.PrintStream;

public class Console
{
    /**
     * Starts as the version header; ConsoleStream appends all later output and trims it.
     */
    static String aOutput = getVersion();
    static String titel = "Java Console";
    static DebugDialog pDialog;
    static Frame pFrame;

    static ConsoleStream pErrStm;
    static ConsoleStream pOutStm;
    static PrintStream pSystemErr;
    static PrintStream pSystemOut;
    static boolean redirected = false;

    public Console()
    {
        showConsole( true );
    }

    public static synchronized void installConsole()
    {
        // The redirected flag makes repeated calls do nothing, so the saved originals are never
        // replaced by the console streams themselves.
        if( !redirected )
        {
            pSystemErr = System.err;    /// save the real stderr stream
            pSystemOut = System.out;    /// save the real stdout stream

            pErrStm = new ConsoleStream();
            System.setErr( new PrintStream( pErrStm ) );

            pOutStm = new ConsoleStream();
            System.setOut( new PrintStream( pOutStm ) );

            redirected = true;
        }
    }

    /**
     * Each property read is guarded on its own, so a denied property is simply left out. When all
     * reads are allowed, the result is vendor (url) -- JDK version followed by two newlines.
     */
    static String getVersion()
    {
        String aVersion = new String();
        try
        {
            aVersion += System.getProperty( "java.vendor" );
        }
        catch( SecurityException exc )
        {
        }
        aVersion += " (";
        try
        {
            aVersion += System.getProperty( "java.vendor.url" );
        }
        catch( SecurityException exc )
        {
        }
        aVersion += ") -- JDK ";
        try
        {
            aVersion += System.getProperty( "java.version" ) + "\n";
        }
        catch( SecurityException exc )
        {
        }
        aVersion += "\n";
        return aVersion;
    }

    static void printDebugPassword( String passwd )
    {
        // The title is used only when the dialog is created, so this has an effect only before the
        // first showConsole(true).
        if( passwd != null )
            titel = "Java Console [ password: " + passwd + " ]";
        else
            titel = "Java Console [ !! no debug agent found !! ]";
    }

    public static synchronized void showConsole( boolean bVisible )
    {
        if( bVisible )
        {
            if( pDialog == null )
            {
                if( pFrame == null )
                    pFrame = new Frame();
                pDialog = new DebugDialog( pFrame, titel );
            }
            pFrame.setVisible( true );
            // Each showing replaces the dialog text with the whole buffer.
            pDialog.show();
            pDialog.setText( aOutput );
        }
        else
        {
            if( pDialog != null )
                pDialog.setVisible( false );
        }
    }

    public static void main( String argv[] )
    {
        Console.installConsole();
        Console.showConsole( true );
    }
}
