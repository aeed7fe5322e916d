package kd.bos.entity.formula;

/** Stand-in of the platform's out parameter: a value a callee sets for its caller. */
public class OutValue<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
