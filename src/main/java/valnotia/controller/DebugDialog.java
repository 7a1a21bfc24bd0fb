/*
 * Shows console text in a text area inside a 640×400 dialog owned by a frame. setText replaces the
 * text and append extends it. Closing the window only hides the dialog, so it can be shown again
 * with its text kept.
 */
package valnotia.controller;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * dialog showing the console text; closing it hides it
 */
class DebugDialog extends Dialog
{
    private TextArea pText = new TextArea();

    DebugDialog( Frame pFrame, String rTitle )
    {
        super( pFrame, rTitle );
        add( pText );
        setSize( 640, 400 );
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                setVisible( false );
            }
        } );
    }

    void setText( String rText )
    {
        pText.setText( rText );
    }

    void append( String rText )
    {
        pText.append( rText );
    }
}
