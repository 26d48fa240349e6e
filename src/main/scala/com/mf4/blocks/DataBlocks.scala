/*
 * Parses three linked block kinds from a BinarySource at a given address. DZ blocks carry a
 * compressed payload plus fields describing it. DL blocks list data-block addresses and chain to a
 * next DL. HL blocks point to the first DL and record a zip type. DzBlock offers a metadata-only
 * read that returns where the payload starts, so the bytes can be fetched later.
 */
package com.mf4.blocks

import com.mf4.io.{BinarySource, Cursor}

final case class DzBlock(
  header: BlockHeader,
  originalType: String,
  zipType: Int,
  zipParameter: Long,
  originalDataLength: Long,
  dataLength: Long,
  compressed: Array[Byte]
)

final case class DzMeta(
  originalType: String,
  zipType: Int,
  zipParameter: Long,
  originalDataLength: Long,
  dataLength: Long,
  compressedOffset: Long
)

object DzBlock {
  def readMeta(src: BinarySource, address: Long): DzMeta = {
    val header = BlockHeader.read(src, address)
    // Reads just the 24 fixed bytes after the header; the payload itself is not loaded.
    val d = src.read(header.dataSectionOffset, 24)
    val c = new Cursor(d)
    val originalType = c.string(2)
    val zipType = c.u8()
    // One byte between zip type and parameter is read and discarded.
    val _ = c.u8()
    val zipParameter = c.u32()
    val originalDataLength = c.u64()
    val dataLength = c.u64()
    // compressed bytes start right after the 24 bytes of fixed fields
    DzMeta(originalType, zipType, zipParameter, originalDataLength, dataLength, header.dataSectionOffset + 24)
  }

  def read(src: BinarySource, address: Long): DzBlock = {
    val (header, _, data) = BlockHeader.readWithLinks(src, address)
    val c = new Cursor(data)
    val originalType = c.string(2)
    val zipType = c.u8()
    val _ = c.u8()
    val zipParameter = c.u32()
    val originalDataLength = c.u64()
    val dataLength = c.u64()
    // Rejects negative lengths and payloads past the block, so toInt and bytes stay in range; e.g.
    // 124 data bytes allow at most 100.
    if (dataLength < 0L || dataLength > data.length.toLong - 24L)
      throw new IllegalArgumentException(s"DZ block at $address: data length $dataLength exceeds block size")
    val compressed = c.bytes(dataLength.toInt)
    DzBlock(header, originalType, zipType, zipParameter, originalDataLength, dataLength, compressed)
  }
}

final case class DlBlock(
  header: BlockHeader,
  dlNext: Option[Long],
  dataLinks: Array[Long],
  count: Long
)

object DlBlock {
  def read(src: BinarySource, address: Long): DlBlock = {
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    // Link 0 is the next DL; an address of zero means the chain ends here.
    val dlNext = if (links.nonEmpty && links(0) != 0L) Some(links(0)) else None
    val c = new Cursor(data)
    val _ = c.u8()
    c.skip(3)
    val count = c.u32()
    // Links after the first are data blocks; zero addresses are dropped, so the array may hold
    // fewer than count.
    val dataLinks = (1 until links.length).map(i => links(i)).filter(_ != 0L).toArray
    DlBlock(header, dlNext, dataLinks, count)
  }
}

final case class HlBlock(
  header: BlockHeader,
  dlFirst: Option[Long],
  zipType: Int
)

object HlBlock {
  def read(src: BinarySource, address: Long): HlBlock = {
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    val c = new Cursor(data)
    // The first two data bytes are skipped; the zip type is the third byte.
    val _ = c.u16()
    val zipType = c.u8()
    val dlFirst = if (links.nonEmpty && links(0) != 0L) Some(links(0)) else None
    HlBlock(header, dlFirst, zipType)
  }
}
