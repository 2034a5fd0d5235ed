/*
 * Static guard methods that throw with no message on failure; most of them are aliases that end in
 * check or checkEquals.
 */
package util;

/**
 * Checks of arguments and state. A failed argument check throws IllegalArgumentException, every
 * other failed check IllegalStateException.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void check(boolean condition) {
        if (!condition) throw new IllegalStateException();
    }

    public static void checkArgument(boolean condition) {
        if (!condition) throw new IllegalArgumentException();
    }

    public static void checkState(boolean condition) {
        check(condition);
    }

    /** The state that the caller depends on must be present. */
    public static void checkState(Object state) {
        check(state != null);
    }

    public static void checkTrue(boolean condition) {
        check(condition);
    }

    public static void checkFalse(boolean condition) {
        check(!condition);
    }

    /**
     * Unlike the rest, a null here throws NullPointerException. The value is returned so the call
     * can wrap an expression.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }

    public static void checkNull(Object value) {
        check(value == null);
    }

    /**
     * The same null test as checkNotNull, but a null throws IllegalStateException, and the value
     * is returned for inline use.
     */
    public static <T> T checkPresent(T value) {
        check(value != null);
        return value;
    }

    /**
     * Compares by reference identity, not equals, so two equal but distinct objects fail.
     */
    public static void checkSame(Object expected, Object actual) {
        check(expected == actual);
    }

    public static void checkOwner(Object owner, Object caller) {
        checkSame(owner, caller);
    }

    /**
     * int arguments from checkLength, checkCount, checkSize and checkCode land here, because Java
     * picks widening to long before boxing to Object.
     */
    public static void checkEquals(long expected, long actual) {
        check(expected == actual);
    }

    public static void checkEquals(Object expected, Object actual) {
        // Null-safe: two nulls pass, a null expected with a non-null actual fails, and otherwise
        // expected.equals decides.
        check(expected == null ? actual == null : expected.equals(actual));
    }

    public static void checkEqual(long expected, long actual) {
        checkEquals(expected, actual);
    }

    public static void checkConsistency(Object expected, Object actual) {
        checkEquals(expected, actual);
    }

    public static void checkLength(int expected, int actual) {
        checkEquals(expected, actual);
    }

    public static void checkCount(int expected, int actual) {
        checkEquals(expected, actual);
    }

    public static void checkSize(int expected, int actual) {
        checkEquals(expected, actual);
    }

    /**
     * Takes the actual code first and the expected value second, then swaps them for checkEquals.
     */
    public static void checkCode(int code, int expected) {
        checkEquals(expected, code);
    }

    /** The value must be at least the minimum. */
    public static void checkAtLeast(long value, long minimum) {
        check(value >= minimum);
    }

    /** The array that is worked on in place must be there. */
    public static void checkArray(byte[] array) {
        check(array != null);
    }

    public static void fail() {
        throw new IllegalStateException();
    }

    public static void unreachable() {
        // The only check here whose exception carries a message.
        throw new IllegalStateException("unreachable");
    }
}
