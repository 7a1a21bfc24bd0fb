package valnotia.js.ip;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;

import valnotia.resource.Task;

/**
 * Makes the contexts that compile and run scripts (interpreted, with debug info) and is their
 * debug hook: keeps each thread's frames, stops a terminated task at its next line and passes
 * each line to the shared Debugger.
 */
public class Ip extends ContextFactory implements org.mozilla.javascript.debug.Debugger
{
    private static final Ip aIp = new Ip();
    private static Debugger pDebugger;
    private static final ThreadLocal<Frames> aFrames = ThreadLocal.withInitial( Frames::new );

    /** A thread's frames, outermost first, and where its last error was thrown */
    private static class Frames extends ArrayList<Frame>
    {
        Throwable aError;
        Frame pErrorFrame;
    }

    public static synchronized Debugger getDebugger()
    {
        return pDebugger;
    }

    public static synchronized void setDebugger( Debugger pNewDebugger )
    {
        pDebugger = pNewDebugger;
    }

    /** Enters a context of the engine on this thread; Context.exit() leaves it */
    public static Context openContext()
    {
        return aIp.enterContext();
    }

    protected void onContextCreated( Context cx )
    {
        super.onContextCreated( cx );
        cx.setOptimizationLevel( -1 );
        cx.setGeneratingDebug( true );
        cx.setDebugger( this, null );
        cx.setInstructionObserverThreshold( 10000 );
    }

    protected void observeInstructionCount( Context cx, int nCount )
    {
        checkTerminated();
    }

    /** A terminated task stops with an Error that script code cannot catch */
    private static void checkTerminated()
    {
        Task task = Task.getCurrent();
        if( task != null && task.isTerminated() )
            throw new Error( "task terminated" );
    }

    public void handleCompilationDone( Context cx, DebuggableScript fnOrScript, String rSource )
    {
    }

    public DebugFrame getFrame( Context cx, DebuggableScript fnOrScript )
    {
        return new Frame( fnOrScript );
    }

    /** Tells the debugger's listeners of a script error that ended a task */
    static void reportError( BaseObj pRoot, Throwable e )
    {
        Debugger pDbg = getDebugger();
        if( pDbg != null && e instanceof RhinoException )
        {
            Frames aStack = aFrames.get();
            pDbg.reportError( pRoot, ( aStack.aError == e ) ? aStack.pErrorFrame : null,
                              ((RhinoException)e).details() );
        }
    }

    /** A running function or script */
    class Frame implements DebugFrame
    {
        final DebuggableScript pScript;
        Scriptable pScope;
        int nLine;

        Frame( DebuggableScript pScript )
        {
            this.pScript = pScript;
        }

        public void onEnter( Context cx, Scriptable pActivation, Scriptable pThis, Object[] args )
        {
            pScope = pActivation;
            aFrames.get().add( this );
        }

        public void onLineChange( Context cx, int nNewLine )
        {
            nLine = nNewLine;
            checkTerminated();
            Debugger pDbg = getDebugger();
            if( pDbg != null )
            {
                pDbg.lineChange( this, aFrames.get() );
                checkTerminated();
            }
        }

        public void onExceptionThrown( Context cx, Throwable e )
        {
            Frames aStack = aFrames.get();
            if( aStack.aError != e )
            {
                aStack.aError = e;
                aStack.pErrorFrame = this;
            }
        }

        public void onExit( Context cx, boolean bByThrow, Object aResult )
        {
            Frames aStack = aFrames.get();
            aStack.remove( aStack.lastIndexOf( this ) );
            Debugger pDbg = getDebugger();
            if( aStack.isEmpty() && pDbg != null )
                pDbg.endSteps();
        }

        public void onDebuggerStatement( Context cx )
        {
        }

        /** the module, known to the module object in the scope chain */
        Module getModule()
        {
            for( Scriptable s = pScope; s != null; s = s.getParentScope() )
                if( s instanceof RootTaskManager.ModuleObj )
                    return ((RootTaskManager.ModuleObj)s).pModule;
            return null;
        }

        BaseObj getRoot()
        {
            return (BaseObj)ScriptableObject.getTopLevelScope( pScope );
        }

        CodeBlock getCodeBlock()
        {
            Module mod = getModule();
            return ( mod == null ) ? null
                : mod.getCodeBlock( pScript.isFunction() ? pScript.getFunctionName() : null, nLine );
        }

        /** the statement at the current line, or null */
        DbgInfo getStmt()
        {
            CodeBlock cb = getCodeBlock();
            return ( cb == null ) ? null : cb.getStmt( nLine );
        }
    }
}
