package valnotia.js.ip;

import java.util.ArrayList;
import java.util.Enumeration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import valnotia.js.base.GlobalResManager;
import valnotia.js.comp.CodeGenerator;
import valnotia.resource.Task;

/**
 * One per root object: the root object, its base class, the inserted modules and their
 * module objects; makes the tasks that run and invoke them.
 */
public class RootTaskManager
{
    private final GlobalResManager pRes;
    private BaseObj pRootObj;
    private BaseClass pBaseClass;
    private final ArrayList<ModuleObj> aModuleObjs = new ArrayList<ModuleObj>();

    /** Object of a module: its scope, whose parent is the root object */
    static class ModuleObj extends BaseObj
    {
        final Module pModule;

        ModuleObj( RootTaskManager pRTM, Module pModule )
        {
            super( pRTM );
            this.pModule = pModule;
        }
    }

    public RootTaskManager( GlobalResManager pRes, CodeGenerator pCG )
    {
        this.pRes = pRes;
    }

    public void setRootObj( BaseObj pRoot )
    {
        pRootObj = pRoot;
        pRoot.aRootMgr = this;
        pBaseClass = null;
    }

    public BaseObj getRootObj()
    {
        return pRootObj;
    }

    public GlobalResManager getResource()
    {
        return pRes;
    }

    public BaseClass getBaseClass()
    {
        if( pBaseClass == null )
            pBaseClass = new BaseClass( this );
        return pBaseClass;
    }

    public synchronized void clrModuleList()
    {
        aModuleObjs.clear();
    }

    /**
     * Makes the module's object; without bExecute only its function declarations are made,
     * with bExecute its main code runs in it.
     */
    public BaseObj insertModule( Module mod, boolean bExecute )
    {
        ModuleObj pObj = new ModuleObj( this, mod );
        Context cx = Ip.openContext();
        try
        {
            if( bExecute )
                mod.getScript().exec( cx, pObj );
            else
            {
                String rSrc = mod.getSource();
                for( Enumeration e = mod.getSourceFunctionVector().elements(); e.hasMoreElements(); )
                {
                    SourceFunction f = (SourceFunction)e.nextElement();
                    int nStart = f.getStartInModuleSource();
                    if( f.isDeclaration() )
                        pObj.put( f.getName(), pObj, cx.compileFunction( pObj,
                            rSrc.substring( nStart, f.getEndInModuleSource() ), mod.getName(),
                            Module.getLine( mod.getLineStartArray(), nStart ), null ) );
                }
            }
        }
        finally
        {
            Context.exit();
        }
        synchronized( this )
        {
            aModuleObjs.add( pObj );
        }
        return pObj;
    }

    /** Task that runs the module with this = pThis (the root object when null) */
    public RootTask getRunTask( final Module mod, BaseObj pThis, Object[] args, int nFlags,
                                TaskDoneHandler pHandler )
    {
        return new RootTask( this, pThis, nFlags, pHandler )
        {
            protected Object work( Context cx, Scriptable pThisObj )
            {
                return ((Function)mod.getScript()).call( cx, new ModuleObj( RootTaskManager.this, mod ),
                                                          pThisObj, new Object[ 0 ] );
            }
        };
    }

    /**
     * Task that calls the function of that name of pThis, or without pThis of the first module
     * object that has it
     */
    public RootTask getInvokeTask( final String rName, final BaseObj pThis, final Object[] args, int nFlags,
                                   TaskDoneHandler pHandler )
    {
        return new RootTask( this, pThis, nFlags, pHandler )
        {
            protected Object work( Context cx, Scriptable pThisObj )
            {
                Scriptable[] aObjs = { pThis };
                if( pThis == null )
                    synchronized( RootTaskManager.this )
                    {
                        aObjs = aModuleObjs.toArray( new ModuleObj[ aModuleObjs.size() ] );
                    }
                for( Scriptable pObj : aObjs )
                {
                    Object f = pObj.get( rName, pObj );
                    if( f instanceof Function )
                    {
                        Object[] aArgs = new Object[ ( args != null ) ? args.length : 0 ];
                        for( int i = 0; i < aArgs.length; i++ )
                            aArgs[ i ] = Context.javaToJS( args[ i ], pObj );
                        return ((Function)f).call( cx, pObj, pThisObj, aArgs );
                    }
                }
                throw Context.reportRuntimeError( rName + " is not defined" );
            }
        };
    }

    /** The oldest task of this manager still in the task manager */
    public Task getFirstTask()
    {
        for( Task task : pRes.getTaskManager().getTasks() )
            if( task instanceof RootTask && ((RootTask)task).pRTM == this )
                return task;
        return null;
    }
}
