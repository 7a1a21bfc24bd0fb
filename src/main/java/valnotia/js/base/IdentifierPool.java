/*
 * Interns names: addIdentifier gives back one shared Identifier for equal strings and creates it
 * on the first request.
 */
package valnotia.js.base;

import java.util.HashMap;

/**
 * Pool of identifiers, one Identifier per name.
 */
public class IdentifierPool
{
    public static final IdentifierPool aGlobalPool = new IdentifierPool();

    private final HashMap<String, Identifier> aMap = new HashMap<String, Identifier>();

    /**
     * Synchronized so the lookup and put on the shared pool run as one step, and two threads never
     * create two Identifiers for one name.
     */
    public synchronized Identifier addIdentifier( String rName )
    {
        Identifier rId = aMap.get( rName );
        if( rId == null )
        {
            rId = new Identifier( rName );
            aMap.put( rName, rId );
        }
        return rId;
    }
}
