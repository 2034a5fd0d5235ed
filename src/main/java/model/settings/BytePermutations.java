/*
 * Enumerates every ordered arrangement of length distinct bytes drawn from the set, which gives
 * n!/(n-length)! arrays. For example, {1,2,3} with length 2 gives six arrays. The order follows
 * the set's iteration order.
 */
package model.settings;

import util.Preconditions;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Helper class to generate all unique permutations of set of byte values.
 */
public class BytePermutations {


    public static List<byte[]> permutations(int length, Set<Byte> bytes){
        List<byte[]> permutations  = new LinkedList<>();
        // length must lie between 1 and the set size. Otherwise there is no arrangement without
        // repeats.
        Preconditions.checkArgument(length > 0);
        Preconditions.checkArgument(length <= bytes.size());
        for(Byte b : bytes){
            byte[] dst = new byte[length];
            // Each branch works on its own copy of the set minus the chosen byte, so no byte
            // repeats within an array.
            Set<Byte> set = new HashSet<>(bytes);
            set.remove(b);
            dst[0] = b;
            if(length > 1){
                permutations.addAll(fillPermutations(dst, 1, set));
            }else{
                permutations.add(dst);
            }

        }

        return permutations;
    }

    /**
     * dst is a scratch buffer shared across branches. Positions below count are fixed, and each
     * pass overwrites position count.
     */
    public static List<byte[]> fillPermutations(byte[] dst, int count, Set<Byte> bytes){
        List<byte[]> permutations = new LinkedList<>();
        int length = dst.length;
        for(Byte b : bytes){
            Set<Byte> set = new HashSet<>(bytes);
            set.remove(b);
            dst[count] = b;
            if(count + 1 < length){
                permutations.addAll(fillPermutations(dst, count + 1, set));
            }else{
                byte[] copy = new byte[length];
                // At the leaf, count + 1 equals length. Copying here keeps later branches, which
                // overwrite dst, from altering results already stored.
                System.arraycopy(dst, 0, copy, 0, count + 1);
                permutations.add(copy);
            }
        }
        return permutations;
    }

}
