package valnotia.js.ip;

/**
 * A statement: its source range and its 1-based line.
 */
public class DbgInfo
{
    public BaseNodeAccess pStmtInfo;
    public int iStartPos;

    public DbgInfo( BaseNodeAccess pStmtInfo, int iStartPos )
    {
        this.pStmtInfo = pStmtInfo;
        this.iStartPos = iStartPos;
    }
}
