package valnotia.js.uno;

import valnotia.js.ip.NativeDbgListener;

/**
 * The host's debug listener of an Engine: breaking, running, ready.
 */
public interface DbgListener extends NativeDbgListener
{
}
