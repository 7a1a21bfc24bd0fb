package valnotia.js.ip;

import valnotia.js.base.JSException;
import valnotia.memory.UnionAccess;

/**
 * Handles the calls of an RTLFunction.
 */
public interface RTLCall
{
    boolean call( RTLFunction proc, BaseObj thisObj, UnionAccess[] arguments, int argc,
                  int r, UnionAccess retValue ) throws JSException;
}
