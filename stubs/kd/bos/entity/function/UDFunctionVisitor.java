package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;

/** Stand-in of the platform's visitor collecting the names of the functions a formula calls. */
public class UDFunctionVisitor implements ExprVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visit(Expr expr) {
        if (expr instanceof Expr.Call) {
            funcNames.add(((Expr.Call) expr).getName());
        }
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
