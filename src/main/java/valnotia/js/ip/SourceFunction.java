package valnotia.js.ip;

import valnotia.js.base.JSException;

/**
 * A function of a module, or its main code (end -1), with its statements in a CodeBlock.
 */
public class SourceFunction
{
    private final String aName;
    private final int nStart;
    private final int nEnd;
    private final boolean bDeclaration;	// function declaration at the module's top level
    final CodeBlock aCodeBlock;

    public SourceFunction( String rName, int nStart, int nEnd, boolean bDeclaration, CodeBlock aCodeBlock )
    {
        aName = rName;
        this.nStart = nStart;
        this.nEnd = nEnd;
        this.bDeclaration = bDeclaration;
        this.aCodeBlock = aCodeBlock;
    }

    public String getName()
    {
        return aName;
    }

    public int getStartInModuleSource()
    {
        return nStart;
    }

    public int getEndInModuleSource()
    {
        return nEnd;
    }

    public boolean isDeclaration()
    {
        return bDeclaration;
    }

    public CodeBlock getCodeBlock() throws JSException
    {
        return aCodeBlock;
    }
}
