/*
 * Tests whether a byte set holds exactly the given ids, using a copy so the input set is left as
 * it was; a repeated id makes it fail.
 */
package app.control;

import java.util.HashSet;
import java.util.Set;

public class ByteSets {
    public static boolean containsExactly(Set<Byte> set, byte[] ids) {
        Set<Byte> copy = new HashSet<>(set);
        for  (byte i : ids) {
            if (!copy.contains(i))
                return false;
            copy.remove(i);
        }
        return copy.isEmpty();
    }
}
