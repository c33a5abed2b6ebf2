/*
 * Each public entry checks its container header, then builds a one-call decoder placed at the
 * first deflate byte with a guess for the output size. inflateBlocks reads blocks until the final
 * one, using stored copying or Huffman decoding, and every path appends to the same growing output
 * buffer. result copies out the used part. The caller then reads the checksum trailer starting at
 * pos, which the bit reader leaves just past the last byte it consumed. Per-call state lives in
 * the instance; only the CRC table is shared between calls.
 */
package mellerix.browser;

/**
 * Decoders for compressed bodies, written by hand because CLDC has no java.util.zip.
 * gunzip reads gzip (RFC 1952), inflate reads HTTP "deflate" (zlib, else raw deflate),
 * decompress and decode read zlib streams (RFC 1950). All share one inflater (RFC 1951:
 * stored, fixed and dynamic Huffman blocks). A corrupt stream throws IllegalArgumentException.
 */
public final class ContentDecoder {

    /**
     * Base match length for length symbols 257..285, indexed by symbol minus 257; LENGTH_EXTRA
     * gives the extra bits to add, e.g. symbol 266 gives base 13 plus 1 extra bit, so 13 or 14.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Distance base and extra-bit count per distance symbol 0..29, e.g. symbol 6 gives 9 plus 2
     * extra bits, so 9..12.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Order in which a dynamic block sends its code-length-code lengths; entries not sent stay 0.
     */
    private static final byte[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * CRC-32 lookup table, built on first use inside the synchronized crc32 and reused by every
     * later call.
     */
    private static int[] crcTable;

    private final byte[] in;
    /**
     * Next unread input byte; after inflating it sits just past the last byte the bit reader
     * loaded, which is where a container trailer begins.
     */
    private int pos;
    /**
     * Loaded but unconsumed bits, least significant first; bitCnt counts them and is below 8 after
     * each read.
     */
    private int bitBuf;
    private int bitCnt;
    /**
     * Grown by ensure; only the first outLen bytes are valid.
     */
    private byte[] out;
    private int outLen;

    private ContentDecoder(byte[] in, int pos, int sizeHint) {
        this.in = in;
        this.pos = pos;
        // The caller's size is trusted only when positive and at most about 1032 times the input,
        // else four times the input with a floor of 1024; e.g. 500 input bytes with hint 2000 give
        // 2000, and with hint 10,000,000 also give 2000.
        this.out = new byte[sizeHint > 0 && sizeHint / 1032 <= in.length ? sizeHint : Math.max(1024, in.length * 4)];
    }

    /**
     * gzip (RFC 1952); data without the gzip magic is returned as it is.
     */
    public static byte[] gunzip(byte[] data) {
        // Fewer than 18 bytes cannot hold the 10-byte header and 8-byte trailer, so such data,
        // null, and anything not starting 1f 8b pass through unchanged.
        if (data == null || data.length < 18 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        // Byte 2 is the compression method; only deflate (8) is accepted.
        if (data[2] != 8) {
            throw new IllegalArgumentException("gzip method");
        }
        int flags = data[3] & 0xff;
        int p = 10;
        // Optional header fields are skipped in the order gzip writes them: extra field (flag 4,
        // little-endian length then data), zero-terminated name (8), zero-terminated comment (16),
        // then a 2-byte header CRC (2) that is not checked.
        if ((flags & 4) != 0) {
            p += 2 + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {
            while (data[p++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (data[p++] != 0) {
            }
        }
        if ((flags & 2) != 0) {
            p += 2;
        }
        int n = data.length;
        // The last four bytes hold the uncompressed size, used here only as a buffer size hint.
        int size = readIntLE(data, n - 4);
        ContentDecoder d = new ContentDecoder(data, p, size);
        d.inflateBlocks();
        byte[] result = d.result();
        // Right after the deflate data the trailer must hold the CRC-32 and then the output
        // length, both little-endian.
        if (d.pos + 8 > n || readIntLE(data, d.pos) != crc32(result) || readIntLE(data, d.pos + 4) != result.length) {
            throw new IllegalArgumentException("gzip trailer");
        }
        return result;
    }

    /**
     * HTTP "deflate": a zlib stream, or raw deflate when there is no zlib header.
     */
    public static byte[] inflate(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        // A valid zlib header wins; otherwise the body is decoded as raw deflate from byte 0 with
        // no checksum.
        if (isZlib(data)) {
            return decompress(data);
        }
        ContentDecoder d = new ContentDecoder(data, 0, 0);
        d.inflateBlocks();
        return d.result();
    }

    /**
     * zlib (RFC 1950): 2-byte header, raw deflate, adler32 of the output.
     */
    public static byte[] decompress(byte[] data) {
        if (data == null || !isZlib(data)) {
            throw new IllegalArgumentException("zlib header");
        }
        // The FDICT flag asks for a preset dictionary, which this decoder rejects.
        if ((data[1] & 0x20) != 0) {
            throw new IllegalArgumentException("zlib dictionary");
        }
        // Deflate data starts after the 2-byte header; the big-endian Adler-32 follows the last
        // deflate byte.
        ContentDecoder d = new ContentDecoder(data, 2, 0);
        d.inflateBlocks();
        byte[] result = d.result();
        if (d.pos + 4 > data.length || readIntBE(data, d.pos) != adler32(result)) {
            throw new IllegalArgumentException("zlib adler32");
        }
        return result;
    }

    /**
     * Bundle sections: zlib, as decompress.
     */
    public static byte[] decode(byte[] data) {
        return decompress(data);
    }

    private static boolean isZlib(byte[] data) {
        // Method 8, window field at most 7, and the 16-bit header a multiple of 31; e.g. 78 9c is
        // 30876 = 31 × 996, so it passes. Six bytes is the least that fits header, data and
        // checksum.
        return data.length >= 6 && (data[0] & 0x0f) == 8 && (data[0] & 0xf0) <= 0x70
                && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0;
    }

    private static int readIntLE(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    private static int readIntBE(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
    }

    /**
     * Sums run in 3800-byte chunks so s stays below 2^31 before each modulo: at most 65520 + 3800
     * × 65520 + 255 × 3800 × 3801 / 2, about 2.09 × 10^9.
     */
    private static int adler32(byte[] b) {
        int a = 1;
        int s = 0;
        int i = 0;
        while (i < b.length) {
            int end = Math.min(b.length, i + 3800);
            for (; i < end; i++) {
                a += b[i] & 0xff;
                s += a;
            }
            a %= 65521;
            s %= 65521;
        }
        return s << 16 | a;
    }

    /**
     * Table-driven reflected CRC-32 with inverted start and end values; synchronized so one thread
     * fills the lazily built table.
     */
    private static synchronized int crc32(byte[] b) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xffffffff;
        for (int i = 0; i < b.length; i++) {
            c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    private byte[] result() {
        byte[] r = new byte[this.outLen];
        System.arraycopy(this.out, 0, r, 0, this.outLen);
        return r;
    }

    /**
     * Returns the next n bits, least significant first, loading input bytes only while fewer than
     * n are buffered; running out of input throws.
     */
    private int bits(int n) {
        while (this.bitCnt < n) {
            if (this.pos >= this.in.length) {
                throw new IllegalArgumentException("deflate: unexpected end");
            }
            this.bitBuf |= (this.in[this.pos++] & 0xff) << this.bitCnt;
            this.bitCnt += 8;
        }
        int v = this.bitBuf & ((1 << n) - 1);
        this.bitBuf >>>= n;
        this.bitCnt -= n;
        return v;
    }

    /**
     * Grows the output to at least outLen + more, doubling when that is enough, so byte-by-byte
     * appends stay cheap overall.
     */
    private void ensure(int more) {
        if (this.outLen + more > this.out.length) {
            byte[] bigger = new byte[Math.max(this.out.length * 2, this.outLen + more)];
            System.arraycopy(this.out, 0, bigger, 0, this.outLen);
            this.out = bigger;
        }
    }

    /**
     * Each block starts with a final-block bit and a 2-bit type; all blocks write into the same
     * output, so back-references can reach into earlier blocks.
     */
    private void inflateBlocks() {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                stored();
            } else if (type == 1) {
                // Fixed tables are rebuilt for each fixed block: 288 literal/length codes and 30
                // distance codes.
                short[][] lit = build(fixedLengths(288, true), 288);
                short[][] dist = build(fixedLengths(30, false), 30);
                codes(lit, dist);
            } else if (type == 2) {
                dynamic();
            } else {
                throw new IllegalArgumentException("deflate: block type");
            }
        } while (last == 0);
    }

    private void stored() {
        // Dropping the buffered bits aligns to the next byte boundary, since they are only the
        // unread rest of the last loaded byte.
        this.bitBuf = 0;
        this.bitCnt = 0;
        if (this.pos + 4 > this.in.length) {
            throw new IllegalArgumentException("deflate: stored header");
        }
        int len = (this.in[this.pos] & 0xff) | (this.in[this.pos + 1] & 0xff) << 8;
        int nlen = (this.in[this.pos + 2] & 0xff) | (this.in[this.pos + 3] & 0xff) << 8;
        this.pos += 4;
        // NLEN must be the ones' complement of LEN, e.g. LEN 0x0005 needs NLEN 0xfffa.
        if (len != (~nlen & 0xffff) || this.pos + len > this.in.length) {
            throw new IllegalArgumentException("deflate: stored length");
        }
        ensure(len);
        System.arraycopy(this.in, this.pos, this.out, this.outLen, len);
        this.pos += len;
        this.outLen += len;
    }

    /**
     * Literals 0-143 get 8 bits, 144-255 get 9, 256-279 get 7 and 280-287 get 8; every distance
     * code gets 5.
     */
    private static byte[] fixedLengths(int n, boolean literals) {
        byte[] lengths = new byte[n];
        for (int i = 0; i < n; i++) {
            if (!literals) {
                lengths[i] = 5;
            } else if (i < 144) {
                lengths[i] = 8;
            } else if (i < 256) {
                lengths[i] = 9;
            } else if (i < 280) {
                lengths[i] = 7;
            } else {
                lengths[i] = 8;
            }
        }
        return lengths;
    }

    private void dynamic() {
        // The header gives 257-286 literal/length lengths, 1-30 distance lengths and 4-19
        // code-length-code lengths; larger counts throw.
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            throw new IllegalArgumentException("deflate: code counts");
        }
        byte[] clen = new byte[19];
        for (int i = 0; i < ncode; i++) {
            clen[CLEN_ORDER[i]] = (byte) bits(3);
        }
        short[][] lencode = build(clen, 19);
        byte[] lengths = new byte[nlen + ndist];
        int i = 0;
        // Literal and distance lengths are read as one sequence, so a repeat may cross from one
        // into the other.
        while (i < nlen + ndist) {
            int sym = decodeSymbol(lencode);
            if (sym < 16) {
                lengths[i++] = (byte) sym;
            } else {
                int len = 0;
                int rep;
                // Symbol 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes
                // 11-138 zeros; len stays 0 for the zero runs.
                if (sym == 16) {
                    if (i == 0) {
                        throw new IllegalArgumentException("deflate: repeat without length");
                    }
                    len = lengths[i - 1];
                    rep = 3 + bits(2);
                } else if (sym == 17) {
                    rep = 3 + bits(3);
                } else {
                    rep = 11 + bits(7);
                }
                if (i + rep > nlen + ndist) {
                    throw new IllegalArgumentException("deflate: too many lengths");
                }
                while (rep-- > 0) {
                    lengths[i++] = (byte) len;
                }
            }
        }
        byte[] litLengths = new byte[nlen];
        byte[] distLengths = new byte[ndist];
        System.arraycopy(lengths, 0, litLengths, 0, nlen);
        System.arraycopy(lengths, nlen, distLengths, 0, ndist);
        codes(build(litLengths, nlen), build(distLengths, ndist));
    }

    /**
     * Canonical Huffman table: [0] = number of codes per length (1..15), [1] = symbols by code.
     */
    private static short[][] build(byte[] lengths, int n) {
        // count[0] collects unused symbols and is never read by decodeSymbol, which starts at
        // length 1.
        short[] count = new short[16];
        short[] symbol = new short[n];
        for (int i = 0; i < n; i++) {
            count[lengths[i]]++;
        }
        short[] offs = new short[16];
        // offs[len] is where symbols of that length begin in the sorted list; e.g. two codes of
        // length 2 and three of length 3 give offs[3] = 2.
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = (short) (offs[len] + count[len]);
        }
        // Symbols go in by length, then by value, which is canonical code order.
        for (int i = 0; i < n; i++) {
            if (lengths[i] != 0) {
                symbol[offs[lengths[i]]++] = (short) i;
            }
        }
        return new short[][]{count, symbol};
    }

    /**
     * Reads one bit at a time, most significant code bit first; first is the lowest code of the
     * current length and index the position of its symbols, so a code is accepted once it is below
     * first + count. No match within 15 bits throws.
     */
    private int decodeSymbol(short[][] h) {
        short[] count = h[0];
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= 15; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return h[1][index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        throw new IllegalArgumentException("deflate: bad code");
    }

    private void codes(short[][] lit, short[][] dist) {
        while (true) {
            int sym = decodeSymbol(lit);
            if (sym < 256) {
                ensure(1);
                this.out[this.outLen++] = (byte) sym;
            } else if (sym == 256) {
                return;
            } else {
                sym -= 257;
                // Only 257-285 are lengths; 286 and 287 exist in the fixed table and are rejected
                // here.
                if (sym >= 29) {
                    throw new IllegalArgumentException("deflate: bad length");
                }
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int dsym = decodeSymbol(dist);
                if (dsym >= 30) {
                    throw new IllegalArgumentException("deflate: bad distance");
                }
                int d = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
                // A distance may not reach before the first output byte.
                if (d > this.outLen) {
                    throw new IllegalArgumentException("deflate: distance too far");
                }
                ensure(len);
                int from = this.outLen - d;
                // Copies one byte at a time so an overlapping match repeats recent output; e.g.
                // distance 1, length 4 after 'a' appends 'aaaa'.
                for (int k = 0; k < len; k++) {
                    this.out[this.outLen++] = this.out[from + k];
                }
            }
        }
    }
}
