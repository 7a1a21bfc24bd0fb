package valnotia.controller;

/**
 * status callback of an applet / application started by AppStarter
 */
public interface AppStarterStatus
{
    /// the bean created, or null when main has returned
    void started( Object pObj );
    void abort( Throwable pException );
}
