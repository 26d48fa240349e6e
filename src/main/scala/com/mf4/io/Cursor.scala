/*
 * Reads a byte array in sequence: each read delegates to ByteReader at the current position and
 * then advances by that field's width, so fields must be read in their stored order.
 */
package com.mf4.io

final class Cursor(private val b: Array[Byte], private var pos: Int = 0) {
  def position: Int = pos
  /**
   * A negative n moves backwards, and nothing is checked until the next read.
   */
  def skip(n: Int): Cursor = { pos += n; this }

  def u8(): Int = { val v = ByteReader.u8(b, pos); pos += 1; v }

  def u16(): Int = { val v = ByteReader.u16le(b, pos); pos += 2; v }

  def u32(): Long = { val v = ByteReader.u32le(b, pos); pos += 4; v }
  def i64(): Long = { val v = ByteReader.i64le(b, pos); pos += 8; v }
  def u64(): Long = { val v = ByteReader.u64le(b, pos); pos += 8; v }
  def f64(): Double = {
    val v = java.lang.Double.longBitsToDouble(ByteReader.i64le(b, pos))
    pos += 8; v
  }
  def bytes(n: Int): Array[Byte] = {
    val out = new Array[Byte](n)
    System.arraycopy(b, pos, out, 0, n)
    pos += n; out
  }
  def string(n: Int): String = { val v = ByteReader.fixedString(b, pos, n); pos += n; v }
}
