package com.mf4.spark

import com.mf4.io.BinarySource
import org.apache.hadoop.fs.{FSDataInputStream, FileSystem, Path}

/** A BinarySource backed by an HDFS/S3/local file via the Hadoop FileSystem API.
  * Uses positioned reads ([[FSDataInputStream.readFully]]) so random block access works
  * efficiently on seek-capable streams. */
final class HadoopBinarySource(in: FSDataInputStream, val size: Long) extends BinarySource {
  override def read(pos: Long, len: Int): Array[Byte] = {
    checkRange(pos, len)
    val buf = new Array[Byte](len)
    // Positioned readFully reads at pos without moving the stream's own offset, and throws
    // EOFException if the file ends before len bytes.
    in.readFully(pos, buf, 0, len)
    buf
  }
  override def close(): Unit = in.close()
}

object HadoopBinarySource {
  def open(fs: FileSystem, path: Path): HadoopBinarySource = {
    // The length comes from file status, so read range checks use the size at open time.
    val len = fs.getFileStatus(path).getLen
    new HadoopBinarySource(fs.open(path), len)
  }
}
