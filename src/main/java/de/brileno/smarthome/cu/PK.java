/*
 * Pairs two byte arrays, each checked to be 32 bytes long, and keeps the caller's arrays without
 * copying.
 */
package de.brileno.smarthome.cu;

import util.Preconditions;

public class PK {

    public final byte[] mX;
    public final byte[] mY;

    public PK(byte[] x, byte[] y) {
        Preconditions.checkEqual(32, x.length);
        Preconditions.checkEqual(32, y.length);
        mX = x;
        mY = y;
    }
}
