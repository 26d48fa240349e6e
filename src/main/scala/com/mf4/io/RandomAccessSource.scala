/*
 * Reads ranges straight from the wrapped file by seeking then filling a new array, and closing the
 * source closes the file.
 */
package com.mf4.io

import java.io.RandomAccessFile

final class RandomAccessSource(raf: RandomAccessFile) extends BinarySource {
  def size: Long = raf.length()
  def read(pos: Long, len: Int): Array[Byte] = {
    checkRange(pos, len)
    val out = new Array[Byte](len)
    raf.seek(pos)
    raf.readFully(out)
    out
  }
  override def close(): Unit = raf.close()
}
