package valnotia.js.base;

/**
 * A name; IdentifierPool keeps one per name.
 */
public class Identifier
{
    private final String aName;

    Identifier( String rName )
    {
        aName = rName;
    }

    public String getString()
    {
        return aName;
    }
}
