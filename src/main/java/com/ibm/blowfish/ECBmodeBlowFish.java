/*
 * Holds key-dependent tables and enciphers or deciphers 8-byte blocks as int pairs over sixteen
 * exchange rounds. keyInitialization copies the starting tables from BFinitValues, mixes the key
 * into parray, and then rewrites parray and the four sboxes by chained encryption, so the tables
 * are ready only after it returns. The byte-array methods split their input into blocks through
 * DCBAconvertion.
 */
package com.ibm.blowfish;

public class ECBmodeBlowFish extends Object {
  final int sbox0[] = new int[256];
  final int sbox1[] = new int[256];
  final int sbox2[] = new int[256];
  final int sbox3[] = new int[256];
  final int parray[]= new int[18];
  /**
   * Only its first 8 bytes are read, giving the starting block {0, 0}.
   */
  byte[] blockBuffer = new byte[64];

  public ECBmodeBlowFish() throws Exception {
    keyInitialization(BFinitValues.default_key);
  }

  public ECBmodeBlowFish(byte[] key) throws Exception {
    keyInitialization(key);
  }
  public void keyInitialization(byte[] key) throws Exception {
    int[]    data;
    int            i,j,k;
    data = new int[2];
    System.arraycopy( BFinitValues.sbox0, 0, sbox0,0,  256);
    System.arraycopy( BFinitValues.sbox1, 0, sbox1,0,  256);
    System.arraycopy( BFinitValues.sbox2, 0, sbox2,0,  256);
    System.arraycopy( BFinitValues.sbox3, 0, sbox3,0,  256);
    System.arraycopy( BFinitValues.parray,0, parray,0, 18);
    // An empty key leaves the copied starting tables unchanged.
    if (key.length == 0)
      return;
    k   = 0;
    data[0] = 0;
    data[1] = 0;
    for (i = 0; i < 18; i++) {
      data[0] = 0;
      for (j = 0; j < 4; j++) {
        data[0] = data[0] << 8 | 0x0ff & key[k++];
        if (k >= key.length-1)
          k=0;
      }
      parray[i] = (parray[i] & 0x0ff) ^ data[0];
    }
    for (i = 0; i < blockBuffer.length; i++) {
      blockBuffer[i]=0;
    }
    data = DCBAconvertion.ByteBuff2IntArray(blockBuffer);
    // Each encryption uses the tables as updated so far and feeds the next one, so the fill order
    // matters: 9 calls fill parray, then 128 calls fill each sbox in turn.
    for (i=0;i<18;i=i+2) {
      data = BFencipher(data);
      parray[i]   = data[0];
      parray[i+1] = data[1];
    }
    for (i=0;i<256;i=i+2) {
      data = BFencipher(data);
      sbox0[i]   = data[0];
      sbox0[i+1] = data[1];
    }
    for (i=0;i<256;i=i+2) {
      data = BFencipher(data);
      sbox1[i]   = data[0];
      sbox1[i+1] = data[1];
    }
    for (i=0;i<256;i=i+2) {
      data = BFencipher(data);
      sbox2[i]   = data[0];
      sbox2[i+1] = data[1];
    }
    for (i=0;i<256;i=i+2) {
      data = BFencipher(data);
      sbox3[i]   = data[0];
      sbox3[i+1] = data[1];
    }
  }

  protected int[] BFencipher(int[] data) {
    int[] ret = new int[2];
    int Xl, Xr;
    int temp;
    int i;
    Xl = data[0];
    Xr = data[1];
    // Only the low 8 bits of each parray entry enter the xor; the halves swap after every round,
    // and the final swap undoes the last one.
    for (i = 0; i < 16; ++i) {
      Xl = Xl ^ (parray[i] & 0x00ff);
      Xr = F(Xl) ^ Xr;
      temp = Xl;
      Xl = Xr;
      Xr = temp;
    }
    temp = Xl;
    Xl = Xr;
    Xr = temp;
    Xr = Xr ^ (parray[16] & 0x00ff);
    Xl = Xl ^ (parray[17] & 0x00ff);
    ret[0] = Xl;
    ret[1] = Xr;
    return ret;
  }

  protected int[] BFdecipher(int[] data) {
    int[] ret = new int[2];
    int Xl, Xr;
    int temp;
    int i;
    Xl = data[0];
    Xr = data[1];
    // Runs parray from 17 down to 2 and ends with entries 1 and 0, the reverse of BFencipher,
    // which undoes that method with the same tables.
    for (i = 17; i > 1; --i) {
      Xl = Xl ^ (parray[i] & 0x00ff);
      Xr = F(Xl) ^ Xr;
      temp = Xl;
      Xl = Xr;
      Xr = temp;
    }
    temp = Xl;
    Xl = Xr;
    Xr = temp;
    Xr = Xr ^ (parray[1] & 0x00ff);
    Xl = Xl ^ (parray[0] & 0x00ff);
    ret[0] = Xl;
    ret[1] = Xr;
    return ret;
  }

  protected int F(int x) {
    // By Java precedence this computes ((s0 + s1) xor s2) + s3, where each term is the low 8 bits
    // of an sbox entry chosen by one byte of x, top byte first.
    return ((sbox0[(x>>24)   & 0x00ff]& 0x00ff) + (sbox1[(x>>16) & 0x00ff]& 0x00ff) ^
            sbox2[(x>>8)  & 0x00ff]& 0x00ff) + (sbox3[x       & 0x00ff]& 0x00ff);
  }


  public void BFencipher(byte []clear, byte[] ciphBlock) throws DCBAconvertionException {
    int[] val = new int[2];
    int firstByte = 0;
    int lastByte = 0;
    byte [] block = new byte[8];
    firstByte=0;
    // Only whole blocks are processed: for a 13-byte input lastByte is 8, so the trailing 5 bytes
    // are neither read nor written.
    lastByte=clear.length-clear.length%8;
    while (firstByte < lastByte) {
      System.arraycopy(clear, firstByte, block, 0, 8);
      val = DCBAconvertion.ByteBuff2IntArray(block);
      val = BFencipher(val);
      block = DCBAconvertion.intArray2ByteBuff(val);
      System.arraycopy(block, 0, ciphBlock, firstByte, 8);
      firstByte += 8;
    }
  }

  /**
   * Each block is copied out before its result is written back, so passing one array as both
   * arguments works.
   */
  public void BFdecipher(byte []ciphered, byte[] clear) throws DCBAconvertionException {
    int[] val = new int[2];
    int firstByte = 0;
    int lastByte = 0;
    byte [] block = new byte[8];
    firstByte=0;
    lastByte=ciphered.length-ciphered.length%8;
    while (firstByte < lastByte) {
      System.arraycopy(ciphered, firstByte, block, 0, 8);
      val = DCBAconvertion.ByteBuff2IntArray(block);
      val = BFdecipher(val);
      block = DCBAconvertion.intArray2ByteBuff(val);
      System.arraycopy(block, 0,clear , firstByte, 8);
      firstByte += 8;
    }
  }
}
