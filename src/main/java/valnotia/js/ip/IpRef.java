package valnotia.js.ip;

import valnotia.js.base.Identifier;

/**
 * Reference to a property found by BaseObj.getRef.
 */
public class IpRef
{
    Identifier rId;
}
