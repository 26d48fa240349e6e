/*
 * Serves reads from an in-memory byte array, copying each bounds-checked range into a new array.
 */
package com.mf4.io

final class ArraySource(private val bytes: Array[Byte]) extends BinarySource {
  def size: Long = bytes.length.toLong
  def read(pos: Long, len: Int): Array[Byte] = {
    checkRange(pos, len)
    val out = new Array[Byte](len)
    System.arraycopy(bytes, pos.toInt, out, 0, len)
    out
  }
}
