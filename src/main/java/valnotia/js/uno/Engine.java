package valnotia.js.uno;

import java.util.Enumeration;
import java.util.StringTokenizer;

import valnotia.js.base.GlobalResManager;
import valnotia.js.base.Identifier;
import valnotia.js.base.IdentifierPool;
import valnotia.js.base.JSException;
import valnotia.js.base.ParserException;
import valnotia.js.comp.CodeGenerator;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.CodeBlock;
import valnotia.js.ip.DbgInfo;
import valnotia.js.ip.Debugger;
import valnotia.js.ip.Ip;
import valnotia.js.ip.IpRef;
import valnotia.js.ip.Module;
import valnotia.js.ip.NativeDbgListener;
import valnotia.js.ip.RootTask;
import valnotia.js.ip.RootTaskManager;
import valnotia.js.ip.SourceFunction;
import valnotia.js.ip.TaskDoneHandler;
import valnotia.js.ne.RunTime;
import valnotia.memory.AtomUnion;
import valnotia.memory.Vector;
import valnotia.resource.Task;
import valnotia.resource.TaskThread;

/**
 * Script engine for one root object. It compiles modules, keeps them in pModuleList and hands them
 * to a RootTaskManager that is created on first need. Debugger events for its own root object go
 * to a single DbgListener.
 */
class Engine implements NativeDbgListener, TaskDoneHandler
{
    private BaseObj				pRootObj;	// gesetzt per setRootObj()
    private RootTaskManager		pRTM;		// Get erzeugt wenn noetig
    private CodeGenerator 		pCG;		// request-lazy erzeugt
    private Vector				pModuleList;// zum Insert-Deinsert von Modulen
    private Debugger			pDebugger;
    private boolean				bInBreak;
    private NativeDbgListener	pDbgListener;
    private boolean				bLastCallRunning = true;

    public Engine( BaseObj pRoot )
    {
        if( pRoot != null )
            setRootObj( pRoot );
    }

    /**
     * setzt ein neues RooObject, die alten Mudule gelten fuer das neue BaseObj
     */
    public final void setRootObj( BaseObj pRoot )
    {
        pRootObj = null;	// Init bei null
        if( pRoot != null )
        {
            // pRootObj is set first, so a manager created by this call gets the root object and
            // the stored modules inside getRootTaskManager.
            pRootObj = pRoot;
            getRootTaskManager();
            pRTM.setRootObj( pRoot );
            // die Buildins brauchen die Referenz aufs RootObjekt
            new RunTime( pRoot, pRTM );
        }
    }

    /**
     * Liefert den RootTaskManager, erzeugt ihn bei Bedarf
     */
    public final RootTaskManager getRootTaskManager()
    {
        // Created on first request and then kept. The CodeGenerator is shared with compileImpl;
        // whichever runs first creates it with debug info on.
        if( pRTM == null )
        {
            if( pCG == null )
            {
                pCG = new CodeGenerator();
                pCG.setDbgFlag( true );
            }
            pRTM = new RootTaskManager( GlobalResManager.getGlobalResource(), pCG );

            if( pRootObj != null )
            {
                pRTM.setRootObj( pRootObj );
                // die Buildins brauchen die Referenz aufs RootObjekt
                new RunTime( pRootObj, pRTM );
            }
            // Modules compiled before the manager existed are inserted without executing them, and
            // only if a root object is set.
            if( pModuleList != null && pRootObj != null )
            {	// Rootobjekt noetig, sonst nicht Moeglich
                for( Enumeration e = pModuleList.elements(); e.hasMoreElements(); )
                    pRTM.insertModule( (Module)e.nextElement(), false );
            }
        }
        return pRTM;
    }

    /**
     * Linear search by name. insertModuleImpl removes an older module of the same name, so at most
     * one entry matches. Returns null while nothing has been compiled.
     */
    private final Module impFindModule( String rModName )
    {
        if( pModuleList == null )
            return null;
        for( Enumeration e = pModuleList.elements(); e.hasMoreElements(); )
        {
            Module pMod = (Module)e.nextElement();
            if( pMod.getName().equals( rModName ) )
            {
                return pMod;
            }
        }
        return null;
    }
    /*
    *	Compiliere ein Modul aus einem JS-String ohne es zu installieren
    */
    private final Module compileImpl( String rModName, String rModSrc )
    {
        if( pCG == null )
        {
            pCG = new CodeGenerator();
            pCG.setDbgFlag( true );
        }
        Module mod = null;
        try
        {
            mod = pCG.genModule( rModSrc );
            if( mod != null )
                mod.setName( rModName != null ? rModName : "" );
        }
        catch( ParserException e )
        {
            if( pDbgListener != null )
            {
                int  nCode = e.getError();
                int  nStartLine = 0;
                int  nStartChar = 0;
                int  nEndLine = 0;
                int  nEndChar = 0;
                int  nStartPos = e.getStartPos();
                int  nEndPos = e.getEndPos();
                // Convert the absolute error offsets into a 1-based line and a 0-based column from
                // the line start offsets. Example: starts {0, 10, 25} and offset 12 give the first
                // start above 12 at index 2, so line 2, column 12 - 10 = 2. If no start exceeds an
                // offset, its line and column stay 0.
                int []  pPuff = Module.createLineStartArray( rModSrc );
                int  nSize = pPuff.length;
                boolean     bStartSet = false, bEndSet = false;

                for( int i=0 ; i < nSize; i++ )
                {
                    if( !bStartSet && pPuff[i] > nStartPos )
                    {
                        nStartLine = i;
                        nStartChar = nStartPos - pPuff[i-1];
                        bStartSet = true;
                    }
                    if( !bEndSet && pPuff[i] > nEndPos )
                    {
                        nEndLine = i;
                        nEndChar = nEndPos - pPuff[i-1];
                        bEndSet = true;
                    }
                    if( bStartSet && bEndSet )
                        break;
                }

                String rText = ("Exception by compile(), " + e.getMessage());
                pDbgListener.breaking( pRootObj, rModName, nStartLine, nStartChar,
                                       nEndLine, nEndChar, rText, nCode, "", "", rModSrc );
            }
        }
        return mod;
    }

    /** Inserts a module into a Module array
    */
    public final boolean compile( String rModName, String rModSrc )
    {
        Module mod = compileImpl( rModName, rModSrc );

        if( mod == null )
            return false;

        if( pRootObj != null && pRTM != null )
        {
            pRootObj.ClrAllDynVars();
            // die Buildins brauchen die Referenz aufs RootObjekt
            new RunTime( pRootObj, pRTM );
        }
        // Vorher wird noch geprueft, ob ein vorhandenes Objekt der Uno-Lib liegt
        BaseObj pParentObj = evalLibPathImpl( rModName );
        if( pParentObj != null && pParentObj instanceof UnoLibItem )
        {
            UnoLibItem	pParentItem = (UnoLibItem) pParentObj;

            // "lib.mod" becomes "mod"; a name without a dot stays whole.
            rModName = rModName.substring( rModName.lastIndexOf( '.' ) + 1 );	// Knotennamen verwenden
            BaseObj pObj = insertModuleImpl( mod, true );
            pParentItem.insertModuleBaseObj( pObj, rModName );
        }
        else
            insertModuleImpl( mod, false );
        return true;
    }

    /*
    *	Compiliere ein Modul aus einem JS-String und fuege es ein,
    *   liefert das Objekt des Moduls
    */
    final BaseObj compileForLibAccess( String rModName, String rModSrc )
    {
        Module mod = compileImpl( rModName, rModSrc );

        BaseObj pObj = null;
        if( mod != null )
            pObj = insertModuleImpl( mod, true );

        return pObj;
    }

    /** Inserts a Module
    *	intern: call from compile and compileForLibAccess
    */
    private final BaseObj insertModuleImpl( Module mod, boolean bExecute )
    {
        BaseObj pObj = null;

        // alle bisherigen Module verwalten
        if( pModuleList == null )
        {
            pModuleList = new Vector( 2 );
            pModuleList.addElement( mod );
        }
        else
        {
            Module pMod = impFindModule( mod.getName() );
            if( pMod != null )
            {
                pModuleList.removeElement( pMod );
            }
            pModuleList.insertElementAt( mod, 0 );
        }

        if( pRTM != null )
        {
            // nur dieses zu exwcutierende wieder ins Object
            pRTM.clrModuleList();
            for( Enumeration e = pModuleList.elements(); e.hasMoreElements(); )
            {
                Module pMod = (Module)e.nextElement();
                if( pMod == mod )
                    pObj = pRTM.insertModule( pMod, bExecute );
                else
                    pRTM.insertModule( pMod, false );
            }
        }
        return pObj;
    }

    /** Liefert das Objekt, das den letzten Knoten des Pfades enthaelt,
    * oder null, wenn der Pfad nicht aufgeloest werden kann
    */
    private BaseObj evalLibPathImpl( String rPath )
    {
        BaseObj pFoundObj = null;
        StringTokenizer rTemp = new StringTokenizer( rPath, "." );
        int nCount = rTemp.countTokens();
        if( nCount > 1 && pRootObj != null )
        {
            boolean 	bOkay = true;
            Identifier 	rId = null;
            AtomUnion	rVar = new AtomUnion();
            IpRef 		rRef = new IpRef();
            BaseObj	pObj = this.pRootObj;


            for( int i = 0; i < nCount && bOkay; i++ )
            {
                String rName = rTemp.nextToken();
                rId = IdentifierPool.aGlobalPool.addIdentifier( rName );
                pFoundObj = pObj;
                // Der letzte Knoten muss noch nicht existieren
                if( i == nCount - 1 )
                    break;

                rVar.setVoid();
                bOkay = pObj.getRef( rRef, rId );

                if( !bOkay )
                    break;
                try
                {
                    // A failing getter leaves rVar void, which ends the walk below.
                    pObj.getValue( rRef, rVar );
                }
                catch( JSException e )
                {
                }

                Object o;
                // Only an object atom is read; any other type ends the walk.
                if (rVar.getType() == AtomUnion.OBJECT)
                    o = rVar.getObject();
                else
                    o = null;

                pObj = o instanceof BaseObj ? (BaseObj) o : null;
                if( pObj == null )
                    bOkay = false;
            }
            if( !bOkay )
                pFoundObj = null;
        }
        return pFoundObj;
    }

    /**
     * Compiliert den Quelltext und fuehrt ihn synchron aus,
     * liefert das Ergebnis
     */
    public final Object run( String rSrc, BaseObj pThis, Object v )
    {
        Module mod = compileImpl( null, rSrc );
        if( mod == null )
            return null;

        RootTask task = null;
        try
        {
            task = pRTM.getRunTask( mod, pThis, (Object[]) v, 4, this );
            pRTM.getResource().getTaskManager().insert( task );
            TaskThread.scheduleNotReady( task );

            return task.getReturn();
        }
        finally
        {
            // The task is released even when scheduling or reading the result throws.
            pRTM.getResource().getTaskManager().ready( task );
        }
    }

    /**
    * Compiliert den Quelltext und fuehrt ihn asynchron aus.
    */
    public final void runAsync( String rSrc, BaseObj pThis, Object v )
    {
        Module mod = compileImpl( null, rSrc );
        if( mod == null )
            return;

        RootTask task = pRTM.getRunTask( mod, pThis, (Object[]) v, 0, this );
        pRTM.getResource().getTaskManager().insert( task );
    }

    /** Suche nach der Funktion unter diesem Namen im aktiven Modul
    * und ausfuehrung bei Treffer
    */
    public final Object invoke( String rName, Object v )
    {
        RootTask task = null;

        BaseObj pObj = evalLibPathImpl( rName );

        // Only the part after the last dot is used as the function name, so "lib.mod.f" invokes f
        // of the object found for "lib.mod".
        rName = rName.substring( rName.lastIndexOf( '.' ) + 1 );

        try
        {
            task = pRTM.getInvokeTask( rName, pObj, (Object[]) v, 4, this );
            pRTM.getResource().getTaskManager().insert( task );

            TaskThread.scheduleNotReady( task );
            return task.getReturn();
        }
        finally
        {
            pRTM.getResource().getTaskManager().ready( task );
        }
    }

    /**
    * Abbruch eines laufenden Vorgangs */
    public final void cancel()
    {
        if( pRTM != null )
        {
            Task task = pRTM.getFirstTask();
            if( task != null )
                pRTM.getResource().getTaskManager().terminateTaskAndDepTasks( task );
        }
        bInBreak = false;
        if( pDebugger != null )
            pDebugger.doFinishNow( pRootObj );
    }

    /**
     * Setzen/Loeschen eines Break-Punktes. rModName gibt an welches Modul
     * in Betracht gezogen wird, rSrcLine (1. Zeile == 1) die Zeile, an deren
     * erstem Statement der Break-Punkt gesetzt wird. Liefert die Zeile des
     * Statements oder -1.
     */
    public final int setBreakPoint( String rModName, int rSrcLine, boolean bSet )
    {
        int rDstLine = -1;
        // Only the first source function whose range contains the line start is examined, and a
        // negative end counts as open. The break point goes on that function's first statement
        // starting at or after the line start, so a line without code moves it further down.
        Module mod = impFindModule( rModName );
        if( mod != null )
        {
            int []Puff = mod.getLineStartArray();
            rSrcLine--;		// 0-Basierend
            if( rSrcLine < 0 || rSrcLine >= Puff.length )
                return rDstLine;
            int nStartPos = Puff[rSrcLine];
            int i;
            Enumeration e = mod.getSourceFunctionVector().elements();
            SourceFunction f = null;
            CodeBlock cb = null;
            while( e.hasMoreElements() )
            {
                f = (SourceFunction)e.nextElement();
                int nFct = f.getStartInModuleSource();
                int nFctEnd = f.getEndInModuleSource();

                if( nStartPos >= nFct && ( nFctEnd < 0 || nStartPos <= nFctEnd ) )
                {
                    try
                    {
                        cb = f.getCodeBlock();
                    }
                    catch( JSException ex )
                    {
                        cb = null;
                    }
                    if( cb == null )
                        return rDstLine;

                    Vector av = cb.getStmtStartArray();			// DbgInfo
                    if( av == null )
                        return rDstLine;

                    int nAvLen = av.size();
                    for( i = 0; i < nAvLen; i++ )
                    {
                        DbgInfo d = (DbgInfo)av.elementAt( i );
                        int nDPos = d.pStmtInfo.getSrcStartPos();
                        if( nDPos < nStartPos )
                            continue;

                        int nIPos = d.iStartPos;
                        if( bSet )
                            cb.setBreakPoint( nIPos );
                        else
                            cb.clearBreakPoint( nIPos );

                        // Find the 1-based line holding the statement. Example: starts {0, 10, 25,
                        // 40}, rSrcLine 2 (start 10) and a statement at 27. i runs 2, 3 and stops
                        // at 3, the line starting at 25.
                        for( i = rSrcLine + 1; i < Puff.length && nDPos >= Puff[i]; i++ )
                            ;	// Line mit Effekt
                        rDstLine = i;
                        break;
                    }
                    // Stop after the first matching function even if no statement was found; -1 is
                    // returned then.
                    break;	// in der Funktion was getan
                }
            }
        }
        return rDstLine;
    }

    /**
     * Loeschen aller Break-Punkte eines Modul. */
    public final void clearAllBreakPoints( String rModName )
    {
        // Functions whose code block cannot be built are skipped.
        Module mod = impFindModule( rModName );
        if( mod != null )
        {
            Enumeration e = mod.getSourceFunctionVector().elements();
            SourceFunction f = null;
            CodeBlock cb = null;
            while( e.hasMoreElements() )
            {
                f = (SourceFunction)e.nextElement();
                try
                {
                    cb = f.getCodeBlock();
                }
                catch( JSException ex )
                {
                    cb = null;
                }
                if( cb != null )
                    cb.clearAllBreakPoints();
            }
        }
    }

    /**
     * evaluiere einen JS-String an der aktuellen Stelle im Debugging,
     * ausserhalb eines Breaks wird null geliefert.
     */
    public final String eval( String rSrc, short nTopLevel )
    {
        // This and the debugger queries below work only while halted at a break; otherwise they
        // return null, -1 or false.
        if( bInBreak )
            return pDebugger.cppDbgEval( rSrc, nTopLevel );
        return null;
    }


    /**
     * liefert die Aufrufskette an der Breakpoint-Position
     */
    public final Object getStackTrace() {
        if( bInBreak )
            return pDebugger.cppGetStackTrace();
        return null;
    }

    public String getContextModuleName(short nContext) {
        if (bInBreak)
            return pDebugger.getContextModuleName(getRootTaskManager(), nContext);
        return null;
    }

    public int getContextStartLine(short nContext) {
        if (bInBreak)
            return pDebugger.getContextStartLine(getRootTaskManager(), nContext);
        return -1;
    }

    public int getContextStartColumn(short nContext) {
        if (bInBreak)
            return pDebugger.getContextStartColumn(getRootTaskManager(), nContext);
        return -1;
    }

    public int getContextEndLine(short nContext) {
        if (bInBreak)
            return pDebugger.getContextEndLine(getRootTaskManager(), nContext);
        return -1;
    }

    public int getContextEndColumn(short nContext) {
        if (bInBreak)
            return pDebugger.getContextEndColumn(getRootTaskManager(), nContext);
        return -1;
    }

    /**
     * liefert die lokalen Variablen an der Breakpoint-Position,
     * 0 == aktiv, also am strengsten lokaler Kontext
     */
    public final Object getLocalVariables(short nDepth) {
        if( bInBreak )
            return pDebugger.cppGetLocalVariables(nDepth);
        return null;
    }

    /**
     * Liefert den Inhalt einer Variablen an der Breakpoint-Position.
     */
    public final String dumpVariable(String rSrc, short nTopLevel) {
        if (bInBreak)
            return pDebugger.cppDumpVariable(rSrc, nTopLevel);
        return null;
    }

    public final void setVariable(String rSrc, String rValue, short nTopLevel) {
        if (bInBreak)
            pDebugger.cppSetVariable(rSrc, rValue, nTopLevel);
    }

    public final boolean isVariable(String rSrc, short nContext) {
        if (bInBreak)
            return pDebugger.cppIsVariable(rSrc, nContext);
        return false;
    }

    // Steuerung der Programmausfuehrung
    /**
     * Anhalten der Ausfuehrung.
     */
    public final void stop()
    {
        // Does not set bInBreak; that happens once the debugger reports the halt through breaking.
        if( pDebugger != null )
            pDebugger.doStop();
    }

    /**
    * Ausfuehrung eines Statements, auch Function-Call wird durchstartet bis
    * naechsten Statement in der aktiven Funktion */
    public final void stepOver()
    {
        // Cleared before resuming, so queries return null while the script runs.
        bInBreak = false;
        if( pDebugger != null )
            pDebugger.doStepOverContinue( pRootObj );
    }

    /**
    * Ein Statement ausfuehren und in gerufene Funktionen hineinsteppen */
    public final void stepIn()
    {
        bInBreak = false;
        if( pDebugger != null )
            pDebugger.doStepContinue( pRootObj );
    }

    /**
    * aus contiuierender Funktione heraussteppen und naechster Call wieder stoppen */
    public final void stepOut()
    {
        bInBreak = false;
        if( pDebugger != null )
            pDebugger.doStepOutContinue( pRootObj );
    }

    /** Ausfuehren bis naechsten BreakPoint oder Ende. */
    public final void doContinue()
    {
        bInBreak = false;
        if( pDebugger != null )
            pDebugger.doRunContinue( pRootObj );
    }

    /**
    * Wird bei der Installation des Callbacks gerufen und dort Breaking- und
    * Running-Notification auszuliefern (Auch Kontext bei bBreaking).
    */
    public final void addDebuggingListener( DbgListener aDbgLst )
    {
        // One Debugger is shared by all engines through Ip. Locking on the Ip class keeps two
        // engines from creating two of them.
        if( pDebugger == null )
        {
            synchronized( Ip.class )
            {
                pDebugger = Ip.getDebugger();
                if( pDebugger == null )
                {
                    pDebugger = new Debugger();
                    Ip.setDebugger( pDebugger );
                }
            }
        }
        // Aktuelle Notification ankoppeln, derzeitig nur ein Listener
        if( pDbgListener == null )
        {
            pDbgListener = aDbgLst;
            pDebugger.addNativeDbgListener( this );
        }
    }

    /**
    * Entfernt den Listener; eine laufende Break-Loop wird fortgesetzt.
    */
    public final void removeDebuggingListener()
    {
        if( pDbgListener != null )
        {
            pDbgListener = null;
            pDebugger.removeNativeDbgListener( this );
            // laufende Break-Loop fortsetzen
            if( bInBreak )
            {
                bInBreak = false;
                pDebugger.doRunContinue( pRootObj );
            }
            // The next addDebuggingListener fetches the shared debugger again.
            pDebugger = null;
        }
    }

    /**
    * Notification bei Erreichen eines Break-Punktes oder bei einem Fehler.
    */
    public final void breaking( BaseObj  aSrcLocation,
                                String  rModuleName, int  nStartLine, int  nStartPos, int  nEndLine, int  nEndPos,
                                String  rSrcLine, int  nStatusCode, String  rArg1, String  rArg2, String  rSource )
    {
        // Nur fuer das eigene RootObjekt
        if( aSrcLocation == pRootObj )
        {
            // Arms running() to forward the next running state.
            bLastCallRunning = false;
            bInBreak = true;
            // Without a listener execution continues at once, so the script never stays halted
            // unseen.
            if( pDbgListener != null )
            {
                pDbgListener.breaking( pRootObj, rModuleName, nStartLine, nStartPos, nEndLine, nEndPos, rSrcLine, nStatusCode, rArg1, rArg2, rSource );
            }
            else
                // DANN MAL WEITER
                doContinue();
        }
    }

    /**
    * Wird verschickt, wenn sich das System nach der BrkLoop wieder in einem
    * laufenden Zustand befindet. */
    public final void running( BaseObj  aSrcLocation )
    {
        if( aSrcLocation == pRootObj )
        {
            bInBreak = false;
            // Forwarded only once after a break or a task start; repeated running reports are
            // suppressed.
            if( pDbgListener != null && !bLastCallRunning )
                pDbgListener.running( pRootObj );
            bLastCallRunning = true;
        }
    }

    /**
    *	Propagiert den Ready-Zustand an den Listener
    */
    public final void ready()
    {
        bInBreak = false;
        if( pDbgListener != null )
            pDbgListener.ready();
        bLastCallRunning = true;
    }


    /*
    *	Task startet: Running-Zustand melden
    */
    public void taskInitCallback()
    {
        // Cleared so that running() forwards the start even if the last state was already running.
        bLastCallRunning = false;
        running( pRootObj );
    }

    public void taskRegister( int nIndex, Task task )
    {
    }
    /** Der Task hat eine neue Phase erreicht; bei Phase 2 oder 7 wird
    *	der Ready-Zustand gemeldet */
    public void taskDoneCallback
    ( int nPhase, Object rReturnValue, int nAtomType, Throwable e )
    {
        // Only phases 2 and 7 report ready; other phases are ignored.
        switch( nPhase )
        {
            case 2 :
            case 7 :
                ready();
                break;
        }
    }
}
