package com.mf4.parser

import com.mf4.io.ByteReader

import java.io.ByteArrayOutputStream

/** Splits the contiguous data body of an unsorted data group into one
  * record stream per record id.
  *
  * In an unsorted group each record is prefixed by its record id. The reader
  * walks the body, matches ids against the group's sibling layout
  * (recordId -> payload byte length), and appends each payload to the stream
  * belonging to its id.
  */
object DataGroupDemux {

  def demux(
      data: Array[Byte],
      recIdSize: Int,
      layout: Map[Long, Int]
  ): Map[Long, Array[Byte]] = {
    // Every layout id gets a buffer up front, so an id that never occurs maps to an empty array.
    val buffers = layout.keys.map(id => (id, new ByteArrayOutputStream())).toMap
    var pos = 0
    // A trailing fragment too short to hold an id is ignored.
    while (pos + recIdSize <= data.length) {
      val id = readId(data, pos, recIdSize)
      pos += recIdSize
      val recLen = layout.get(id) match {
        case Some(len) => len
        case None      => -1
      }
      // -1 marks an id missing from the layout.
      if (recLen < 0 || pos + recLen > data.length) {
        // Unknown id or truncated tail - stop rather than misframe the stream.
        return buffers.map { case (k, v) => (k, v.toByteArray) }
      }
      // The lookup cannot miss, since any id reaching here is a layout key and buffers share those
      // keys.
      buffers(id).write(data, pos, recLen)
      pos += recLen
    }
    buffers.map { case (k, v) => (k, v.toByteArray) }
  }

  /**
   * Sizes 1, 2 and 4 are widened to Long; 8-byte ids go through i64le.
   */
  private def readId(data: Array[Byte], pos: Int, size: Int): Long = size match {
    case 1 => ByteReader.u8(data, pos).toLong
    case 2 => ByteReader.u16le(data, pos).toLong
    case 4 => ByteReader.u32le(data, pos)
    case 8 => ByteReader.i64le(data, pos)
    case n =>
      throw new IllegalArgumentException(s"Invalid record id size $n")
  }
}
