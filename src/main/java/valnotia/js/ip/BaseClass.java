package valnotia.js.ip;

/**
 * Class object: the prototype of the objects set to it.
 */
public class BaseClass extends BaseObj
{
    public BaseClass( RootTaskManager pRTM )
    {
        super( pRTM );
    }
}
