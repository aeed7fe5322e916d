package kd.bos.id;

/** Stand-in of the platform's id coder: a long written in base 39 (digits, capital letters, "/", "+", "="). */
public class Base39Coder {
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/+=".toCharArray();

    public static String toString(long value) {
        StringBuilder sb = new StringBuilder();
        long v = Math.abs(value);
        do {
            sb.append(DIGITS[(int) (v % DIGITS.length)]);
            v /= DIGITS.length;
        } while (v > 0);
        return sb.reverse().toString();
    }
}
