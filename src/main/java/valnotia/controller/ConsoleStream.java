/*
 * Output stream behind the redirected System.out and System.err. Each write is copied to the
 * matching saved real stream, decoded into text, added to Console.aOutput and shown in the dialog
 * if one exists.
 */
package valnotia.controller;

import java.io.OutputStream;

class ConsoleStream extends OutputStream
{
    /**
     * A single byte goes through the array write, so it is decoded on its own.
     */
    public synchronized void write( int b )
    {
        byte [] data = new byte[ 1 ];
        data[ 0 ] =(byte)b;
        write( data, 0, 1 );
    }

    public void write( byte [] b, int off, int l )
    {
        boolean onlyAppend = true;

        // This is the same lock that Console's synchronized methods use, so forwarding and buffer
        // updates from both streams do not interleave.
        synchronized( Console.class )
        {
            if( Console.pErrStm == this )
                Console.pSystemErr.write( b, off, l );
            else if( Console.pOutStm == this )
                Console.pSystemOut.write( b, off, l );
            // else nothing to do

            String str = new String( b, off, l );

            int len = Console.aOutput.length();
            // When the buffer would pass 5000 characters, old text is cut so that about 4000
            // characters remain after the append, starting at the first line break at or after the
            // cut point. Example: len 4900 and l 200 give pos 1100, and with the next newline at
            // 1150 the kept text is 3750 characters, or 3950 after the append. If l is 4000 or
            // more, pos is at or past len and all old text is dropped.
            if( len + l > 5000 )
            {
                onlyAppend = false;

                int pos = len - (4000 - l);
                int posNL = Console.aOutput.indexOf( '\n', pos );
                int posCR = Console.aOutput.indexOf( '\r', pos );

                if( posCR > -1 && posNL == -1 )
                    pos = posCR;
                else if( posCR == -1 && posNL > -1 )
                    pos = posNL;
                else if( posCR > -1 && posNL > -1 )
                    pos = posCR < posNL ? posCR : posNL;

                // If pos is not inside the old text, the old text is discarded and only the new text
                // is kept.
                if( pos > 0 && pos < len )
                    Console.aOutput = Console.aOutput.substring( pos );
                else
                    Console.aOutput = new String();
            }
            Console.aOutput = Console.aOutput.concat( str );
        }

        if( Console.pDialog != null )
        {
            // Unless the buffer was trimmed, only the new chunk is appended to the dialog; after a
            // trim the whole text is replaced. This step runs outside the lock.
            if( onlyAppend )
            {
                String str = new String( b, off, l );
                Console.pDialog.append( str );
            }
            else
            {
                Console.pDialog.setText( Console.aOutput );
            }
        }
    }
}
