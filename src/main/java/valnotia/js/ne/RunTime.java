package valnotia.js.ne;

import org.mozilla.javascript.Context;

import valnotia.js.ip.BaseObj;
import valnotia.js.ip.Ip;
import valnotia.js.ip.RootTaskManager;

/**
 * The built-in objects: puts Rhino's standard objects into the root object.
 */
public class RunTime
{
    public RunTime( BaseObj pRoot, RootTaskManager pRTM )
    {
        Context cx = Ip.openContext();
        try
        {
            cx.initStandardObjects( pRoot );
        }
        finally
        {
            Context.exit();
        }
    }
}
