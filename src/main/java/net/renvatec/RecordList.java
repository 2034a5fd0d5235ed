/*
 * Decodes a payload that is either a single byte, which gives an empty list, or a sequence of
 * 12-byte records of three ints each. parse chooses the form from the remaining byte count, and
 * Record.read consumes exactly one record's 12 bytes.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecordList {
    public static PayloadDecoder<RecordList> PARSER = new PayloadDecoder<RecordList>() {
        @Override
        public RecordList decode(ByteBuffer b, Object context) {
            return RecordList.parse(b);
        }
    };
    public final List<Record> records;

    public static class Record {
        public final int address;
        public final int size;
        public final int flags;

        public Record(int address, int size, int flags) {
            this.address = address;
            this.size = size;
            this.flags = flags;
        }

        public static Record read(ByteBuffer b) {
            return new Record(b.getInt(), b.getInt(), b.getInt());
        }
    }

    public RecordList(byte kind) {
        this.records = new LinkedList<>();
    }

    public RecordList(List<Record> records) {
        this.records = records;
    }

    public static RecordList parse(ByteBuffer b) {
        if (b.remaining() < 1) {
            return null;
        }
        if (b.remaining() == 1) {
            return new RecordList(b.get());
        }
        // Lengths that are not a multiple of 12 return null: 25 bytes fail, while 24 bytes give
        // two records. The single-byte case is handled first because a length of 1 would fail this
        // test.
        if (b.remaining() % 12 != 0) {
            return null;
        }
        int n = b.remaining() / 12;
        final List<Record> records = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            records.add(Record.read(b));
        }
        return new RecordList(records);
    }

    public List<Record> getRecords() {
        return this.records;
    }
}
