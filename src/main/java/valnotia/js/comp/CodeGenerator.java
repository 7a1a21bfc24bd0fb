/*
 * Turns module source into a Module. Rhino's parser builds a syntax tree, from which genFunction
 * records for each function the source range and line of every statement, and then a context of
 * the engine compiles the same source. The line start array is built first because both the
 * statement lines and the offset of a syntax error are derived from it. The context comes from
 * Ip.openContext and is always left with Context.exit.
 */
package valnotia.js.comp;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.ast.SwitchStatement;
import org.mozilla.javascript.ast.ThrowStatement;
import org.mozilla.javascript.ast.TryStatement;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.WithStatement;

import valnotia.js.base.ParserException;
import valnotia.js.ip.BaseNodeAccess;
import valnotia.js.ip.CodeBlock;
import valnotia.js.ip.DbgInfo;
import valnotia.js.ip.Ip;
import valnotia.js.ip.Module;
import valnotia.js.ip.SourceFunction;
import valnotia.memory.Vector;

/**
 * Parses a module source and compiles it with Rhino.
 */
public class CodeGenerator
{
    /**
     * When set, the compiled script carries Rhino's debug information; the statement table is
     * built either way.
     */
    private boolean bDbgFlag;

    public void setDbgFlag( boolean bFlag )
    {
        bDbgFlag = bFlag;
    }

    /** The compiled module; a syntax error is thrown with its absolute offset */
    public Module genModule( String rSrc ) throws ParserException
    {
        int[] aLineStarts = Module.createLineStartArray( rSrc );
        Context cx = Ip.openContext();
        try
        {
            CompilerEnvirons aEnv = new CompilerEnvirons();
            aEnv.initFromContext( cx );
            // The tree only feeds the statement table; the script that runs comes from
            // compileString below, so the source is parsed twice.
            AstRoot aRoot = new Parser( aEnv ).parse( rSrc, "", 1 );
            Vector aFunctions = new Vector();
            genFunction( aRoot, aLineStarts, aFunctions );
            // Set just before compiling, so the compiled script follows this flag instead of the
            // setting Ip gives each new context.
            cx.setGeneratingDebug( bDbgFlag );
            return new Module( rSrc, aLineStarts, cx.compileString( rSrc, "", 1, null ), aFunctions );
        }
        catch( EvaluatorException e )
        {
            int nLine = Math.max( 1, Math.min( e.lineNumber(), aLineStarts.length ) );
            int nPos = aLineStarts[ nLine - 1 ] + e.columnNumber();
            throw new ParserException( 1, nPos, nPos, e.details() );
        }
        finally
        {
            // Balances the enter done by openContext on both the success and the error path.
            Context.exit();
        }
    }

    /** Adds the function's inner functions, then the function (main code: end -1) */
    private void genFunction( final ScriptNode pFunc, final int[] aLineStarts, final Vector aFunctions )
    {
        // Each function gets its own CodeBlock; the visitor below fills it with the statements of
        // this body only.
        final CodeBlock cb = new CodeBlock();
        // A function contributes its body; the script root is walked as a whole.
        AstNode pBody = ( pFunc instanceof FunctionNode ) ? ((FunctionNode)pFunc).getBody() : pFunc;
        pBody.visit( new NodeVisitor()
        {
            public boolean visit( AstNode n )
            {
                if( n instanceof FunctionNode )
                {
                    genFunction( (FunctionNode)n, aLineStarts, aFunctions );
                    // Returning false keeps the inner function's statements out of this block. The
                    // recursive call has already added the inner function, so inner functions
                    // always come before their outer one in the vector, and the main code comes
                    // last.
                    return false;
                }
                if( isStatement( n ) )
                {
                    // The range is absolute in the module source and ends one past the statement's
                    // last character; the line comes from the start offset.
                    int nStart = n.getAbsolutePosition();
                    cb.getStmtStartArray().addElement( new DbgInfo(
                        new BaseNodeAccess( nStart, nStart + n.getLength() ), Module.getLine( aLineStarts, nStart ) ) );
                }
                // Children are visited as well, so statements nested in if, loop or try bodies are
                // recorded too, each after its enclosing statement.
                return true;
            }
        } );
        // The main code is marked by end -1, which Module.getCodeBlock uses to find it when asked
        // with a null name.
        if( pFunc instanceof FunctionNode )
        {
            FunctionNode f = (FunctionNode)pFunc;
            int nStart = f.getAbsolutePosition();
            // The flag is true only for a function declaration that sits directly at the top level
            // of the module.
            aFunctions.addElement( new SourceFunction( f.getName(), nStart, nStart + f.getLength(),
                f.getParent() instanceof AstRoot && f.getFunctionType() == FunctionNode.FUNCTION_STATEMENT, cb ) );
        }
        else
            aFunctions.addElement( new SourceFunction( "", 0, -1, false, cb ) );
    }

    private static boolean isStatement( AstNode n )
    {
        // A var declaration counts only when it is a statement on its own, not as a for-loop head;
        // plain blocks are not recorded, though their contents are.
        return n instanceof ExpressionStatement || n instanceof IfStatement || n instanceof Loop
            || n instanceof VariableDeclaration && ((VariableDeclaration)n).isStatement()
            || n instanceof ReturnStatement || n instanceof ThrowStatement || n instanceof TryStatement
            || n instanceof SwitchStatement || n instanceof BreakStatement
            || n instanceof ContinueStatement || n instanceof WithStatement;
    }
}
