/*
 * Computes MD4 hashes incrementally. Input bytes gather in a 4-byte buffer into little-endian
 * 32-bit words, and every 16 words form a block that transform mixes into the four chaining values
 * A to D. digestInto pads the message, appends its bit length, runs the last transform, writes A
 * to D as 16 bytes and resets, so one engine can hash one message after another. No method
 * synchronizes, so calls on one engine must not overlap.
 */
package com.zalvavio.foundation.drivers.jdk;

public class MD4Engine
{
  /**
   * Bytes of the word being assembled; bufferPos counts how many are filled, 0 to 3 between calls.
   */
  private byte[] engineBuffer;
  private int bufferPos;
  /**
   * Total message bytes fed in, which padMessage turns into the length field.
   */
  private long byteCount;
  private static final int DIGEST_LENGTH = 16;
  private int stateA;
  private int stateB;
  private int stateC;
  private int stateD;
  /**
   * The current 64-byte block as 16 words; wordIndex is the next free slot and returns to 0 after
   * each transform.
   */
  private int[] words; private int wordIndex; private static final int ROUND1_SHIFT0 = 3;
  private static final int ROUND1_SHIFT1 = 7;
  private static final int ROUND1_SHIFT2 = 11;
  private static final int ROUND1_SHIFT3 = 19; private static final int ROUND2_SHIFT0 = 3; private static final int ROUND2_SHIFT1 = 5; private static final int ROUND2_SHIFT2 = 9;
  private static final int ROUND2_SHIFT3 = 13; private static final int ROUND3_SHIFT0 = 3;
  private static final int ROUND3_SHIFT1 = 9; private static final int ROUND3_SHIFT2 = 11; private static final int ROUND3_SHIFT3 = 15; private final MD4Digest digest;
  
  public MD4Engine(MD4Digest digest) { this.digest = digest;
    this.words = new int[16];
    this.engineBuffer = new byte[4];
    this.bufferPos = 0;
    
    reset();
  }
  
  /**
   * Copies every part of pattern's state into fresh arrays, so both engines can go on hashing
   * independently from the same point.
   */
  public MD4Engine(MD4Digest digest, MD4Engine pattern) {
    this.digest = digest;
    this.words = new int[16];
    this.engineBuffer = new byte[pattern.engineBuffer.length];
    System.arraycopy(pattern.engineBuffer, 0, this.engineBuffer, 0, pattern.engineBuffer.length);
    this.bufferPos = pattern.bufferPos;
    this.byteCount = pattern.byteCount;
    this.stateA = pattern.stateA;
    this.stateB = pattern.stateB;
    this.stateC = pattern.stateC;
    this.stateD = pattern.stateD;
    System.arraycopy(pattern.words, 0, this.words, 0, pattern.words.length);
    this.wordIndex = pattern.wordIndex;
  }
  
  /**
   * Once 4 bytes are buffered they become one word, least significant byte first.
   */
  public void update(byte in) {
    this.engineBuffer[(this.bufferPos++)] = in;
    if (this.bufferPos == this.engineBuffer.length) {
      collectWord(this.engineBuffer, 0);
      this.bufferPos = 0;
    }
    this.byteCount += 1L;
  }
  
  /**
   * The middle loop stops at length 4, not 0, so any last 1 to 4 bytes pass through update(byte);
   * e.g. length 9 from an empty buffer takes words at offsets 0 and 4 directly and buffers the
   * last byte.
   */
  public void update(byte[] buffer, int offset, int length) {
    // fill the current partial word first
    while ((this.bufferPos != 0) && (length > 0)) {
      update(buffer[offset]);
      offset++;
      length--;
    }
    
    // whole words straight from the input
    while (length > this.engineBuffer.length) {
      collectWord(buffer, offset);
      offset += this.engineBuffer.length;
      length -= this.engineBuffer.length;
      // Counted here because collectWord does not touch byteCount.
      this.byteCount += this.engineBuffer.length;
    }
    
    // remaining bytes
    while (length > 0) {
      update(buffer[offset]);
      offset++;
      length--;
    }
  }
  
  public void padMessage() {
    // The bit length is taken before the padding bytes, which update also counts.
    long l = this.byteCount << 3;
    
    // 0x80 sets the single 1 bit after the message, then zeros reach the next word boundary; e.g.
    // a 3-byte message gives l = 24, 0x80 completes the first word, and no zeros follow.
    update((byte)-128);
    
    while (this.bufferPos != 0) {
      update((byte)0);
    }
    
    appendLength(l);
    
    transform();
  }
  
  public String getAlgorithm() {
    return "MD4";
  }
  
  public int getDigestLength() {
    return DIGEST_LENGTH;
  }
  
  /**
   * & 0xFF stops negative bytes from sign-extending into the higher bytes; the 16th word triggers
   * transform on the full block.
   */
  protected void collectWord(byte[] block, int offset) {
    this.words[(this.wordIndex++)] = ((block[offset] & 0xFF | (block[(offset + 1)] & 0xFF) << 8 | (block[(offset + 2)] & 0xFF) << 16 | (block[(offset + 3)] & 0xFF) << 24));
    
    if (this.wordIndex == 16) {
      transform();
    }
  }
  
  /**
   * If padding already reached slot 15, words 14 and 15 are taken, so this block is transformed
   * first and the length goes into a fresh, zeroed block; e.g. 55 bytes leave wordIndex 14 and
   * fit, while 56 bytes leave 15.
   */
  protected void appendLength(long l) {
    if (this.wordIndex > 14) {
      transform();
    }
    
    // The int casts keep the low and high 32 bits of the bit count, low word first.
    this.words[14] = ((int)(l & 0xFFFFFFFF));
    this.words[15] = ((int)(l >>> 32));
  }
  
  private void writeWord(int value, byte[] output, int outOff) {
    output[outOff] = ((byte)value);
    output[(outOff + 1)] = ((byte)(value >>> 8));
    output[(outOff + 2)] = ((byte)(value >>> 16));
    output[(outOff + 3)] = ((byte)(value >>> 24));
  }
  
  /**
   * output needs 16 bytes from outOff; returns how many were written.
   */
  public int digestInto(byte[] output, int outOff) {
    padMessage();
    
    writeWord(this.stateA, output, outOff);
    writeWord(this.stateB, output, outOff + 4);
    writeWord(this.stateC, output, outOff + 8);
    writeWord(this.stateD, output, outOff + 12);
    
    reset();
    
    return DIGEST_LENGTH;
  }
  
  /**
   * Restores the fixed MD4 starting values and clears both buffers and all counters.
   */
  public void reset() {
    this.byteCount = 0L;
    this.bufferPos = 0;
    for (int i = 0; i < this.engineBuffer.length; i++) {
      this.engineBuffer[i] = 0;
    }
    
    this.stateA = 1732584193;
    this.stateB = -271733879;
    this.stateC = -1732584194;
    this.stateD = 271733878;
    
    this.wordIndex = 0;
    for (int i = 0; i != this.words.length; i++) {
      this.words[i] = 0;
    }
  }
  
  /**
   * Java uses only the low five bits of a shift count, so 32 - n stays valid for the shifts 3 to
   * 19 used here.
   */
  private int rotateLeft(int x, int n) {
    return x << n | x >>> 32 - n;
  }
  
  /**
   * u ^ 0xFFFFFFFF is ~u, so each result bit is v's where u has a 1 and w's elsewhere.
   */
  private int F(int u, int v, int w) { return u & v | (u ^ 0xFFFFFFFF) & w; }
  
  /**
   * Each result bit is the majority of the three input bits.
   */
  private int G(int u, int v, int w) { return u & v | u & w | v & w; }
  
  private int H(int u, int v, int w) { return u ^ v ^ w; }
  
  /**
   * Runs 48 steps over the 16 words in three rounds, each reading all words in its own order with
   * its own function, shifts and added constant (none in round 1); int additions wrap modulo 2^32,
   * as MD4 needs.
   */
  protected void transform()
  {
    int a = this.stateA;
    int b = this.stateB;
    int c = this.stateC;
    int d = this.stateD;
    
    // round 1
    a = rotateLeft(a + F(b, c, d) + this.words[0], ROUND1_SHIFT0);
    d = rotateLeft(d + F(a, b, c) + this.words[1], ROUND1_SHIFT1);
    c = rotateLeft(c + F(d, a, b) + this.words[2], ROUND1_SHIFT2);
    b = rotateLeft(b + F(c, d, a) + this.words[3], ROUND1_SHIFT3);
    
    a = rotateLeft(a + F(b, c, d) + this.words[4], ROUND1_SHIFT0);
    d = rotateLeft(d + F(a, b, c) + this.words[5], ROUND1_SHIFT1);
    c = rotateLeft(c + F(d, a, b) + this.words[6], ROUND1_SHIFT2);
    b = rotateLeft(b + F(c, d, a) + this.words[7], ROUND1_SHIFT3);
    
    a = rotateLeft(a + F(b, c, d) + this.words[8], ROUND1_SHIFT0);
    d = rotateLeft(d + F(a, b, c) + this.words[9], ROUND1_SHIFT1);
    c = rotateLeft(c + F(d, a, b) + this.words[10], ROUND1_SHIFT2);
    b = rotateLeft(b + F(c, d, a) + this.words[11], ROUND1_SHIFT3);
    
    a = rotateLeft(a + F(b, c, d) + this.words[12], ROUND1_SHIFT0);
    d = rotateLeft(d + F(a, b, c) + this.words[13], ROUND1_SHIFT1);
    c = rotateLeft(c + F(d, a, b) + this.words[14], ROUND1_SHIFT2);
    b = rotateLeft(b + F(c, d, a) + this.words[15], ROUND1_SHIFT3);
    
    // round 2
    a = rotateLeft(a + G(b, c, d) + this.words[0] + 1518500249, ROUND2_SHIFT0);
    d = rotateLeft(d + G(a, b, c) + this.words[4] + 1518500249, ROUND2_SHIFT1);
    c = rotateLeft(c + G(d, a, b) + this.words[8] + 1518500249, ROUND2_SHIFT2);
    b = rotateLeft(b + G(c, d, a) + this.words[12] + 1518500249, ROUND2_SHIFT3);
    
    a = rotateLeft(a + G(b, c, d) + this.words[1] + 1518500249, ROUND2_SHIFT0);
    d = rotateLeft(d + G(a, b, c) + this.words[5] + 1518500249, ROUND2_SHIFT1);
    c = rotateLeft(c + G(d, a, b) + this.words[9] + 1518500249, ROUND2_SHIFT2);
    b = rotateLeft(b + G(c, d, a) + this.words[13] + 1518500249, ROUND2_SHIFT3);
    
    a = rotateLeft(a + G(b, c, d) + this.words[2] + 1518500249, ROUND2_SHIFT0);
    d = rotateLeft(d + G(a, b, c) + this.words[6] + 1518500249, ROUND2_SHIFT1);
    c = rotateLeft(c + G(d, a, b) + this.words[10] + 1518500249, ROUND2_SHIFT2);
    b = rotateLeft(b + G(c, d, a) + this.words[14] + 1518500249, ROUND2_SHIFT3);
    
    a = rotateLeft(a + G(b, c, d) + this.words[3] + 1518500249, ROUND2_SHIFT0);
    d = rotateLeft(d + G(a, b, c) + this.words[7] + 1518500249, ROUND2_SHIFT1);
    c = rotateLeft(c + G(d, a, b) + this.words[11] + 1518500249, ROUND2_SHIFT2);
    b = rotateLeft(b + G(c, d, a) + this.words[15] + 1518500249, ROUND2_SHIFT3);
    
    // round 3
    a = rotateLeft(a + H(b, c, d) + this.words[0] + 1859775393, ROUND3_SHIFT0);
    d = rotateLeft(d + H(a, b, c) + this.words[8] + 1859775393, ROUND3_SHIFT1);
    c = rotateLeft(c + H(d, a, b) + this.words[4] + 1859775393, ROUND3_SHIFT2);
    b = rotateLeft(b + H(c, d, a) + this.words[12] + 1859775393, ROUND3_SHIFT3);
    
    a = rotateLeft(a + H(b, c, d) + this.words[2] + 1859775393, ROUND3_SHIFT0);
    d = rotateLeft(d + H(a, b, c) + this.words[10] + 1859775393, ROUND3_SHIFT1);
    c = rotateLeft(c + H(d, a, b) + this.words[6] + 1859775393, ROUND3_SHIFT2);
    b = rotateLeft(b + H(c, d, a) + this.words[14] + 1859775393, ROUND3_SHIFT3);
    
    a = rotateLeft(a + H(b, c, d) + this.words[1] + 1859775393, ROUND3_SHIFT0);
    d = rotateLeft(d + H(a, b, c) + this.words[9] + 1859775393, ROUND3_SHIFT1);
    c = rotateLeft(c + H(d, a, b) + this.words[5] + 1859775393, ROUND3_SHIFT2);
    b = rotateLeft(b + H(c, d, a) + this.words[13] + 1859775393, ROUND3_SHIFT3);
    
    a = rotateLeft(a + H(b, c, d) + this.words[3] + 1859775393, ROUND3_SHIFT0);
    d = rotateLeft(d + H(a, b, c) + this.words[11] + 1859775393, ROUND3_SHIFT1);
    c = rotateLeft(c + H(d, a, b) + this.words[7] + 1859775393, ROUND3_SHIFT2);
    b = rotateLeft(b + H(c, d, a) + this.words[15] + 1859775393, ROUND3_SHIFT3);
    
    // Adding the working values back into the chaining values carries the result into the next
    // block.
    this.stateA += a;
    this.stateB += b;
    this.stateC += c;
    this.stateD += d;
    
    // appendLength relies on this zeroing: a block it starts holds 0 in words 0 to 13.
    this.wordIndex = 0;
    for (int i = 0; i != this.words.length; i++) {
      this.words[i] = 0;
    }
  }
}
