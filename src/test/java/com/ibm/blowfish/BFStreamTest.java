/*
 * Tests that bytes written through BFOutputStream with a key come back unchanged when read through
 * BFInputStream with the same key. The encrypt helper writes everything and closes the stream
 * before collecting the output, and decrypt reads one byte at a time until it gets -1. The cases
 * cover lengths below, at and above eight, a one-byte key, and ciphertext delivered a few bytes
 * per read.
 */
package com.ibm.blowfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class BFStreamTest {

	private static byte[] encrypt(String key, byte[] plain) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BFOutputStream bf = new BFOutputStream(key.getBytes("UTF-8"), out);
		bf.write(plain);
		// Closing comes before toByteArray, so any bytes written on close are in the result.
		bf.close();
		return out.toByteArray();
	}

	private static byte[] decrypt(String key, InputStream cipher) throws Exception {
		InputStream in = new BFInputStream(key.getBytes("UTF-8"), cipher);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void roundTripGivesBackTheBytesAndCiphertextDependsOnKey() throws Exception {
		int[] lengths = {5, 8, 21};
		for (int i = 0; i < lengths.length; i++) {
			byte[] plain = new byte[lengths[i]];
			for (int j = 0; j < plain.length; j++) {
				plain[j] = (byte) (j * 37 + 200);
			}
			byte[] cipher = encrypt("first key", plain);
			// Length rounds up past the plaintext: 5 gives 8, 21 gives 24, and 8 gives 16, a whole
			// extra block.
			assertEquals((plain.length / 8 + 1) * 8, cipher.length);
			assertFalse(Arrays.equals(plain, Arrays.copyOf(cipher, plain.length)));
			assertFalse(Arrays.equals(cipher, encrypt("other key", plain)));
			assertArrayEquals(plain, decrypt("first key", new ByteArrayInputStream(cipher)));
		}
	}

	@Test
	public void aOneByteKeyWorksAndBlocksMayArriveInPieces() throws Exception {
		byte[] plain = "twenty-one bytes long".getBytes("UTF-8");
		assertArrayEquals(plain, decrypt("k", new ByteArrayInputStream(encrypt("k", plain))));
		// a pipe that hands over three bytes at a time
		InputStream pipe = new ByteArrayInputStream(encrypt("first key", plain)) {
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at three bytes splits every eight-byte block across several
				// reads.
				return super.read(b, off, Math.min(len, 3));
			}
			public synchronized int available() {
				return 0;
			}
		};
		assertArrayEquals(plain, decrypt("first key", pipe));
	}
}
