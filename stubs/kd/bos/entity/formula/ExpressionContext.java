package kd.bos.entity.formula;

/** Stand-in of the platform's expression context: user functions read variable values through it. */
public interface ExpressionContext {
    Boolean tryGetValue(String key, OutValue<Object> value);
}
