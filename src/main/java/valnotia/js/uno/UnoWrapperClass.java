package valnotia.js.uno;

import valnotia.js.base.JSException;
import valnotia.js.ip.BaseClass;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;

/**
 * Class of the UNO objects; converts native values into atoms.
 */
public class UnoWrapperClass extends BaseClass
{
    public UnoWrapperClass( RootTaskManager pRTM, IntroAccess pIntroAccess )
    {
        super( pRTM );
    }

    /** Puts o into the atom as that type (10 is an object too), or throws */
    public static void objectToUnionAccess( Object o, AtomUnion aVar, int nType ) throws JSException
    {
        if( nType == 10 )
            nType = AtomUnion.OBJECT;
        if( nType == AtomUnion.VOID )
            aVar.setVoid();
        else if( nType == AtomUnion.OBJECT && o != null
                 || nType == AtomUnion.NUMBER && o instanceof Number
                 || nType == AtomUnion.STRING && o instanceof String )
            aVar.setValue( o, nType );
        else
            throw new JSException( 3005 );
    }
}
