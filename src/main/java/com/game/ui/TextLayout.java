/*
 * Reads a text, splits it into lines at '&' separators recorded as start and length pairs in
 * lineRanges, then reads a colour int and a label in that stream order.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class TextLayout {
    public char[] chars;
    public int color;
    public String label;
    int[] lineRanges;

    public void readFrom(DataInputStream in) throws IOException {
        chars = in.readUTF().toCharArray();

        // Lines are separated by '&'; each line is stored as a (start, length) pair.
        int[] ranges = new int[chars.length * 2 + 2];
        int nRanges = 0;
        int lineStart = 0;
        int lineLen = 0;
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            if (chars[i] == '&') {
                ranges[nRanges++] = lineStart;
                ranges[nRanges++] = lineLen;
                lineStart = i + 1;
                lineLen = 0;
            } else {
                lineLen++;
            }
        }

        // A trailing empty line is dropped, but empty lines between separators stay: "a&&b" gives
        // (0,1), (2,0), (3,1), and an empty text gives no lines.
        if (lineLen > 0) {
            ranges[nRanges++] = lineStart;
            ranges[nRanges++] = lineLen;
        }

        lineRanges = new int[nRanges];
        System.arraycopy(ranges, 0, lineRanges, 0, nRanges);

        color = in.readInt();
        label = in.readUTF();
    }
}
