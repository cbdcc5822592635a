/*
 * Loads one stage's script data from three resources under ScriptRunner.scriptPath: strings from a
 * .stn file, a binary .sct table read by readData(), and a file ending in ScriptRunner.scriptExt.
 * That last file is parsed either as strings or, through TextBox.loadTable, as a short table.
 * release() drops the loaded references.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StageData {
    String name;
    byte[] data;
    short[][] shortTable;
    private int[] extraIndex;
    String[] strings;
    private String[] altStrings;
    int[] indices;
    int[] offsets;
    byte[] flags;

    /**
     * Drops each loaded reference, clearing string arrays entry by entry first.
     */
    protected final void release() {
        int i;
        if (indices != null) {
            indices = null;
        }

        if (offsets != null) {
            offsets = null;
        }

        if (strings != null) {
            for (i = 0; i < strings.length; ++i) {
                if (strings[i] != null) {
                    strings[i] = null;
                }
            }

            strings = null;
        }

        if (name != null) {
            name = null;
        }

        if (data != null) {
            data = null;
        }

        if (altStrings != null) {
            for (i = 0; i < altStrings.length; ++i) {
                if (altStrings[i] != null) {
                    altStrings[i] = null;
                }
            }

            altStrings = null;
        }

        if (extraIndex != null) {
            extraIndex = null;
        }

        if (flags != null) {
            flags = null;
        }
    }

    /**
     * Reads a byte that sizes indices, which is left unfilled here, then an int count and count
     * offsets. Next come count ints: the first count - 1 become flags[1] onward, the last is read
     * and dropped, and flags[0] stays 0, so count must be at least 1. An int-prefixed extraIndex
     * table and an int-prefixed data block follow; readFully throws EOFException if the block is
     * short.
     */
    private void readData(String path) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        indices = new int[stream.readByte()];
        int count = stream.readInt();
        offsets = new int[count];

        int i;
        for (i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
        }

        flags = new byte[count];
        flags[0] = 0;

        for (i = 0; i < count; ++i) {
            if (i == count - 1) {
                stream.readInt();
            } else {
                flags[i + 1] = (byte)stream.readInt();
            }
        }

        int size = stream.readInt();
        extraIndex = new int[size];

        for (i = 0; i < extraIndex.length; ++i) {
            extraIndex[i] = stream.readInt();
        }

        size = stream.readInt();
        data = new byte[size];
        int offset = 0;
        stream.readFully(data, offset, size);
        in.close();
    }

    /**
     * asStrings picks how the third file is parsed; its path is the same in both branches.
     */
    protected StageData(String stageId, boolean asStrings) throws IOException {
        name = stageId;
        String path = new StringBuffer(String.valueOf(ScriptRunner.scriptPath))
                .append(stageId).append(".stn").toString();
        strings = TextLoader.load(strings, path, true);
        path = new StringBuffer(String.valueOf(ScriptRunner.scriptPath))
                .append(stageId).append(".sct").toString();
        this.readData(path);
        if (asStrings) {
            path = new StringBuffer(String.valueOf(ScriptRunner.scriptPath))
                    .append(stageId).append(ScriptRunner.scriptExt).toString();
            altStrings = TextLoader.load(altStrings, path, true);
        } else {
            path = new StringBuffer(String.valueOf(ScriptRunner.scriptPath))
                    .append(stageId).append(ScriptRunner.scriptExt).toString();
            shortTable = TextBox.loadTable(path);
        }
    }
}
