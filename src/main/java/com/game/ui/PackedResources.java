/*
 * Loads an index of named entries into parallel offset, size and name arrays plus a
 * name-to-position table, then serves each entry's bytes by reopening the archive, skipping to
 * that entry's offset and reading exactly its size. The index has to be loaded before readEntry
 * can resolve any name. When cached is true, readEntry returns the preloaded cache slot instead of
 * touching the archive.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class PackedResources {
    int count;
    int[] offsets;
    int[] sizes;
    String[] names;
    Hashtable index;
    String archivePath;
    boolean cached = false;
    byte[][] cache;

    /**
     * If loadIndex fails, the error is only printed; index was already replaced by a new table, so
     * names not read before the failure make readEntry throw.
     */
    public PackedResources(String indexPath, String archivePath) {
        try {
            loadIndex(indexPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.archivePath = archivePath;
    }

    public void loadIndex(String path) throws IOException {
        index = new Hashtable();
        DataInputStream in = DrawUtil.openStream(path);
        // The entry count is a signed short, so the index can describe at most 32767 entries.
        count = in.readShort();
        offsets = new int[count];
        sizes = new int[count];
        names = new String[count];
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            // Sizes are masked to 0..65535, so one entry holds at most 65535 bytes, while offsets
            // use the full int.
            sizes[i] = in.readShort() & 0xffff;
            offsets[i] = in.readInt();
            // A repeated name replaces the earlier mapping, so lookups resolve to its last
            // position while names keeps both.
            index.put(name, new Integer(i));
            names[i] = name;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public byte[] readEntry(String name) {
        Integer idx = (Integer) index.get(name);
        if (idx == null) {
            // An unknown name fails loudly with an unchecked exception, unlike a read failure,
            // which returns null.
            System.out.println("没找到文件:" + name);
            throw new RuntimeException();
        }
        int i = idx.intValue();
        byte[] data;

        if (cached) {
            data = cache[i];
        } else {
            // Stays null if opening or reading fails.
            data = null;
            try {
                InputStream in = DrawUtil.openStream(archivePath);
                in.skip(offsets[i]);
                int size = sizes[i];
                data = new byte[size];
                int offset = 0;
                // read may return fewer bytes than asked, so this loops until size bytes arrive;
                // for size 10, a first read of 6 leads to a second request of 4. End of stream
                // before that means the archive is shorter than the index claims.
                while (offset < size) {
                    int read = in.read(data, offset, size - offset);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    offset += read;
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }

        return data;
    }
}
