package valnotia.js.ip;

/**
 * Told by a RootTask when it starts and when it is done (phase 2) or failed (phase 7).
 */
public interface TaskDoneHandler
{
    void taskInitCallback();
    void taskDoneCallback( int nPhase, Object rReturnValue, int nAtomType, Throwable e );
}
