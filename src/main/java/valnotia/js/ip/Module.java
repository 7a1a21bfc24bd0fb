/*
 * Holds a compiled module and answers position questions for the debugger. Line numbers are
 * derived from the line start array by binary search, and line text is cut from the source. A line
 * is mapped to the CodeBlock of the function that holds it. The source function vector is searched
 * in stored order, so its order (inner before outer, main last) decides which block is found
 * first.
 */
package valnotia.js.ip;

import java.util.Arrays;
import java.util.Enumeration;

import org.mozilla.javascript.Script;

import valnotia.memory.Vector;

/**
 * A compiled module: name, source, line starts, the compiled code and its source functions
 * (inner ones before outer ones, the main code last).
 */
public class Module
{
    /**
     * Stays empty until setName is called; debugger output then shows an empty module name.
     */
    private String aName = "";
    private final String aSource;
    private final int[] aLineStarts;
    private final Script aScript;
    private final Vector aSourceFunctions;

    public Module( String rSource, int[] aLineStarts, Script aScript, Vector aSourceFunctions )
    {
        aSource = rSource;
        this.aLineStarts = aLineStarts;
        this.aScript = aScript;
        this.aSourceFunctions = aSourceFunctions;
    }

    public String getName()
    {
        return aName;
    }

    public void setName( String rName )
    {
        aName = rName;
    }

    public String getSource()
    {
        return aSource;
    }

    public Script getScript()
    {
        return aScript;
    }

    public Vector getSourceFunctionVector()
    {
        return aSourceFunctions;
    }

    public int[] getLineStartArray()
    {
        return aLineStarts;
    }

    /** 0 and every position after a '\n' */
    public static int[] createLineStartArray( String rSrc )
    {
        int nCount = 1;
        for( int i = 0; i < rSrc.length(); i++ )
            if( rSrc.charAt( i ) == '\n' )
                nCount++;
        // Example: "ab\ncd" counts 2 lines and gives [0, 3]; a trailing '\n' adds a last line that
        // starts at the source length.
        int[] aStarts = new int[ nCount ];
        for( int i = 0, n = 1; i < rSrc.length(); i++ )
            if( rSrc.charAt( i ) == '\n' )
                aStarts[ n++ ] = i + 1;
        return aStarts;
    }

    /** 1-based line of an absolute position */
    public static int getLine( int[] aStarts, int nPos )
    {
        int nIndex = Arrays.binarySearch( aStarts, nPos );
        return ( nIndex >= 0 ) ? nIndex + 1 : -nIndex - 1;
    }

    String getLineText( int nLine )
    {
        // The end stops before the '\n' that begins the next line, and the last line runs to the
        // end of the source; nLine must be from 1 to the number of lines.
        int nEnd = ( nLine < aLineStarts.length ) ? aLineStarts[ nLine ] - 1 : aSource.length();
        return aSource.substring( aLineStarts[ nLine - 1 ], nEnd );
    }

    /** The CodeBlock of the innermost function of that name (null: the main code) holding the line */
    CodeBlock getCodeBlock( String rName, int nLine )
    {
        for( Enumeration e = aSourceFunctions.elements(); e.hasMoreElements(); )
        {
            SourceFunction f = (SourceFunction)e.nextElement();
            int nEnd = f.getEndInModuleSource();
            // A null name matches only the main code (end -1); a name matches a function whose
            // start and end lines enclose the line.
            if( rName == null ? nEnd < 0 : rName.equals( f.getName() ) && nEnd >= 0
                && getLine( aLineStarts, f.getStartInModuleSource() ) <= nLine
                && nLine <= getLine( aLineStarts, nEnd ) )
                return f.aCodeBlock;
        }
        return null;
    }

    boolean hasBreakPoint( int nLine )
    {
        // Break points are held per code block but keyed by line, so a break point set in any
        // function's block counts for that line in the whole module.
        for( Enumeration e = aSourceFunctions.elements(); e.hasMoreElements(); )
            if( ((SourceFunction)e.nextElement()).aCodeBlock.hasBreakPoint( nLine ) )
                return true;
        return false;
    }
}
