/*
 * Packs and unpacks 32-bit ints as big-endian bytes, four per int, for 8-byte cipher blocks. The
 * readers check the buffer length and throw DCBAconvertionException when it is too short; bytes
 * beyond those needed are ignored.
 */
package com.ibm.blowfish;

public class DCBAconvertion {

  public static final int ByteBuff2Int(byte[] buff) throws DCBAconvertionException {
    int           i, r;
    i  = 0;
    r  = 0;
    if (buff.length < 4) {
      throw ByteBuff2IntException("Byte buffer is too short ("+buff.length+"<4)");
    }
    // The first byte needs no mask because the shift by 24 drops its sign-extended bits. The later
    // bytes are masked so that a negative byte such as 0x80, promoted to 0xFFFFFF80, cannot set
    // higher bits. Bytes 12 34 56 78 give 0x12345678.
    r   = buff[i++] << 24;
    r  |= buff[i++] << 16 & 0xff0000;
    r  |= buff[i++] << 8  & 0x00ff00;
    r  |= buff[i++]       & 0x0000ff;
    return r;
  }

  public static final int[] ByteBuff2IntArray(byte[] buff) throws DCBAconvertionException {
    int[]         val;
    int           i;
    val = new int[2];
    i   = 0;
    if (buff.length < 8) {
      throw ByteBuff2IntException("Byte buffer is too short ("+buff.length+"<8)");
    }
    // Bytes 0 to 3 form val[0] and bytes 4 to 7 form val[1], so 00 00 00 01 00 00 00 02 gives {1,
    // 2}.
    val[0]   = buff[i++] << 24;
    val[0]  |= buff[i++] << 16 & 0xff0000;
    val[0]  |= buff[i++] << 8  & 0x00ff00;
    val[0]  |= buff[i++]       & 0x0000ff;
    val[1]   = buff[i++] << 24;
    val[1]  |= buff[i++] << 16 & 0xff0000;
    val[1]  |= buff[i++] << 8  & 0x00ff00;
    val[1]  |= buff[i++]       & 0x0000ff;

    return val;
  }

  /**
   * Inverse of ByteBuff2IntArray, returning a new 8-byte array; intArray must hold at least two
   * ints, and this is not checked.
   */
  public static final byte[] intArray2ByteBuff(int[] intArray) {
    byte          val[];
    val = new byte[8];
    val[0]   = (byte)((intArray[0] >>> 24) & 0x000000ff);
    val[1]   = (byte)((intArray[0] >>> 16) & 0x000000ff);
    val[2]   = (byte)((intArray[0] >>> 8)  & 0x000000ff);
    val[3]   = (byte)( intArray[0]         & 0x000000ff);
    val[4]   = (byte)((intArray[1] >>> 24) & 0x000000ff);
    val[5]   = (byte)((intArray[1] >>> 16) & 0x000000ff);
    val[6]   = (byte)((intArray[1] >>> 8)  & 0x000000ff);
    val[7]   = (byte)( intArray[1]         & 0x000000ff);
    return val;
  }

  /**
   * Writes into the caller's buffer instead of allocating one, high byte first.
   */
  public static void Ints2ByteBuff(int a, int b, byte[] buff) throws DCBAconvertionException {
    if (buff.length < 8) {
      throw Ints2ByteBuffException("Byte buffer is too short ("+buff.length+"<8)");
    }
    buff[0]  = (byte)((a >>> 24) & 0x000000ff);
    buff[1]  = (byte)((a >>> 16) & 0x000000ff);
    buff[2]  = (byte)((a >>> 8)  & 0x000000ff);
    buff[3]  = (byte)( a         & 0x000000ff);
    buff[4]  = (byte)((b >>> 24) & 0x000000ff);
    buff[5]  = (byte)((b >>> 16) & 0x000000ff);
    buff[6]  = (byte)((b >>> 8)  & 0x000000ff);
    buff[7]  = (byte)( b         & 0x000000ff);
  }

  public static byte[] Int2ByteBuff(int a) {
    byte buff[] = new byte[4];
    buff[0]  = (byte)((a >>> 24) & 0x000000ff);
    buff[1]  = (byte)((a >>> 16) & 0x000000ff);
    buff[2]  = (byte)((a >>> 8)  & 0x000000ff);
    buff[3]  = (byte)( a         & 0x000000ff);
    return buff;
  }

  /**
   * These helpers only build the exception; callers throw it.
   */
  private static DCBAconvertionException ByteBuff2IntException(String message) {
    DCBAconvertionException e;
    e  = new DCBAconvertionException("Unable To convert byte array to int:"+message);
    return e;
  }

  private static DCBAconvertionException Ints2ByteBuffException(String message) {
    DCBAconvertionException e;
    e  = new DCBAconvertionException("Unable To Integer Pair to byte buffer:"+message);
    return e;
  }

}
