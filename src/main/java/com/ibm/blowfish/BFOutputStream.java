/*
 * Encrypts a byte stream in 8-byte blocks with ECBmodeBlowFish. write collects bytes in inBuf and
 * enciphers each full block to the wrapped stream, and close writes a padded last block and then
 * closes the wrapped stream.
 */
package com.ibm.blowfish;

import java.io.IOException;
import java.io.OutputStream;

public class BFOutputStream extends OutputStream {
  private OutputStream          os;
  private ECBmodeBlowFish        cipher;
  private byte inBuf [];
  private byte outBuf[];
  /**
   * Number of bytes waiting in inBuf, from 0 to 7 between calls.
   */
  private int     count;

  public BFOutputStream(OutputStream os) throws Exception {
    super();
    byte[]         defKey = BFinitValues.default_key;
    inBuf  = new byte[8];
    outBuf = new byte[8];
    cipher = new ECBmodeBlowFish(defKey);
    count  = 0;
    this.os     = os;
  }

  public BFOutputStream(byte [] key, OutputStream os) throws IOException {
    super();
    inBuf  = new byte[8];
    outBuf = new byte[8];
    try {
      cipher = new ECBmodeBlowFish(key);
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    count  = 0;
    this.os     = os;
  }

  // Pads the final block with the count of pending bytes, so the reader knows how many are valid.
  public void close() throws IOException {
    // With 3 pending bytes, positions 3 to 7 become 3; with none pending, a whole block of zero
    // bytes is enciphered.
    byte     val = (byte)count;
    while (count<outBuf.length) {
      inBuf[count]=val;
      count++;
    }
    try {
      cipher.BFencipher(inBuf, outBuf);
    } catch (DCBAconvertionException e) {
      throw new IOException(e.getMessage());
    }
    os.write(outBuf);
    os.close();
  }

  /**
   * Flushes only the wrapped stream; bytes still held in inBuf stay there until the block fills or
   * close runs.
   */
  public void flush() throws IOException {
    os.flush();
  }



  public void write(int b) throws IOException {
    count++;
    // After seven buffered bytes, the eighth makes count 8 and fails this test, so it fills index
    // 7 and the full block is enciphered.
    if (count < inBuf.length ) {
      inBuf[count-1] = (byte)b;
      return;
    }
    inBuf[count-1] = (byte)b;
    count=0;
    try {
      cipher.BFencipher(inBuf, outBuf);
    } catch (DCBAconvertionException e) {
      throw new IOException(e.getMessage());
    }
    os.write(outBuf);
  }
}
