import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 存档: one record (record 1) of a record store, read or written field by field in big-endian
 * order. Nothing here throws; a failed read gives 0 and a failed write leaves the old record.
 */
class SaveFile {
    private static String storeName;
    private static DataInputStream input;
    private static ByteArrayOutputStream buffer;
    private static DataOutputStream output;

    /** Opens an existing store for reading; false when it does not exist or holds no record. */
    static boolean open(String name) {
        // Any record still being built is stored first, and any earlier read is dropped.
        close();
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }
                // getRecord hands back a copy of the bytes, so input stays readable after the
                // finally block closes the store.
                input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts a new record of about `size` bytes that close() writes to the store. */
    static void open(String name, int size) {
        // A pending write from an earlier open is stored before this one replaces it.
        close();
        storeName = name;
        buffer = new ByteArrayOutputStream(size);
        output = new DataOutputStream(buffer);
    }

    static byte readByte() {
        try {
            // With no read open, or past the end of the record, the exception is caught and 0
            // comes back, so fields missing from a shorter save read as 0.
            return input.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    static short readShort() {
        try {
            return input.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    static int readInt() {
        try {
            return input.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    static void writeByte(int value) {
        try {
            // With no write open, output is null and the value is only logged.
            output.writeByte(value);
        } catch (Exception e) {
            System.out.println("SaveFile:" + e);
        }
    }

    static void writeShort(int value) {
        try {
            output.writeShort(value);
        } catch (Exception e) {
            System.out.println("SaveFile:" + e);
        }
    }

    static void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (Exception e) {
            System.out.println("SaveFile:" + e);
        }
    }

    /** Ends a read, or stores the record a write has built. */
    static void close() {
        input = null;
        if (output != null) {
            try {
                byte[] data = buffer.toByteArray();
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                // The first save adds the record; every later save overwrites record 1, the one
                // open reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("SaveFile:" + e);
            }
            // Both are cleared even when storing failed, so the next close does not retry and the
            // built record is lost.
            output = null;
            buffer = null;
        }
    }
}
