package valnotia.js.ip;

/**
 * Told by the Debugger when a script halts or fails, runs on, and is ready.
 */
public interface NativeDbgListener
{
    void breaking( BaseObj aSrcLocation, String rModuleName, int nStartLine, int nStartPos,
                   int nEndLine, int nEndPos, String rSrcLine, int nStatusCode, String rArg1,
                   String rArg2, String rSource );
    void running( BaseObj aSrcLocation );
    void ready();
}
