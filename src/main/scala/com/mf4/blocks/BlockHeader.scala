package com.mf4.blocks

import com.mf4.io.{BinarySource, ByteReader}
import Mdf4Constants.*

/**
 * Generic block header present at the start of every MDF block.
 *
 * @param id     4-character block identifier, e.g. "##HD"
 * @param length total byte size of the block including this header
 * @param linkCount  number of 8-byte link entries after the header
 * @param address    file offset of this block (not part of the on-disk format; aids navigation)
 */
case class BlockHeader(id: String, length: Long, linkCount: Long, address: Long):
  /** File offset of the first data byte following all links. */
  def dataSectionOffset: Long = address + BlockHeaderSize + linkCount * 8L

  /** Byte size of the data section (block length minus header and links). */
  def dataSectionSize: Long = length - (dataSectionOffset - address)

  /** File offset of link i (0-based). */
  def linkOffset(i: Int): Long = address + BlockHeaderSize + i.toLong * 8L

object BlockHeader:
  def read(src: BinarySource, address: Long): BlockHeader =
    val b = src.read(address, BlockHeaderSize)
    BlockHeader(
      id = ByteReader.fixedString(b, 0, 4),
      length = ByteReader.i64le(b, 8),
      linkCount = ByteReader.i64le(b, 16),
      address = address
    )

  /** Read header and link section together; returns (header, links, data bytes). */
  def readWithLinks(src: BinarySource, address: Long): (BlockHeader, Array[Long], Array[Byte]) =
    val h = read(src, address)
    // Caps linkCount so linkCount * 8 fits in an Int for the conversions below; a negative count
    // would move offsets backwards.
    require(h.linkCount >= 0L && h.linkCount <= Int.MaxValue / 8,
      s"Invalid link count ${h.linkCount} in block ${h.id} at offset $address")
    // The block must at least cover its header and links, e.g. 3 links need 48 bytes; otherwise
    // dataSectionSize goes negative.
    require(h.length >= BlockHeaderSize.toLong + h.linkCount * 8L,
      s"Invalid block length ${h.length} in block ${h.id} at offset $address")
    // The data section is read into a single byte array, which Int indexing limits.
    require(h.dataSectionSize <= Int.MaxValue.toLong,
      s"Data section of block ${h.id} at offset $address is too large: ${h.dataSectionSize}")
    val linkBytes = {
      val n = (h.linkCount * 8L).toInt
      if n == 0 then Array.emptyByteArray
      else src.read(address + BlockHeaderSize, n)
    }
    val links = Array.tabulate(h.linkCount.toInt)(i => ByteReader.i64le(linkBytes, i * 8))
    val data  = {
      val n = h.dataSectionSize.toInt
      // After the length check n is never negative; zero means the block has no data, so nothing
      // is read.
      if n <= 0 then Array.emptyByteArray
      else src.read(h.dataSectionOffset, n)
    }
    (h, links, data)
