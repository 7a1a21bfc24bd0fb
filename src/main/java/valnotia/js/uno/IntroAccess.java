package valnotia.js.uno;

/**
 * Handed in by the host: whether a UNO object is read by name, by index, or both.
 */
public interface IntroAccess
{
    boolean isNameAccess();
    boolean isIndexAccess();
}
