package valnotia.resource;

/**
 * Work inserted into the TaskManager. Made with flag 4 it is run by the caller through
 * TaskThread.scheduleNotReady, with flag 0 a TaskThread runs it at once.
 */
public abstract class Task
{
    private static final ThreadLocal<Task> aCurrent = new ThreadLocal<Task>();

    final int nFlags;
    private volatile boolean bTerminated;
    private boolean bDone;

    protected Task( int nFlags )
    {
        this.nFlags = nFlags;
    }

    /** the work itself */
    protected abstract void execute();

    /** runs the task on the calling thread, once */
    final void runTask()
    {
        synchronized( this )
        {
            if( bDone )
                return;
            bDone = true;
        }
        Task pOuter = aCurrent.get();
        aCurrent.set( this );
        try
        {
            execute();
        }
        finally
        {
            aCurrent.set( pOuter );
        }
    }

    /** the task running on this thread, or null */
    public static Task getCurrent()
    {
        return aCurrent.get();
    }

    public boolean isTerminated()
    {
        return bTerminated;
    }

    void terminate()
    {
        bTerminated = true;
    }
}
