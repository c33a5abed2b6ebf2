/*
 * decode walks the GIF blocks in one pass over a byte array, using readByte and readShort, which
 * advance a shared position. Graphic control extensions set the transparent index and other
 * extensions are skipped. The first image descriptor is LZW-decoded, mapped through its colour
 * table and placed into a screen-sized ARGB array, and then the loop stops. One shared instance is
 * used, so decode is synchronized because the input and position are fields.
 */
package mellerix.browser;

import javax.microedition.lcdui.Image;

/**
 * GIF decoder (GIF87a/89a, first frame, transparency, interlacing) for devices whose
 * Image.createImage cannot read GIF.
 */
public final class ImageDecoder {

    private static ImageDecoder instance;

    private byte[] data;
    private int pos;

    public static synchronized ImageDecoder getInstance() {
        if (instance == null) {
            instance = new ImageDecoder();
        }
        return instance;
    }

    public synchronized Image decode(byte[] gif) {
        this.data = gif;
        // Skips the 6-byte signature and version; the logical screen size follows as little-endian
        // shorts.
        this.pos = 6;
        int width = readShort();
        int height = readShort();
        int flags = readByte();
        // Skips the background colour index and the pixel aspect byte.
        this.pos += 2;
        int background = 0;
        int[] globalTable = null;
        if ((flags & 0x80) != 0) {
            // The low 3 flag bits n give 2^(n+1) entries, e.g. 7 gives 256 entries of 3 bytes
            // each.
            globalTable = readColorTable(2 << (flags & 7));
        }
        int transparent = -1;
        // Pixels never written stay 0, which is fully transparent once alpha is processed.
        int[] argb = new int[width * height];
        while (this.pos < this.data.length) {
            int block = readByte();
            if (block == 0x21) {
                int label = readByte();
                // Graphic control extension: block size, packed flags, 2-byte delay, transparent
                // index, terminator; flag bit 0 says whether the index applies.
                if (label == 0xf9) {
                    readByte();
                    int gce = readByte();
                    this.pos += 2;
                    int index = readByte();
                    if ((gce & 1) != 0) {
                        transparent = index;
                    }
                    this.pos++;
                } else {
                    skipSubBlocks();
                }
            } else if (block == 0x2c) {
                int left = readShort();
                int top = readShort();
                int w = readShort();
                int h = readShort();
                int imageFlags = readByte();
                int[] table = globalTable;
                if ((imageFlags & 0x80) != 0) {
                    table = readColorTable(2 << (imageFlags & 7));
                }
                byte[] pixels = decodeLzw(w * h);
                boolean interlaced = (imageFlags & 0x40) != 0;
                // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
                // every 4th from 2, every 2nd from 1; e.g. h = 10 places stored rows at 0, 8, 4,
                // 2, 6, 1, 3, 5, 7, 9.
                int pass = 0;
                int step = interlaced ? 8 : 1;
                int row = 0;
                for (int y = 0; y < h; y++) {
                    int ty = top + row;
                    // Rows and columns outside the logical screen are dropped.
                    if (ty < height) {
                        for (int x = 0; x < w && left + x < width; x++) {
                            int index = pixels[y * w + x] & 0xff;
                            // Transparent indexes, indexes past the table and images with no table
                            // leave the pixel untouched.
                            if (index != transparent && table != null && index < table.length) {
                                argb[ty * width + left + x] = table[index];
                            }
                        }
                    }
                    row += step;
                    while (interlaced && row >= h && pass < 3) {
                        pass++;
                        row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                        step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                    }
                }
                // Only the first frame is used; any other block, the trailer included, also ends
                // the loop.
                break;
            } else {
                break;
            }
        }
        this.data = null;
        // Table colours carry alpha 0xff, so with alpha processing they stay opaque and unset
        // pixels stay clear.
        return Image.createRGBImage(argb, width, height, true);
    }

    private int readByte() {
        return this.data[this.pos++] & 0xff;
    }

    private int readShort() {
        int v = (this.data[this.pos] & 0xff) | (this.data[this.pos + 1] & 0xff) << 8;
        this.pos += 2;
        return v;
    }

    private int[] readColorTable(int n) {
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            table[i] = 0xff000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return table;
    }

    private void skipSubBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            this.pos += size;
        }
    }

    /**
     * Codes are packed least significant bit first across data sub-blocks, starting at minSize + 1
     * bits; e.g. minSize 8 gives clear 256, end 257 and first free code 258 at 9 bits.
     */
    private byte[] decodeLzw(int count) {
        int minSize = readByte();
        int clear = 1 << minSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        byte[] pixels = new byte[count];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minSize + 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int blockLeft = 0;
        int out = 0;
        while (out < count) {
            // Refills from the next sub-block when the current one is used up; a zero-length
            // sub-block ends the data early and returns what was decoded so far.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = readByte();
                    if (blockLeft == 0) {
                        return pixels;
                    }
                }
                datum |= readByte() << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            // Clear resets code size and dictionary; the next code is emitted directly as a root.
            if (code == clear) {
                codeSize = minSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                pixels[out++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // A code not yet in the dictionary stands for the previous string plus its own first
            // byte, so that byte is pushed first and the previous code is decoded beneath it.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain pushing suffixes, so the stack holds the string reversed; the
            // root left at the end is its first byte.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // New entries stop at 4096; the code size grows when the next free code reaches a
            // power of two, e.g. available 512 moves from 9 to 10 bits, up to 12.
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if ((available & ((1 << codeSize) - 1)) == 0 && available < 4096) {
                    codeSize++;
                }
            }
            old = in;
            // Output stops at count even if a string runs longer.
            while (top > 0 && out < count) {
                pixels[out++] = stack[--top];
            }
        }
        // Skips the remaining sub-blocks up to the zero terminator, so pos ends after the image
        // data.
        while (blockLeft > 0 || (blockLeft = readByte()) > 0) {
            this.pos += blockLeft;
            blockLeft = 0;
        }
        return pixels;
    }
}
