/*
 * Runs script work as a Task inside a Rhino context and reports the outcome to a TaskDoneHandler.
 * execute first calls taskInitCallback, then runs work with the given this or the manager's root
 * object and keeps the result in aReturn. It exits the context, then reports phase 2 with the
 * value and atom type, or reports the error against the root object and sends phase 7 with it.
 */
package valnotia.js.ip;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import valnotia.memory.AtomUnion;
import valnotia.resource.Task;

/**
 * Task of a root object; tells its TaskDoneHandler when it starts and ends.
 */
public abstract class RootTask extends Task
{
    /**
     * Package visible so RootTaskManager.getFirstTask can match tasks to their manager.
     */
    final RootTaskManager pRTM;
    private final BaseObj pThis;
    private final TaskDoneHandler pHandler;
    private final AtomUnion aReturn = new AtomUnion();

    RootTask( RootTaskManager pRTM, BaseObj pThis, int nFlags, TaskDoneHandler pHandler )
    {
        super( nFlags );
        this.pRTM = pRTM;
        this.pThis = pThis;
        this.pHandler = pHandler;
    }

    /** the script work; its JS result */
    protected abstract Object work( Context cx, Scriptable pThisObj );

    protected void execute()
    {
        pHandler.taskInitCallback();
        Throwable aError = null;
        Context cx = Ip.openContext();
        try
        {
            aReturn.setJS( work( cx, ( pThis != null ) ? pThis : pRTM.getRootObj() ) );
        }
        catch( Throwable e )
        {
            // Any Throwable, Errors included, is kept so a failing work still leads to the phase 7
            // callback.
            aError = e;
        }
        finally
        {
            Context.exit();
        }
        if( aError == null )
            pHandler.taskDoneCallback( 2, aReturn.getObject(), aReturn.getType(), null );
        else
        {
            Ip.reportError( pRTM.getRootObj(), aError );
            pHandler.taskDoneCallback( 7, null, 0, aError );
        }
    }

    /** The result as a Java value, null for undefined */
    public Object getReturn()
    {
        return aReturn.getObject();
    }
}
