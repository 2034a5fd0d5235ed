/*
 * Mutable pair of two values, with null-safe equality and a hash code computed over both.
 */
package datatypes;

public class Pair2<K, V> {
    public K first;
    public V second;

    public Pair2(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public static boolean equalObjects(Object o1, Object o2) {
        // Returns true when both arguments are the same reference, including both null, or when o1
        // equals o2; a null o1 with a non-null o2 gives false.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Both fields can change, and doing so changes hashCode, so a pair should not be changed while
     * it is a key in a hash-based collection.
     */
    public void set(K first, V second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair2)) {
            return false;
        }
        final Pair2 other = (Pair2) o;
        return equalObjects(other.first, first) && equalObjects(other.second, second);
    }

    @Override
    public int hashCode() {
        // XOR makes the hash symmetric, so (a, b) and (b, a) hash the same; two values with equal
        // hash codes give 0.
        return (first == null ? 0 :  first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
