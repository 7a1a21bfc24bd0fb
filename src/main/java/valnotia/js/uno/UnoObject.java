package valnotia.js.uno;

import valnotia.js.base.Identifier;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.RTLFunction;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;
import valnotia.memory.UnionAccess;

/**	UnoObject ist der JS-Wrapper fuer ein Uno-Objekt.
*/
public class UnoObject extends BaseObj
{
    private long pCppJavaOwner;
    private boolean bIsRootObj;

    public UnoObject( long pOwner, boolean bProxable,
                      RootTaskManager pRTM, IntroAccess pIntroAccess )
    {
        super( pRTM );
        // Names are resolved on demand when the object is proxable or has name access. Index
        // access makes it an array object.
        bQueryProperty = bProxable || pIntroAccess.isNameAccess();
        bJSbxArrayObject = pIntroAccess.isIndexAccess();
        pCppJavaOwner = pOwner;

        // Wrapper-Klasse und Konstruktor anlegen
        UnoWrapperClass pClass = new UnoWrapperClass( pRTM, pIntroAccess );
        RTLFunction pCtor = new RTLFunction( pRTM, 0, pClass );
        pCtor.prepareAsCtor( pClass );
        setClass( pClass );

        setCtor( pCtor );

        if( bProxable )
            enableQueryProperty();
    }

    /** Im C Destruktor wird in CPP-Java-Mappings der Owner-Long auf 0 gesetzt */
    protected void finalize()
    {
        // The native release runs at most once, and only while the native owner still exists.
        if( pCppJavaOwner != 0 )
        {
            onFinalize();
        }
        pCppJavaOwner = 0;
    }

    /** Liefert die Property zum Namen ueber das native Objekt, sonst -1*/
    protected int queryProperty( Identifier rId )
    {

        String rStrName = rId.getString();

        // Ergibt ein Object erzeug ein entsprechendes RTL-Wrapper
        Object o = GetObject( getRootMgr(), rStrName );
        if( o != null )
        {
            return newRTLObjectProperty( rId, new AtomUnion( o ), 40, AtomUnion.OBJECT );
        }
        return -1;
    }

    // Wert zum Index vom nativen Objekt holen
    protected void getCppIndexValue( int nIndex, UnionAccess rVar )
    {
        Object o = GetObject_Index( getRootMgr(), nIndex );
        // A null value leaves rVar unchanged.
        if( o != null )
            rVar.setObject( o );
    }

    // natives
    public native void onFinalize();
    // Liefert das Object zum Namen
    protected native Object GetObject( RootTaskManager aRootMgr, String aStrName );
    // Liefert das Object zum Index
    protected native Object GetObject_Index( RootTaskManager aRootMgr, int nIndex );

    /** Fuer Array-Eigenschaften des UnoObjekt
    * @param	aRootMgr	RootTaskManager
    * @param	nIndex		Index fuer den Setter
    * @param	aValue		Uebernommener Wert */
    public native void setPropertyValueByIndex(RootTaskManager aRootMgr, int nIndex, Object aValue);

    /** Fuer Array-Eigenschaften des UnoObjekt
    * @param	aRootMgr	RootTaskManager
    * @param	nIndex		Index fuer Property-Element
    */
    public native Object getPropertyValueByIndex(RootTaskManager aRootMgr, int nIndex);

    /** Fuer Methoden des UnoObjekt
    * @param	aRootMgr	RootTaskManager
    * @param	nIndex		Index der Methode
    * @param	aArguments	Uebernommene Werte, 1-n
    */
    public native Object callMethodByIndex(RootTaskManager aRootMgr, int nIndex, Object[] aArguments);
}
