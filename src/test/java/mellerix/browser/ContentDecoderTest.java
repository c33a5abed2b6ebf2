/*
 * Checks ContentDecoder's decompress, decode, gunzip and inflate against streams made by the JDK's
 * Deflater and GZIPOutputStream. The input is pseudo-random text, so each run compresses the same
 * bytes.
 */
package mellerix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class ContentDecoderTest {

	private static byte[] sample(int size, int alphabet) {
		// The seed depends on size and alphabet, so each call with the same pair gives the same
		// bytes, letters from 'a' up to alphabet letters.
		Random r = new Random(size * 31 + alphabet);
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) ('a' + r.nextInt(alphabet));
		}
		return b;
	}

	private static byte[] deflate(byte[] data, int level, boolean nowrap, int strategy) {
		// nowrap true leaves out the zlib header and Adler-32 trailer, which gives a raw deflate
		// stream.
		Deflater d = new Deflater(level, nowrap);
		d.setStrategy(strategy);
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Drains the output 4 KB at a time until finish() has taken effect.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		return out.toByteArray();
	}

	@Test
	public void zlibStreamsOfEveryBlockKindDecompress() {
		// 70000 bytes exceed the 65535 bytes one stored block can hold, so level 0 must write more
		// than one block.
		byte[] text = sample(70000, 20);
		assertArrayEquals(text, ContentDecoder.decompress(deflate(text, 9, false, Deflater.DEFAULT_STRATEGY)));
		assertArrayEquals(text, ContentDecoder.decompress(deflate(text, 0, false, Deflater.DEFAULT_STRATEGY)));
		assertArrayEquals(text, ContentDecoder.decode(deflate(text, 6, false, Deflater.HUFFMAN_ONLY)));
		byte[] small = "<p>你好</p>".getBytes();
		assertArrayEquals(small, ContentDecoder.decode(deflate(small, 6, false, Deflater.FILTERED)));
	}

	@Test
	public void httpEncodingsGzipAndRawDeflate() throws Exception {
		byte[] text = sample(5000, 5);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(text);
		gz.close();
		assertArrayEquals(text, ContentDecoder.gunzip(bytes.toByteArray()));
		// inflate must take both raw deflate and zlib-wrapped data.
		assertArrayEquals(text, ContentDecoder.inflate(deflate(text, 6, true, Deflater.DEFAULT_STRATEGY)));
		assertArrayEquals(text, ContentDecoder.inflate(deflate(text, 6, false, Deflater.DEFAULT_STRATEGY)));
	}

	@Test
	public void corruptZlibIsRefused() {
		byte[] z = deflate(sample(1000, 3), 6, false, Deflater.DEFAULT_STRATEGY);
		// The last byte is part of the Adler-32 trailer, so flipping one bit spoils only the
		// checksum.
		z[z.length - 1] ^= 1;
		try {
			ContentDecoder.decompress(z);
			fail("bad adler32 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
