/*
 * Reads entries out of a packed resource file made of a header, a table of named entries with
 * sizes and offsets, and then the data. open parses the header and table into fields and returns
 * the stream at the start of the data. readEntry then skips forward to a named entry and reads it,
 * and close clears the table and closes the stream. loadEntry does all three in one call using
 * local copies, and readUnicodeText reads a separate UTF-16LE text resource. Bytes in a configured
 * range of each entry can be shifted by a one-byte key.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {
    private int entryCount;
    private byte cipherMode;
    private byte cipherKey;
    private int rangeStart, rangeEnd;
    private char[][] names;
    private int[] sizes;
    private long[] offsets;
    /**
     * Stream position counted from the file start; readEntry skips by the gap from here to an
     * entry's offset because the stream only moves forward.
     */
    private long dataPos;

    public final DataInputStream open(String fileName) {
        DataInputStream dis =
                new DataInputStream(
                        GameCanvas.openResource(getClass(), fileName)
                );
        try {
            // The first header byte is read and ignored.
            dis.readByte();
            entryCount = dis.readInt();
            cipherMode = dis.readByte();
            cipherKey = dis.readByte();
            rangeStart = dis.readInt();
            rangeEnd = dis.readInt();

            // Names are fixed 32-character fields, compared after trim.
            names = new char[entryCount][32];
            sizes = new int[entryCount];
            offsets = new long[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                for (int j = 0; j < names[i].length; ++j) {
                    names[i][j] = dis.readChar();
                }
                sizes[i] = dis.readInt();
                offsets[i] = dis.readLong();
            }
            // The header is 1 + 4 + 1 + 1 + 4 + 4 = 15 bytes and each table entry is 32 × 2 + 4 +
            // 8 = 76 bytes, so with 3 entries the data starts at byte 243.
            dataPos = 15 + entryCount * 76;
        } catch (Exception e) {
            // On a read error the trace is printed and the stream is still returned, with the
            // table only partly filled.
            e.printStackTrace();
        }
        return dis;
    }

    public final void close(DataInputStream dis) {
        // With entryCount 0, readEntry finds no name until open runs again.
        entryCount = 0;
        cipherMode = 0;
        cipherKey = 0;
        names = null;
        sizes = null;
        offsets = null;
        dataPos = 0L;
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final byte[] readEntry(DataInputStream dis, String name) {
        byte[] data = null;
        try {
            int index = -1;
            for (int i = 0; i < entryCount; ++i) {
                // The first entry whose trimmed name matches wins; no match leaves index −1, and
                // null is returned.
                String entryName = new String(names[i]).trim();
                if (entryName.equals(name)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                long skip = offsets[index] - dataPos;
                dis.skip(skip);
                data = new byte[sizes[index]];
                dis.readFully(data);
                // Moving dataPos past the entry keeps the next skip on this same stream correct.
                dataPos = offsets[index] + data.length;

                if (cipherMode != 0) {
                    // The range is clamped to the data: rangeStart −3 and rangeEnd 100 on a
                    // 40-byte entry cover bytes 0 to 39. Mode 1 subtracts the key and mode 2 adds
                    // it, both wrapping in byte arithmetic; other modes leave the bytes as read.
                    int from = rangeStart, to = rangeEnd;
                    if (from < 0) {
                        from = 0;
                    }
                    if (to > data.length) {
                        to = data.length;
                    }
                    for (int i = from; i < to; ++i) {
                        switch (cipherMode) {
                            case 1:
                                data[i] -= cipherKey;
                                break;
                            case 2:
                                data[i] += cipherKey;
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null when the name is missing or reading failed.
        return data;
    }

    // Carica ed estrae un singolo elemento da un archivio pack
    public final byte[] loadEntry(String fileName, String name) {
        // Parses the header and table into locals, leaving the fields set by open untouched, and
        // closes the stream itself.
        DataInputStream dis =
                new DataInputStream(
                        GameCanvas.openResource(getClass(), fileName)
                );
        byte[] data = null;
        try {

            dis.readByte();

            int count = dis.readInt();

            byte cipherMode = dis.readByte();

            byte cipherKey = dis.readByte();

            int rangeStart = dis.readInt(), rangeEnd = dis.readInt();

            char[][] names = new char[count][32];

            int[] sizes = new int[count];

            long[] offsets = new long[count];

            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < names[i].length; ++j) {
                    names[i][j] = dis.readChar();
                }
                sizes[i] = dis.readInt();
                offsets[i] = dis.readLong();
            }

            long dataPos = 15 + count * 76;

            int index = -1;

            for (int i = 0; i < count; ++i) {
                String entryName = new String(names[i]).trim();

                if (entryName.equals(name)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                long skip = offsets[index] - dataPos;
                dis.skip(skip);
                data = new byte[sizes[index]];
                dis.readFully(data);

                if (cipherMode != 0) {
                    int from = rangeStart, to = rangeEnd;

                    if (from < 0) {
                        from = 0;
                    }
                    if (to > data.length) {
                        to = data.length;
                    }

                    for (int i = from; i < to; ++i) {
                        switch (cipherMode) {
                            case 1:
                                data[i] -= cipherKey;
                                break;
                            case 2:
                                data[i] += cipherKey;
                                break;
                        }
                    }
                }
            }

            dis.close();

        } catch (Exception e) {
            // Any failure, including a short read, gives null.
            return null;
        }

        return data;
    }

    // Reads a UTF-16LE text resource that starts with a byte order mark
    public static String readUnicodeText(String path) throws IOException {
        InputStream stream;
        // Returns null when the resource is absent or does not begin with the bytes FF FE.
        if ((stream = path.getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            if (stream.read() != 255 || stream.read() != 254) {
                return null;
            }

            while (true) {
                int low = stream.read();
                int high = stream.read();
                // Each character is a low byte followed by a high byte, so 41 00 gives 'A'. read
                // returns −1 at the end, which makes the OR negative and stops the loop; an odd
                // trailing byte is dropped.
                if ((low | high) < 0) {
                    break;
                }
                sb.append((char) (low | high << 8));
            }
        } finally {
            stream.close();
        }
        return sb.toString();
    }
}
