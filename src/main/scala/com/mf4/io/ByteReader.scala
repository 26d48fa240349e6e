/*
 * Decodes little-endian integers and fixed-width Latin-1 text at given offsets, masking each byte
 * with 0xFF to undo sign extension.
 */
package com.mf4.io

/**
 * Low-level little-endian readers for MDF binary blocks.
 */
object ByteReader {
  def u8(b: Array[Byte], off: Int): Int = b(off) & 0xFF

  def u16le(b: Array[Byte], off: Int): Int =
    (b(off) & 0xFF) | ((b(off + 1) & 0xFF) << 8)

  def u32le(b: Array[Byte], off: Int): Long =
    (b(off) & 0xFFL) |
      ((b(off + 1) & 0xFFL) << 8) |
      ((b(off + 2) & 0xFFL) << 16) |
      ((b(off + 3) & 0xFFL) << 24)

  def i64le(b: Array[Byte], off: Int): Long = {
    var v = 0L
    var i = 7
    while (i >= 0) {
      // Walks from the highest byte down, so bytes 01 02 then six zeros give 0x0201.
      v = (v << 8) | (b(off + i) & 0xFFL)
      i -= 1
    }
    v
  }

  def u64le(b: Array[Byte], off: Int): Long = i64le(b, off)

  def fixedString(b: Array[Byte], off: Int, len: Int): String = {
    val raw = new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1)
    // Text ends at the first NUL byte, then surrounding whitespace is trimmed.
    val zero = raw.indexOf(0)
    val end = if (zero == -1) raw.length else zero
    raw.substring(0, end).trim
  }
}
