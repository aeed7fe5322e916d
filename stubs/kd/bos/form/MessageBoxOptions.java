package kd.bos.form;

/** Stand-in of the platform's message box button options. */
public enum MessageBoxOptions {
    None(0), OK(1), OKCancel(2), YesNo(3), YesNoCancel(4);

    private final int value;

    MessageBoxOptions(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
