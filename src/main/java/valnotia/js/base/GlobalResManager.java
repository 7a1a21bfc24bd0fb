package valnotia.js.base;

import valnotia.resource.TaskManager;

/**
 * The one global resource of the engine; it holds the task manager.
 */
public class GlobalResManager
{
    private static final GlobalResManager aGlobalRes = new GlobalResManager();

    private final TaskManager aTaskManager = new TaskManager();

    public static GlobalResManager getGlobalResource()
    {
        return aGlobalRes;
    }

    public TaskManager getTaskManager()
    {
        return aTaskManager;
    }
}
