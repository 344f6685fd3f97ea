package br.com.obnelia.email.account;

/**
 * Helper for step checks on a sequence.
 */
public final class Sequence {

    /**
     * Checks whether the sequence value equals the start value or lies a
     * whole number of factor steps after it.
     *
     * @param i      the sequence value.
     * @param j      the start value.
     * @param factor the step size.
     * @return true, if the step is reached.
     */
    public static boolean isStepReached(int i, int j, int factor) {
        // True for i == j even when factor is 0; any i above j with a factor of 0 throws
        // ArithmeticException. Example: j=3, factor=4 gives true for 3, 7, 11 and false for 5 or
        // any i below 3.
        return i == j || (i > j && (i - j) % factor == 0);
    }


}
