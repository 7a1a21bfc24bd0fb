/*
 * Coordinates script threads with debugger listeners. Ip calls lineChange at each line, which
 * decides by the mode or a break point whether to halt. On a halt it records the thread's frames,
 * tells the listeners and blocks until a continue method, called from another thread, runs resume.
 * While a thread is halted, the evaluation and query methods work on its recorded frames by depth,
 * with 0 the innermost. Mode, step depth, halted frames and the resume flag are shared state,
 * guarded by this object's lock.
 */
package valnotia.js.ip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The shared debugger: halts a script at a break point or by the step mode, tells the
 * listeners and waits until it is continued; answers queries on the halted thread's frames.
 */
public class Debugger
{
    /**
     * STOP halts at the next line of any thread. The step modes compare the stack depth at a line
     * with nStepDepth, which is the depth at which the step was started.
     */
    private static final int RUN = 0, STOP = 1, STEP_IN = 2, STEP_OVER = 3, STEP_OUT = 4;

    /**
     * Copy-on-write, so a halted thread can iterate over the listeners without a lock while others
     * add or remove them.
     */
    private final List<NativeDbgListener> aListeners = new CopyOnWriteArrayList<NativeDbgListener>();
    private int nMode = RUN;
    private int nStepDepth;
    private Ip.Frame[] aHalted;		// frames of the halted thread, outermost first
    /**
     * Set by resume and cleared when a thread halts. The wait loop tests it, so a resume that
     * arrives before the wait starts is not lost.
     */
    private boolean bResume;

    public void addNativeDbgListener( NativeDbgListener pListener )
    {
        aListeners.add( pListener );
    }

    public void removeNativeDbgListener( NativeDbgListener pListener )
    {
        aListeners.remove( pListener );
    }

    /** Called by Ip at each line; halts there when the mode or a break point says so */
    void lineChange( Ip.Frame pFrame, List<Ip.Frame> aStack )
    {
        // Rhino also reports lines that hold no statement of the frame, such as a function's first
        if( aListeners.isEmpty() || pFrame.getStmt() == null )
            return;
        // Depth counts the thread's frames; the outermost script is depth 1.
        int nDepth = aStack.size();
        synchronized( this )
        {
            // Example: after a step over from depth 2, a call at depth 3 runs on, and the next
            // line at depth 2 or less halts. A step out from depth 2 halts only at depth 1.
            if( !( nMode == STOP || nMode == STEP_IN || nMode == STEP_OVER && nDepth <= nStepDepth
                   || nMode == STEP_OUT && nDepth < nStepDepth
                   || pFrame.getModule().hasBreakPoint( pFrame.nLine ) ) )
                return;
            // The mode returns to RUN so other threads run on; the continue method that is chosen
            // sets the next mode.
            nMode = RUN;
            bResume = false;
            // The stack is copied because the live list changes again once the thread runs.
            aHalted = aStack.toArray( new Ip.Frame[ nDepth ] );
        }
        // Listeners are told outside the lock, so other threads can query frames or resume while
        // the listeners run.
        BaseObj pRoot = pFrame.getRoot();
        tellBreaking( pRoot, pFrame, pFrame.getModule().getLineText( pFrame.nLine ), 0 );
        synchronized( this )
        {
            try
            {
                // On an interrupt, the flag is restored and the thread stops waiting as if it had
                // been resumed.
                while( !bResume )
                    wait();
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            // Cleared so that frame queries return null once the thread runs again.
            aHalted = null;
        }
        for( NativeDbgListener p : aListeners )
            p.running( pRoot );
    }

    /** A script error that ended a task, at the frame where it was thrown (null: unknown) */
    void reportError( BaseObj pRoot, Ip.Frame pFrame, String rMessage )
    {
        // Status 1 marks an error; halts are reported with 0.
        tellBreaking( pRoot, pFrame, rMessage, 1 );
    }

    private void tellBreaking( BaseObj pRoot, Ip.Frame f, String rText, int nStatus )
    {
        // Module name and source are sent only when the frame's statement is known; otherwise they
        // are empty and all four positions are 0.
        Module mod = ( f != null && f.getStmt() != null ) ? f.getModule() : null;
        for( NativeDbgListener p : aListeners )
            p.breaking( pRoot, ( mod != null ) ? mod.getName() : "", position( f, false, false ),
                        position( f, false, true ), position( f, true, false ), position( f, true, true ),
                        rText, nStatus, "", "", ( mod != null ) ? mod.getSource() : "" );
    }

    /** Line (1-based) or column (0-based) of the start or end of the frame's statement, else 0 */
    private static int position( Ip.Frame f, boolean bEnd, boolean bColumn )
    {
        DbgInfo d = ( f != null ) ? f.getStmt() : null;
        if( d == null )
            return 0;
        int nPos = bEnd ? d.pStmtInfo.getSrcEndPos() : d.pStmtInfo.getSrcStartPos();
        int[] aStarts = f.getModule().getLineStartArray();
        int nLine = Module.getLine( aStarts, nPos );
        return bColumn ? nPos - aStarts[ nLine - 1 ] : nLine;
    }

    private synchronized void resume( int nNewMode )
    {
        nMode = nNewMode;
        // The step depth is the halted stack's size, so the next step mode is measured against the
        // frame that halted.
        nStepDepth = ( aHalted != null ) ? aHalted.length : 0;
        bResume = true;
        notifyAll();
    }

    /** A step ends when its thread leaves the script */
    synchronized void endSteps()
    {
        // STOP is kept, so the next line run by any script still halts.
        if( nMode != STOP )
            nMode = RUN;
    }

    public synchronized void doStop()
    {
        nMode = STOP;
    }

    public void doRunContinue( BaseObj pRoot )
    {
        resume( RUN );
    }

    public void doStepContinue( BaseObj pRoot )
    {
        resume( STEP_IN );
    }

    public void doStepOverContinue( BaseObj pRoot )
    {
        resume( STEP_OVER );
    }

    public void doStepOutContinue( BaseObj pRoot )
    {
        resume( STEP_OUT );
    }

    public void doFinishNow( BaseObj pRoot )
    {
        resume( RUN );
    }

    /** The halted frame at that depth (0: the halted one), or null */
    private synchronized Ip.Frame getFrame( int nDepth )
    {
        if( aHalted == null || nDepth < 0 || nDepth >= aHalted.length )
            return null;
        // Frames are stored outermost first. Example: with three frames, depth 0 reads index 2,
        // the innermost.
        return aHalted[ aHalted.length - 1 - nDepth ];
    }

    /** Evaluates in the frame's scope with the debug hook off: text of the value or of the error */
    private String evalText( String rSrc, int nDepth, boolean bDump )
    {
        Ip.Frame f = getFrame( nDepth );
        if( f == null )
            return null;
        Context cx = Ip.openContext();
        // The hook is removed while evaluating; otherwise Ip would pass the evaluated code's lines
        // to lineChange, which could halt the calling thread. It is restored in finally.
        org.mozilla.javascript.debug.Debugger pHook = cx.getDebugger();
        cx.setDebugger( null, null );
        try
        {
            Object v = cx.evaluateString( f.pScope, rSrc, "eval", 1, null );
            // Without dump, or for a value that is not an object, the value's string form is
            // returned.
            if( !bDump || !( v instanceof Scriptable ) )
                return Context.toString( v );
            Scriptable o = (Scriptable)v;
            StringBuilder aDump = new StringBuilder();
            // Each id of the object gives one line "id: value"; integer ids are read with the
            // index getter.
            for( Object aId : o.getIds() )
                aDump.append( aId ).append( ": " ).append( Context.toString( ( aId instanceof Integer )
                    ? ScriptableObject.getProperty( o, (Integer)aId )
                    : ScriptableObject.getProperty( o, aId.toString() ) ) ).append( '\n' );
            return aDump.toString();
        }
        catch( RhinoException e )
        {
            // Errors of the evaluation come back as text instead of being thrown.
            return e.details();
        }
        finally
        {
            cx.setDebugger( pHook, null );
            Context.exit();
        }
    }

    public String cppDbgEval( String rSrc, short nDepth )
    {
        return evalText( rSrc, nDepth, false );
    }

    public String cppDumpVariable( String rSrc, short nDepth )
    {
        return evalText( rSrc, nDepth, true );
    }

    public void cppSetVariable( String rSrc, String rValue, short nDepth )
    {
        // Example: "x" and "5" evaluate "x = 5" in the frame's scope; the result or error text is
        // dropped.
        evalText( rSrc + " = " + rValue, nDepth, false );
    }

    /** true when the name is found in the frame's scope chain */
    public boolean cppIsVariable( String rSrc, short nDepth )
    {
        Ip.Frame f = getFrame( nDepth );
        // Walks from the frame's activation outward through each parent scope, so names from outer
        // scopes count too.
        for( Scriptable s = ( f != null ) ? f.pScope : null; s != null; s = s.getParentScope() )
            if( s.has( rSrc, s ) )
                return true;
        return false;
    }

    /** "function (module:line)", innermost first */
    public synchronized Object cppGetStackTrace()
    {
        if( aHalted == null )
            return null;
        String[] aTrace = new String[ aHalted.length ];
        for( int i = 0; i < aTrace.length; i++ )
        {
            Ip.Frame f = aHalted[ aHalted.length - 1 - i ];
            Module mod = f.getModule();
            // The main script gives an empty function name. Example: "f (calc:12)".
            aTrace[ i ] = ( f.pScript.isFunction() ? f.pScript.getFunctionName() : "" ) + " (" + ( ( mod != null ) ? mod.getName() : "" )
                          + ":" + f.nLine + ")";
        }
        return aTrace;
    }

    public Object cppGetLocalVariables( short nDepth )
    {
        Ip.Frame f = getFrame( nDepth );
        if( f == null )
            return null;
        // Only ids of the activation object itself are listed, not those of outer scopes.
        Object[] aIds = f.pScope.getIds();
        String[] aNames = new String[ aIds.length ];
        for( int i = 0; i < aIds.length; i++ )
            aNames[ i ] = aIds[ i ].toString();
        return aNames;
    }

    public String getContextModuleName( RootTaskManager pRTM, short nDepth )
    {
        Ip.Frame f = getFrame( nDepth );
        Module mod = ( f != null ) ? f.getModule() : null;
        return ( mod != null ) ? mod.getName() : null;
    }

    private int contextPosition( short nDepth, boolean bEnd, boolean bColumn )
    {
        Ip.Frame f = getFrame( nDepth );
        // -1 marks no halted frame at that depth or no statement, unlike position, which returns
        // 0.
        return ( f != null && f.getStmt() != null ) ? position( f, bEnd, bColumn ) : -1;
    }

    public int getContextStartLine( RootTaskManager pRTM, short nDepth )
    {
        return contextPosition( nDepth, false, false );
    }

    public int getContextStartColumn( RootTaskManager pRTM, short nDepth )
    {
        return contextPosition( nDepth, false, true );
    }

    public int getContextEndLine( RootTaskManager pRTM, short nDepth )
    {
        return contextPosition( nDepth, true, false );
    }

    public int getContextEndColumn( RootTaskManager pRTM, short nDepth )
    {
        return contextPosition( nDepth, true, true );
    }
}
