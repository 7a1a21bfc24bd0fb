/*
 * Each item stands for one node of a dotted path and resolves names below it lazily. When a name
 * is first looked up, queryProperty asks the root item's native checks about the extended path. If
 * the path is a function, it compiles and runs the node's module source through the Engine. The
 * module object is then hung into the parent item under this node's name, and the requested member
 * is read from that object. If the path is only valid, a child item is returned instead.
 */
package valnotia.js.uno;

import valnotia.js.base.Identifier;
import valnotia.js.base.IdentifierPool;
import valnotia.js.base.JSException;
import valnotia.js.ip.BaseObj;
import valnotia.js.ip.IpRef;
import valnotia.js.ip.RootTaskManager;
import valnotia.memory.AtomUnion;

/** Repraesentant fuer UOM-Knoten im JS-Objektbaum.
*
* Funktionen unterhalb eines Knotens werden bei Bedarf aus dem Modul-Quelltext
* compiliert und eingehaengt. */
public class UnoLibItem extends BaseObj
{
    /**
     * Nonzero only for items built with a native handle; child items made in queryProperty pass 0,
     * so their finalize never calls onFinalize.
     */
    private long 	pCppJavaOwner;
    private UnoLibItem mpParentItem;
    /**
     * Null means this item is the root; the native path queries always go to the root item.
     */
    private UnoLibItem mpRootItem;
    private Engine	mpEngine;
    protected String	maPath;		// voller Pfad bis aktuellen Knoten

    public UnoLibItem( long pOwner, RootTaskManager pRTM, String rPath, Engine pEngine,
                       UnoLibItem pParentItem, UnoLibItem pRootItem )
    {
        super( pRTM );
        pCppJavaOwner = pOwner;
        maPath = rPath;
        mpEngine = pEngine;
        mpParentItem = pParentItem;
        mpRootItem = pRootItem;
        bQueryProperty = true;
    }

    protected void finalize()
    {
        if( pCppJavaOwner != 0 )
        {
            onFinalize();
        }
        pCppJavaOwner = 0;
    }

    protected int queryProperty( Identifier rId )
    {
        AtomUnion 	rVar = new AtomUnion();
        String 		rName = rId.getString();
        // For example, maPath "lib.mod" and name "f" give "lib.mod.f".
        String		rPathName = maPath + "." + rName;
        UnoLibItem	pRootItem = ( mpRootItem != null ) ? mpRootItem : this;

        if( pRootItem.isFunction( rPathName ) )
        {
            String rSource = pRootItem.getModuleSource( maPath );

            // Item in Parent anlegen oder ueberschreiben
            IpRef	rIpRef = new IpRef();
            // For example, "lib.mod" gives "mod"; a path without a dot is used whole.
            String  rNodeName = maPath;	// Element nach dem letzten Punkt ist der Knotenname
            int nPos = maPath.lastIndexOf( '.' );
            if( nPos != -1 )
                rNodeName = maPath.substring( nPos + 1 );

            // Yields null if compiling fails or the Engine has no RootTaskManager yet.
            BaseObj pObj = mpEngine.compileForLibAccess( maPath, rSource );
            Identifier rParentId = IdentifierPool.aGlobalPool.addIdentifier( rNodeName );
            // The module object replaces this item in the parent, so later lookups of the node
            // name reach the module directly.
            if( pObj != null && mpParentItem != null )
            {
                rVar.setObject( pObj );
                if( mpParentItem.getRef( rIpRef, rParentId ) )
                {
                    try {
                        mpParentItem.setValue( rIpRef, rVar );
                    } catch ( JSException e ) { }
                }
                else
                {
                    mpParentItem.newProperty( rParentId, rVar );
                }
            }

            // Codeblock intern suchen und uebergeben
            rVar.setVoid();
            if( pObj != null && pObj.getRef( rIpRef, rId ) )
            {
                try {
                    pObj.getValue( rIpRef, rVar );
                } catch ( JSException e ) { }
            }
        }
        else if( pRootItem.isValidPath( rPathName ) )
        {
            rVar.setObject( new UnoLibItem( 0, aRootMgr, rPathName, mpEngine, this, pRootItem ) );
        }

        // The property is created in every case; if neither test matched, or the member was
        // missing, it holds the void value.
        return newProperty( rId, rVar );
    }

    // Interner Hilfsmethode
    void insertModuleBaseObj( BaseObj	pObj, String rName )
    {
        // Item an Parent "haengen"
        Identifier 	rThisId = IdentifierPool.aGlobalPool.addIdentifier( rName );
        AtomUnion 	rVar = new AtomUnion( pObj );
        IpRef	rIpRef = new IpRef();

        // Called by Engine.compile; an existing property is overwritten and setValue errors are
        // ignored, otherwise a new one is added.
        if( getRef( rIpRef, rThisId ) )
        {
            try {
                setValue( rIpRef, rVar );
            } catch ( JSException e ) { }
        }
        else
        {
            newProperty( rThisId, rVar );
        }
    }

    // natives
    public native void onFinalize();
    /** Liegt die Node unterhalb eines Modules?*/
    protected native boolean isFunction( String rPath );
    /**Liegt die Node unterhalb eines anderen UOM-Knotens?*/
    protected native boolean isValidPath( String rPath );
    /**Liefert den Quelltext des Moduls zum Pfad*/
    protected native String getModuleSource( String rPath );
}
