package kd.bos.form;

/** Stand-in of the platform's confirm dialog types. */
public enum ConfirmTypes {
    Default(0), Save(1), Delete(2);

    private final int value;

    ConfirmTypes(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
