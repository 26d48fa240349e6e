package com.mf4.io

import java.io.{Closeable, IOException, RandomAccessFile}

/**
 * One random-access read abstraction over byte sources.
 * All parsing goes through `read`.
 */
trait BinarySource extends Closeable {
  def size: Long
  /** Read `len` bytes starting at absolute offset `pos`. */
  def read(pos: Long, len: Int): Array[Byte]
  /**
   * The default does nothing, since only file-backed sources hold a resource.
   */
  def close(): Unit = ()

  protected def checkRange(pos: Long, len: Int): Unit =
    // A zero-length read at offset `size` is allowed. Negative values and reads past the end
    // throw.
    if (pos < 0 || len < 0 || pos + len > size)
      throw new IllegalArgumentException(
        s"Read out of bounds: pos=$pos len=$len size=$size")
}

object BinarySource {
  def fromBytes(bytes: Array[Byte]): BinarySource = new ArraySource(bytes)

  /** Reads the file fully into memory via NIO. */
  @throws[IOException]
  def fromPath(path: java.nio.file.Path): BinarySource =
    // The whole file must fit in one byte array.
    new ArraySource(java.nio.file.Files.readAllBytes(path))

  /** Wraps an open RandomAccessFile; closing the source closes the file. */
  def fromFile(raf: RandomAccessFile): BinarySource = new RandomAccessSource(raf)
}
