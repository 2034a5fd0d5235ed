/*
 * Mutable record of four public fields filled by one constructor; nothing here checks flagsCheck
 * against flags.
 */
package app.util;

/**
 * One record of a RecordListPacket: device id, offset value, flags and their check byte.
 */
public class Entry {
    public int id;
    public int offsetValue;
    public byte flags;
    public byte flagsCheck;

    public Entry(int id, int offsetValue, byte flags, byte flagsCheck) {
        this.id = id;
        this.offsetValue = offsetValue;
        this.flags = flags;
        this.flagsCheck = flagsCheck;
    }
}
