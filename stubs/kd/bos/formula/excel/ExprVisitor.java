package kd.bos.formula.excel;

/** Stand-in of the formula engine's tree visitor: called for every node of a parsed formula. */
public interface ExprVisitor {
    void visit(Expr expr);
}
