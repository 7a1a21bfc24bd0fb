package valnotia.js.ip;

import java.util.Enumeration;
import java.util.HashSet;

import valnotia.memory.Vector;

/**
 * The statements of a function's own body as DbgInfo, and its break points as lines.
 */
public class CodeBlock
{
    private final Vector aStmts = new Vector();
    private final HashSet<Integer> aBreakPoints = new HashSet<Integer>();

    public Vector getStmtStartArray()
    {
        return aStmts;
    }

    /** First statement at the line, or null */
    DbgInfo getStmt( int nLine )
    {
        for( Enumeration e = aStmts.elements(); e.hasMoreElements(); )
        {
            DbgInfo d = (DbgInfo)e.nextElement();
            if( d.iStartPos == nLine )
                return d;
        }
        return null;
    }

    public synchronized void setBreakPoint( int nLine )
    {
        aBreakPoints.add( nLine );
    }

    public synchronized void clearBreakPoint( int nLine )
    {
        aBreakPoints.remove( nLine );
    }

    public synchronized void clearAllBreakPoints()
    {
        aBreakPoints.clear();
    }

    synchronized boolean hasBreakPoint( int nLine )
    {
        return aBreakPoints.contains( nLine );
    }
}
