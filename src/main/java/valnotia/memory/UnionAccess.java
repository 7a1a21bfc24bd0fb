package valnotia.memory;

/**
 * Write access to a value with its atom type.
 */
public interface UnionAccess
{
    void setObject( Object o );
    void setVoid();
}
