/*
 * Values are written in order with writeByte, writeBool, writeString and writeLong, and save then
 * replaces the whole store. load reads record 1 back, and the read methods must be called in the
 * same order as the writes, since the format has no field names or separators. headerMismatch reads
 * data.length() characters from the start of the buffer and returns true when they differ from
 * data.
 */
import javax.microedition.rms.RecordStore;

// Collects values in a string buffer and keeps it as the first record of a record store.

public final class RecordStorage {

    private String storeName;
    private String buffer;
    private int readPos;
    public String data;

    public RecordStorage(String storeName, String data) {
        this.storeName = storeName;
        this.data = data;
        resetBuffer();
        resetPos();
    }

    private void resetBuffer() {
        buffer = "";
    }

    private void resetPos() {
        readPos = 0;
    }

    public final boolean headerMismatch() {
        resetPos();
        if (!readChars(data.length()).equals(data)) {
            return true;
        }
        return false;

    }

    public final void append(String str) {
        buffer = buffer + str;
    }

    public final void writeBool(boolean flag) {
        writeByte(flag ? (byte) 1 : (byte) 0);
    }

    public final void writeString(String str) {
        // The length goes in as a one-byte prefix; e.g. "12345" is stored as the byte 5 followed
        // by five characters, which readString reads back with readByte and then readChars.
        writeByte((byte) str.length());
        append(str);
    }

    public final void writeLong(long l) {
        // Longs are stored as decimal text; e.g. 1234 becomes the length byte 4 followed by the
        // text 1234, and readLong parses it back.
        writeString("" + l);
    }

    public final void writeByte(byte i) {
        byte[] b = {i};
        // One raw byte becomes a string in the platform default encoding, and readByte reverses
        // this with getBytes.
        append(new String(b));
    }

    public final void load() {
        resetBuffer();
        resetPos();
        RecordStore rs = null;
        try {
            (rs = RecordStore.openRecordStore(storeName, false)).getRecordSize(1);
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            buffer = new String(record);
            resetPos();
            return;
        } catch (Exception exception) {
            close(rs);
            return;
        }
    }

    public final byte readByte() {
        return readChars(1).getBytes()[0];
    }

    public final String readString() {
        return readChars(readByte());
    }

    public final long readLong() {
        return Long.parseLong(readString());
    }

    public final boolean readBool() {
        if (readByte() == 1) {
            return true;
        } else {
            return false;
        }
    }

    private String readChars(int length) {
        String s = "";
        try {
            // If fewer than length characters remain, substring throws, the empty string is
            // returned and readPos stays where it was.
            s = buffer.substring(readPos, readPos + length);
            readPos += length;
        } catch (Exception exception) {
        }
        return s;
    }

    public final void save() {
        try {
            // Deleting the store first means the new data is written as record 1 of a fresh store,
            // which is where load looks for it.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception exception) {
        }
        RecordStore rs = null;
        try {
            (rs = RecordStore.openRecordStore(storeName, true)).addRecord(buffer.getBytes(), 0, buffer.length());
            rs.closeRecordStore();
            return;
        } catch (Exception exception1) {
            close(rs);
            return;
        }
    }

    // Closes the store, if one was opened, when a step after the open failed.
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }
}
