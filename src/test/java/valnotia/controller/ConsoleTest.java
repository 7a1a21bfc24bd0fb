package valnotia.controller;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConsoleTest
{
    /// output is kept in the buffer, which keeps only the last text above 5000 chars, or a longer write alone
    @Test
    public void testBuffer()
    {
        Console.installConsole();
        System.out.println( "hello console" );
        assertTrue( Console.aOutput.contains( "hello console" ) );
        for( int nI=0; nI<500; nI++ )
            System.out.println( "filler line " + nI );
        assertTrue( Console.aOutput.length() <= 5000 );
        assertFalse( Console.aOutput.contains( "hello console" ) );
        assertTrue( Console.aOutput.contains( "filler line 499" ) );
        String aLong = "y".repeat( 4500 );
        System.out.print( aLong );
        assertTrue( Console.aOutput.endsWith( aLong ) );
    }
}
