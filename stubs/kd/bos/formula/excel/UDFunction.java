package kd.bos.formula.excel;

/** Stand-in of the formula engine's user-defined function: called by name with its evaluated arguments. */
public interface UDFunction {
    String getName();

    Object call(Object... params);
}
