package valnotia.resource;

import java.util.ArrayList;

/**
 * Keeps the inserted tasks in their order; ready() removes one.
 */
public class TaskManager
{
    private final ArrayList<Task> aTasks = new ArrayList<Task>();

    public synchronized void insert( Task task )
    {
        aTasks.add( task );
        if( task.nFlags == 0 )
            new TaskThread( this, task ).start();
    }

    public synchronized void ready( Task task )
    {
        aTasks.remove( task );
    }

    /** Marks the task and all tasks inserted after it; they stop at their next line */
    public synchronized void terminateTaskAndDepTasks( Task task )
    {
        int nIndex = aTasks.indexOf( task );
        for( int i = nIndex; i >= 0 && i < aTasks.size(); i++ )
            aTasks.get( i ).terminate();
    }

    /** the tasks still inserted, oldest first */
    public synchronized Task[] getTasks()
    {
        return aTasks.toArray( new Task[ aTasks.size() ] );
    }
}
