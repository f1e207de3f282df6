package com.ibm.blowfish;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BFInputStream extends InputStream {
  private InputStream in;
  private ECBmodeBlowFish cipher;
  protected byte[] buf;
  protected int count;
  private byte[] prevBuf = null;
  private int prevCount;
  protected int pos;
  protected boolean EOS;

  public BFInputStream(InputStream is) throws IOException {
    super();
    byte[]         defKey = BFinitValues.default_key;
    buf = new byte[8];
    count = 0;
    pos = 0;
    EOS = false;
    try {
      cipher = new ECBmodeBlowFish(defKey);
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    in = new BufferedInputStream(is,buf.length);
  }

  public BFInputStream(byte [] key,InputStream is) throws IOException {
    super();
    buf = new byte[8];
    count = 0;
    pos = 0;
    EOS = false;
    try {
      cipher = new ECBmodeBlowFish(key);
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    in = new BufferedInputStream(is,buf.length);
  }

  public void close() throws IOException {
    in.close();
  }


  // One block is held back so that the final (padding) block can be recognised at end of stream.
  private  void bufferize() throws IOException,DCBAconvertionException {
    byte[] swapPrev = new byte[buf.length];
    count=in.read(buf);
    // a pipe or socket may deliver a block in pieces: read on until it is whole or the stream ends
    int n;
    while (count != -1 && count < buf.length && (n = in.read(buf, count, buf.length-count)) != -1)
      count += n;
    if ( count != -1 && count < buf.length)
      throw new IOException("Unexpected end of Stream, misaligned data byte count.");
    if ( count == -1) {
      cipher.BFdecipher(prevBuf,buf);
      // the last byte of the final block holds the number of valid bytes in it
      count = buf[buf.length-1] & 0x0f;
      EOS=true;
      if (count < 0 || count > buf.length)
        throw new IOException("Malformed end of stream, Unknown control value.");
    }
    else if (prevBuf == null ) {
      prevBuf = buf;
      buf = swapPrev;
      count=0;
    }
    else {
      swapPrev = prevBuf;
      prevBuf = buf;
      buf = swapPrev;
      cipher.BFdecipher(buf,buf);
    }
    pos = 0;
  }




  public int read() throws IOException {
    int         value;
    while ( pos >= count) {
      if (EOS)
        return -1;
      try {
        bufferize();
      }
      catch (DCBAconvertionException e) {
        throw new IOException(e.getMessage());
      }
    }
    value = buf[pos];
    value &= 0x0ff;
    pos++;
    return value;
  }

  }
