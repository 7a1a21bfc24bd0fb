package valnotia.resource;

/**
 * Thread that runs one task and then removes it from its manager.
 */
public class TaskThread extends Thread
{
    private final TaskManager pManager;
    private final Task aTask;

    TaskThread( TaskManager pManager, Task task )
    {
        super( "TaskThread" );
        this.pManager = pManager;
        aTask = task;
    }

    public void run()
    {
        try
        {
            aTask.runTask();
        }
        finally
        {
            pManager.ready( aTask );
        }
    }

    /** Runs the task on the calling thread until it is done */
    public static void scheduleNotReady( Task task )
    {
        task.runTask();
    }
}
