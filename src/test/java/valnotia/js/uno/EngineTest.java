/*
 * Drives an Engine end to end against a root object that holds a library folder lib with mod.js
 * and the Java class Svc. A DbgListener records each breaking, running and ready call as a string
 * in aTold. At each break it runs the next queued action from aOnBreak or continues, so a test
 * scripts the debugger before a synchronous run or invoke. waitFor polls aTold for asynchronous
 * runs, and tearDown cancels any task and removes the listener.
 */
package valnotia.js.uno;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valnotia.js.ip.BaseObj;

public class EngineTest
{
    @Rule
    public TemporaryFolder aTmp = new TemporaryFolder();

    static final String MOD = "function g(b)\n{\n    var c = b + 1;\n    return c;\n}\n"
        + "function f(a)\n{\n    var o = { p: 1 };\n    var r = g(a);\n    r = r + a;\n    return r;\n}\n";

    /**
     * Public static fields, an instance field, a list and a getter for script to read through
     * JavaClassObject.
     */
    public static class Svc
    {
        public static final int ANSWER = 42;
        public static final String NAME = "svc";
        public static final Svc ONE = new Svc();
        public String name = "inst";
        public List<String> items = Arrays.asList( "a", "b" );

        public String getTitle()
        {
            return "T";
        }
    }

    BaseObj pRoot;
    Engine pEngine;
    /**
     * Synchronized because the listener is called from task threads while waitFor reads it;
     * iteration must also hold its lock.
     */
    final List<String> aTold = Collections.synchronizedList( new ArrayList<String>() );
    /// run at the next breaks in turn; without one the script continues
    final LinkedList<Runnable> aOnBreak = new LinkedList<Runnable>();

    @Before
    public void setUp() throws Exception
    {
        File aLib = aTmp.newFolder( "lib" );
        // mod.js counts calls in n, so f(a) returns a*10 plus the call count: f(2) is 21 on the
        // first call and 22 on the second.
        Files.writeString( new File( aLib, "mod.js" ).toPath(),
                           "var n = 0;\nfunction f(a)\n{\n    n++;\n    return a * 10 + n;\n}\n" );
        pRoot = new BaseObj( null );
        pEngine = new Engine( pRoot );
        ScriptHost.putRoot( pRoot, "lib", new FolderLibItem( aTmp.getRoot(), "lib", pEngine ) );
        ScriptHost.putRoot( pRoot, "Svc", new JavaClassObject( Svc.class, pEngine.getRootTaskManager() ) );
        pEngine.addDebuggingListener( new DbgListener()
        {
            public void breaking( BaseObj aSrc, String rModule, int nStartLine, int nStartPos, int nEndLine,
                                  int nEndPos, String rText, int nStatus, String rArg1, String rArg2, String rSource )
            {
                // The format is module, startLine:startPos-endLine:endPos, status, text; status 0
                // marks a halt and 1 an error, and the module is empty for run code.
                aTold.add( rModule + " " + nStartLine + ":" + nStartPos + "-" + nEndLine + ":" + nEndPos
                           + " " + nStatus + " " + rText );
                // poll takes actions in queue order, so each queued action answers exactly one
                // break.
                Runnable aAction = aOnBreak.poll();
                if( aAction != null )
                    aAction.run();
                else
                    pEngine.doContinue();
            }

            public void running( BaseObj aSrc )
            {
                aTold.add( "running" );
            }

            public void ready()
            {
                aTold.add( "ready" );
            }
        } );
    }

    @After
    public void tearDown()
    {
        pEngine.cancel();
        pEngine.removeDebuggingListener();
    }

    /// waits until the listener is told something that matches
    void waitFor( String rRegex ) throws InterruptedException
    {
        // Up to 100 polls of 100 ms, about ten seconds, before failing with everything told so
        // far.
        for( int i = 0; i < 100; i++ )
        {
            synchronized( aTold )
            {
                for( String s : aTold )
                    if( s.matches( rRegex ) )
                        return;
            }
            Thread.sleep( 100 );
        }
        fail( aTold.toString() );
    }

    /// compile does not run the top-level code; a syntax error gives its line and column
    @Test
    public void testCompile()
    {
        assertTrue( pEngine.compile( "m", "x = 1;\nfunction f() { return 2; }\n" ) );
        // typeof x is undefined because compile did not execute x = 1.
        assertEquals( "undefined", pEngine.run( "typeof x", null, null ) );
        assertFalse( pEngine.compile( "bad", "var a = 1;\nvar b = (2 + ;\n" ) );
        assertEquals( "bad 2:14-2:14 1 Exception by compile(), syntax error", aTold.get( aTold.size() - 1 ) );
    }

    /// the completion value, with this the given object or the root object
    @Test
    public void testRun()
    {
        // Numbers come back as Double, so 6 * 7 is 42.0.
        assertEquals( 42.0, pEngine.run( "6 * 7", null, null ) );
        assertEquals( "ab", pEngine.run( "'a' + 'b'", null, null ) );
        assertSame( pRoot, pEngine.run( "this", null, null ) );
        BaseObj pThis = new BaseObj( pEngine.getRootTaskManager() );
        assertSame( pThis, pEngine.run( "this", pThis, null ) );
    }

    /// the most recent module's function; lib.mod.f; an unknown name; modules compiled before the root
    @Test
    public void testInvoke()
    {
        pEngine.compile( "a", "function f(x) { return x + 1; }" );
        pEngine.compile( "b", "function f(x) { return x + 2; }" );
        // Module b was compiled last and wins, so f(1) is 1+2 = 3.
        assertEquals( 3.0, pEngine.invoke( "f", new Object[] { 1 } ) );
        assertEquals( 21.0, pEngine.invoke( "lib.mod.f", new Object[] { 2 } ) );
        assertNull( pEngine.invoke( "nope", null ) );
        // An unknown name gives null and is told with an empty module, a 0:0 range and status 1,
        // followed by ready.
        assertEquals( " 0:0-0:0 1 nope is not defined", aTold.get( aTold.size() - 2 ) );
        assertEquals( "ready", aTold.get( aTold.size() - 1 ) );
        pEngine.compile( "c", "function f(x) { return x + 3; }" );
        // lib.mod keeps its counter across invokes, so the second call is 2*10+2 = 22.
        assertEquals( 22.0, pEngine.invoke( "lib.mod.f", new Object[] { 2 } ) );
        // Modules compiled before the root object is set are still found after setRootObj.
        Engine pLate = new Engine( null );
        pLate.compile( "x.m", "function f() { return 7; }" );
        pLate.setRootObj( new BaseObj( null ) );
        assertEquals( 7.0, pLate.invoke( "f", null ) );
    }

    /// runAsync returns at once; cancel ends an endless loop
    @Test
    public void testCancel() throws Exception
    {
        // runAsync returns while the endless loop runs; if cancel did not end it, waitFor would
        // fail after ten seconds.
        pEngine.runAsync( "while (true) {}", null, null );
        pEngine.cancel();
        waitFor( "ready" );
    }

    /// lib.mod runs once when first used; compile replaces it or adds one
    @Test
    public void testLib()
    {
        // 21 from the first call plus 22 from the second gives 43.
        assertEquals( 43.0, pEngine.run( "lib.mod.f(2) + lib.mod.f(2)", null, null ) );
        // Compiling lib.mod replaces the loaded module, and lib.newmod adds a new one under lib.
        assertTrue( pEngine.compile( "lib.mod", "function f(a) { return -a; }" ) );
        assertEquals( -2.0, pEngine.run( "lib.mod.f(2)", null, null ) );
        assertTrue( pEngine.compile( "lib.newmod", "function h() { return 5; }" ) );
        assertEquals( 5.0, pEngine.run( "lib.newmod.h()", null, null ) );
    }

    /// static fields, created objects, names and indexes
    @Test
    public void testUnoObjects()
    {
        // title is read through getTitle, Svc() without new also creates an instance, and a
        // missing static is undefined.
        assertEquals( "42,svc,inst,T,b,undefined", pEngine.run(
            "[Svc.ANSWER, Svc.NAME, Svc.ONE.name, new Svc().title, Svc().items[1], typeof Svc.NONE].join()",
            null, null ) );
        assertTrue( pEngine.run( "Svc()", null, null ) instanceof UnoObject );
    }

    /// a break point halts there; the queries see the frame; a set variable changes the result
    @Test
    public void testBreakPoint()
    {
        pEngine.compile( "m", MOD );
        assertEquals( 8, pEngine.setBreakPoint( "m", 7, true ) );
        final List<Object> aSeen = new ArrayList<Object>();
        aOnBreak.add( () -> {
            aSeen.addAll( Arrays.asList( (String[])pEngine.getLocalVariables( (short)0 ) ) );
            aSeen.add( pEngine.eval( "a * 2", (short)0 ) );
            aSeen.add( pEngine.isVariable( "a", (short)0 ) + " " + pEngine.isVariable( "zz", (short)0 ) );
            pEngine.setVariable( "a", "100", (short)0 );
            pEngine.doContinue();
        } );
        // a is set to 100 before g runs, so g(100) is 101 and r is 101+100 = 201.
        assertEquals( 201.0, pEngine.invoke( "f", new Object[] { 2 } ) );
        assertEquals( "m 8:4-8:21 0     var o = { p: 1 };", aTold.get( 1 ) );
        // Frame 0 holds a, arguments, o, r and f; a*2 evaluates to 4 for a = 2; a is a variable
        // and zz is not.
        assertEquals( "[a, arguments, o, r, f, 4, true false]", aSeen.toString() );
        // running is told when the invoke starts and again when the break is continued, then
        // ready.
        assertEquals( Arrays.asList( "running", "m 8:4-8:21 0     var o = { p: 1 };", "running", "ready" ), aTold );
        pEngine.clearAllBreakPoints( "m" );
        // Without break points f(2) is back to 5.
        assertEquals( 5.0, pEngine.invoke( "f", new Object[] { 2 } ) );
    }

    /// step in, out and over; the caller's frame at depth 1
    @Test
    public void testStepping()
    {
        pEngine.compile( "m", MOD );
        pEngine.setBreakPoint( "m", 9, true );
        final List<Object> aSeen = new ArrayList<Object>();
        aOnBreak.add( () -> pEngine.stepIn() );
        aOnBreak.add( () -> {
            aSeen.addAll( Arrays.asList( (String[])pEngine.getStackTrace() ) );
            aSeen.add( pEngine.getContextModuleName( (short)1 ) + pEngine.getContextStartLine( (short)1 ) );
            aSeen.add( pEngine.dumpVariable( "({ x: b })", (short)0 ) );
            pEngine.stepOut();
        } );
        aOnBreak.add( () -> pEngine.stepOver() );
        assertEquals( 5.0, pEngine.invoke( "f", new Object[] { 2 } ) );
        // g at m:3 is on top of f at m:9; depth 1 is f's frame, and dumpVariable prints the
        // object's property as x: 2.
        assertEquals( "[g (m:3), f (m:9), m9, x: 2\n]", aSeen.toString() );
        List<String> aLines = new ArrayList<String>();
        for( String s : aTold )
            if( s.startsWith( "m " ) )
                aLines.add( s.substring( 2, s.indexOf( ':' ) ) );
        assertEquals( "[9, 3, 10, 11]", aLines.toString() );
        aOnBreak.add( () -> pEngine.stepOver() );
        // Removing the listener at the second break lets the rest of the invoke finish with no
        // more breaks.
        aOnBreak.add( () -> pEngine.removeDebuggingListener() );
        aTold.clear();
        assertEquals( 5.0, pEngine.invoke( "f", new Object[] { 2 } ) );
        assertEquals( "m 10:4-10:14 0     r = r + a;", aTold.get( 3 ) );
    }

    /// a runtime error reaches breaking with its message; run returns null
    @Test
    public void testRuntimeError()
    {
        assertNull( pEngine.run( "var q = 1;\nundefinedFn(q);\n", null, null ) );
        assertEquals( " 2:0-2:15 1 ReferenceError: \"undefinedFn\" is not defined.", aTold.get( 1 ) );
        assertEquals( "ready", aTold.get( 2 ) );
    }

    /// stop from another thread halts a runAsync task, which is queried and cancelled
    @Test
    public void testStopAndCancelAtBreak() throws Exception
    {
        // Empty actions return without continuing, so the task stays halted until the test calls
        // doContinue or cancel.
        aOnBreak.add( () -> {} );
        aOnBreak.add( () -> {} );
        // stop before runAsync makes the task halt at its first statement, var a = 5.
        pEngine.stop();
        pEngine.runAsync( "var a = 5;\nwhile (true)\n{\n    a++;\n}\n", null, null );
        waitFor( " 1:0-1:10 0 var a = 5;" );
        assertEquals( "[a]", Arrays.toString( (String[])pEngine.getLocalVariables( (short)0 ) ) );
        pEngine.doContinue();
        // The pause lets the loop run so that a has grown past 5 before the second stop.
        Thread.sleep( 200 );
        pEngine.stop();
        // The second halt can land on the while statement or on a++, so either text matches.
        waitFor( " (2:0-5:1 0 while \\(true\\)|4:4-4:8 0     a\\+\\+;)" );
        assertTrue( Integer.parseInt( pEngine.eval( "a", (short)0 ) ) > 5 );
        pEngine.cancel();
        waitFor( "ready" );
    }
}
