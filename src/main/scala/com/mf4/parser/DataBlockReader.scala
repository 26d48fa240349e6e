package com.mf4.parser

import java.util.Arrays
import java.util.zip.Inflater

import scala.collection.mutable

import com.mf4.blocks.Mdf4Constants.{ID_DL, ID_DT, ID_DZ, ID_HL, ID_SD, ZipType}
import com.mf4.blocks.{BlockHeader, DlBlock, DzBlock, DzMeta, HlBlock}
import com.mf4.io.BinarySource
import com.mf4.model.Mdf4Group

/**
 * Resolves a channel group's raw record data, transparently following the MDF
 * data-container chain rooted at the group's `dataAddress`:
 *
 *   - `##DT` / `##SD` — raw bytes in the header's data section
 *   - `##DZ` — a single compressed block (Deflate, optionally behind a
 *     transposition — see [[DzBlock]])
 *   - `##DL` — a (linked) list of fragments, each resolved recursively
 *   - `##HL` — a header-list indirection wrapping a `##DL`
 */
object DataBlockReader {

  /**
   * Resolve the `##DT`/`##SD`/`##DZ`/`##DL`/`##HL` chain rooted at
   * `dataAddress` into one contiguous byte array (empty when the address is
   * absent).
   */
  def readAll(src: BinarySource, dataAddress: Option[Long]): Array[Byte] =
    dataAddress match {
      case None       => Array.emptyByteArray
      case Some(addr) => resolve(src, addr)
    }

  /** Identifier marking a synthetic [[DataBlock]] that spans the whole group region. */
  private val RawId = "RAW"

  /** The contiguous data region of a channel group: `rawDataLength` bytes at
   *  `dataAddress` (empty when the address is absent or the length is not
   *  positive). Falls back to [[readAll]] when `rawDataLength` is absent. */
  def readGroupAll(src: BinarySource, group: Mdf4Group): Array[Byte] =
    group.rawDataLength match {
      case Some(len) =>
        group.dataAddress match {
          // A missing address or non-positive length both yield an empty region.
          case Some(a) if len > 0 => src.read(a, len.toInt)
          case _                  => Array.emptyByteArray
        }
      case None => readAll(src, group.dataAddress)
    }

  /**
   * The group's data region as a list of blocks. When `rawDataLength` is known
   * it is a single synthetic block spanning the whole contiguous region
   * ([0, rawDataLength), read or decompressed in one call); otherwise it is the
   * `##DT`/`##DZ`/`##DL`/`##HL` chain as returned by [[blockList]].
   */
  def groupBlocks(src: BinarySource, group: Mdf4Group): Vector[DataBlock] =
    group.rawDataLength match {
      case Some(len) =>
        // The synthetic block's address is the data itself, not a block header, and it always
        // starts at logical offset 0.
        group.dataAddress.map(a => Vector(DataBlock(a, RawId, 0L, len.toInt))).getOrElse(Vector.empty)
      case None => blockList(src, group.dataAddress)
    }

  /**
   * A leaf data block within a channel's logical data stream: either a raw
   * `##DT`/`##SD` section read in place, or a single compressed `##DZ` block
   * whose [[logicalLength]] is its decompressed size. The logical region
   * `[logicalStart, logicalEnd)` is the concatenation of the group's blocks in
   * chain order. Produced by [[blockList]] and decompressed on demand by
   * [[decompressBlock]].
   */
  final case class DataBlock(address: Long, id: String, logicalStart: Long, logicalLength: Int) {
    def logicalEnd: Long = logicalStart + logicalLength
  }

  /**
   * Walk the group's data chain collecting [[DataBlock]]s in logical (chain)
   * order. `##DT`/`##SD` contribute their raw section length; `##DZ` contributes
   * its uncompressed (original) length — decompressed on demand. Descends
   * through `##DL` lists and the `##HL` wrapper.
   */
  def blockList(src: BinarySource, dataAddress: Option[Long]): Vector[DataBlock] = {
    val leaves = Vector.newBuilder[(Long, String, Int)]
    val visited = mutable.HashSet.empty[Long]

    /** Record a list block address, rejecting chains that loop back on themselves. */
    def markVisited(addr: Long): Unit =
      // Only DL and HL addresses are recorded, so a list block reached twice throws. A leaf
      // reached twice is simply listed twice.
      if (!visited.add(addr)) throw new IllegalStateException(s"Cyclic data block chain at offset $addr")

    /** Recursive worker appending `(address, id, length)` leaves. */
    def walk(addr: Long): Unit = {
      val header = BlockHeader.read(src, addr)
      header.id match {
        case ID_DT | ID_SD => leaves += ((addr, header.id, toLength(header.dataSectionSize, "Data section size")))
        case ID_DZ =>
          val m = DzBlock.readMeta(src, addr)
          leaves += ((addr, header.id, toLength(m.originalDataLength, "DZ original length")))
        case ID_DL =>
          markVisited(addr)
          var cur: Option[DlBlock] = Some(DlBlock.read(src, addr))
          while (cur.isDefined) {
            val dl = cur.get
            for (a <- dl.dataLinks) walk(a)
            // The next DL is marked before it is read, so a loop is caught before it is parsed
            // again.
            cur = dl.dlNext.map { n => markVisited(n); DlBlock.read(src, n) }
          }
        case ID_HL => markVisited(addr); HlBlock.read(src, addr).dlFirst.foreach(a => walk(a))
        case other => throw new IllegalStateException(s"Unexpected data block id '$other' at offset $addr")
      }
    }

    dataAddress.foreach(walk(_))
    // Logical starts are a running sum in chain order. Lengths 100 and 50 give starts 0 and 100,
    // and a total of 150.
    var start = 0L
    leaves.result().map { case (a, id, len) =>
      val b = DataBlock(a, id, start, len)
      start += len
      b
    }
  }

  /** Total logical (uncompressed) byte length of a block list. */
  def totalLength(blocks: Vector[DataBlock]): Long =
    // This holds because blocks are contiguous and in order, so the last end equals the sum of all
    // lengths.
    if (blocks.isEmpty) 0L else blocks.last.logicalEnd

  /**
   * The uncompressed bytes of one [[DataBlock]]: raw `##DT`/`##SD` data is read
   * in place, a `##DZ` is inflated (and transposition-reversed when present).
   */
  def decompressBlock(src: BinarySource, block: DataBlock): Array[Byte] =
    block.id match {
      // No header is read, because the RAW address already points at the bytes.
      case RawId => src.read(block.address, block.logicalLength) // synthetic whole-group region
      case ID_DT | ID_SD =>
        // DataBlock keeps the block address, so the header is re-read to find where its data
        // section starts.
        val off = BlockHeader.read(src, block.address).dataSectionOffset
        src.read(off, block.logicalLength)
      case ID_DZ => val m = DzBlock.readMeta(src, block.address); inflateDz(m, src.read(m.compressedOffset, toLength(m.dataLength, "DZ data length")))
      case other => throw new IllegalStateException(s"Cannot decompress block '$other'")
    }

  /**
   * Read logical bytes `[from, until)` from a [[DataBlock]] chain, touching only
   * the blocks that overlap the range: raw blocks are read in place, `##DZ`
   * blocks inflated on demand.
   */
  def readRange(src: BinarySource, blocks: Vector[DataBlock], from: Long, until: Long): Array[Byte] = {
    val length = (until - from).toInt
    if (length <= 0) return Array.emptyByteArray
    val out = new Array[Byte](length)
    var i = 0
    while (i < blocks.length) {
      val b = blocks(i); i += 1
      // Half-open overlap test: a block ending exactly at `from`, or starting exactly at `until`,
      // is skipped.
      if (b.logicalEnd > from && b.logicalStart < until) {
        val ov0 = math.max(from, b.logicalStart); val ov1 = math.min(until, b.logicalEnd)
        // Both values fall within a block whose length is an Int, so narrowing cannot overflow.
        val inBlock = (ov0 - b.logicalStart).toInt; val n = (ov1 - ov0).toInt
        val bs = b.id match {
          case RawId => src.read(b.address + inBlock, n)
          case ID_DT | ID_SD =>
            val off = BlockHeader.read(src, b.address).dataSectionOffset
            src.read(off + inBlock, n)
          case _ =>
            // Every range touching a DZ block inflates the whole block. Repeated small reads of
            // the same block repeat that work.
            decompressBlock(src, b).slice(inBlock, inBlock + n) // inflate this DZ block fully
        }
        // The slice lands at its logical position relative to `from`, so blocks may be visited in
        // any overlap order.
        System.arraycopy(bs, 0, out, (ov0 - from).toInt, n)
      }
    }
    out
  }

  /** Resolve a data-container block at `addr` (`##DT`/`##SD`/`##DZ`/`##DL`/`##HL`) to bytes. */
  private def resolve(src: BinarySource, addr: Long): Array[Byte] =
    BlockHeader.read(src, addr).id match {
      case ID_DT | ID_SD => readRaw(src, addr)
      case ID_DZ         => decompress(DzBlock.read(src, addr))
      case ID_DL         => concatList(src, DlBlock.read(src, addr))
      case ID_HL         => HlBlock.read(src, addr).dlFirst.map(dl => concatList(src, DlBlock.read(src, dl))).getOrElse(Array.emptyByteArray)
      case other         => throw new IllegalStateException(s"Unexpected data block id '$other' at offset $addr")
    }

  /** Raw `##DT`/`##SD`: the data section following the header. */
  private def readRaw(src: BinarySource, addr: Long): Array[Byte] = {
    val header = BlockHeader.read(src, addr)
    // A non-positive size yields an empty array before the range check.
    if (header.dataSectionSize <= 0) Array.emptyByteArray
    else src.read(header.dataSectionOffset, toLength(header.dataSectionSize, "Data section size"))
  }

  /** Narrow a length read from the file to an array size, rejecting negative or oversized values. */
  private def toLength(value: Long, what: String): Int = {
    if (value < 0L || value > Int.MaxValue) throw new IllegalStateException(s"$what $value out of range")
    value.toInt
  }

  /** Concatenate, in link order, the resolved fragments of a (possibly linked) `##DL` chain. */
  private def concatList(src: BinarySource, first: DlBlock): Array[Byte] = {
    val parts = Array.newBuilder[Array[Byte]]
    val seen = mutable.HashSet.empty[Long]
    var current: Option[DlBlock] = Some(first)
    while (current.isDefined) {
      val dl = current.get
      for (addr <- dl.dataLinks) parts += resolve(src, addr)
      current = dl.dlNext.map { next =>
        // The first DL is not added to `seen`, so a loop back to it is caught one round later.
        if (!seen.add(next)) throw new IllegalStateException(s"Cyclic DL chain at offset $next")
        DlBlock.read(src, next)
      }
    }
    concat(parts.result())
  }

  /** Decompress a `##DZ`, reversing transposition when the zip type is `TransposeDeflate`. */
  private[parser] def decompress(dz: DzBlock): Array[Byte] = {
    val inflated = inflate(dz.compressed, toLength(dz.originalDataLength, "DZ original length"))
    dz.zipType match {
      case ZipType.Deflate => inflated
      case ZipType.TransposeDeflate =>
        untranspose(inflated, dz.zipParameter.toInt)
      case other => throw new IllegalStateException(s"Unsupported DZ zip type $other")
    }
  }

  /** As [[decompress]], but over an already-fetched compressed buffer (range-read path). */
  private def inflateDz(m: DzMeta, compressed: Array[Byte]): Array[Byte] = {
    val inflated = inflate(compressed, toLength(m.originalDataLength, "DZ original length"))
    m.zipType match {
      case ZipType.Deflate => inflated
      case ZipType.TransposeDeflate => untranspose(inflated, m.zipParameter.toInt)
      case other => throw new IllegalStateException(s"Unsupported DZ zip type $other")
    }
  }

  /** Inflate a zlib-wrapped deflate stream to exactly `expectedLen` bytes. */
  private def inflate(compressed: Array[Byte], expectedLen: Int): Array[Byte] = {
    if (expectedLen < 0) throw new IllegalStateException(s"Invalid DZ original length $expectedLen")
    val inflater = new Inflater()
    try {
      inflater.setInput(compressed)
      // The buffer grows with the actual output, up to the declared length.
      var out = new Array[Byte](math.min(expectedLen.toLong, math.max(compressed.length.toLong * 2L, 4096L)).toInt)
      var offset = 0
      while (!inflater.finished() && offset < expectedLen) {
        if (offset == out.length) {
          // Growth only happens when the buffer is full and offset is still below expectedLen, so
          // the new size is always larger and never exceeds the declared length.
          out = Arrays.copyOf(out, math.min(expectedLen.toLong, out.length.toLong * 2L).toInt)
        }
        val n = inflater.inflate(out, offset, out.length - offset)
        // A zero-byte step that still wants input or a dictionary means the stream is truncated.
        // Without this throw the loop would spin forever on the same offset.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new IllegalStateException("DZ stream ended before expected length")
        }
        offset += n
      }
      // This also rejects a stream that finishes early, and one that yields more data than
      // declared but was cut off at expectedLen.
      if (offset != expectedLen) {
        throw new IllegalStateException(s"DZ inflate produced $offset bytes, expected $expectedLen")
      }
      out
    } finally inflater.end()
  }

  /**
   * Reverse the MDF transposition applied before deflate: the first
   * `cols * rows` bytes were written column-major (read back row-major for the
   * original layout); any tail beyond `cols * rows` is copied verbatim.
   */
  private[parser] def untranspose(data: Array[Byte], cols: Int): Array[Byte] = {
    // With a non-positive column count the input array itself is returned, not a copy.
    if (cols <= 0) return data
    val m = data.length
    val rows = m / cols
    val block = rows * cols
    val out = new Array[Byte](m)
    var c = 0
    while (c < cols) {
      var r = 0
      val base = c * rows
      while (r < rows) {
        // Input is column-major, so column c, row r sits at c * rows + r. With 7 bytes and cols =
        // 3, rows = 2 and block = 6. Data index 1 (c=0, r=1) lands at out(3), and byte 6 is copied
        // as tail.
        out(r * cols + c) = data(base + r)
        r += 1
      }
      c += 1
    }
    if (block < m) System.arraycopy(data, block, out, block, m - block)
    out
  }

  private def concat(parts: Array[Array[Byte]]): Array[Byte] = {
    val total = parts.foldLeft(0)(_ + _.length)
    val out = new Array[Byte](total)
    var pos = 0
    var i = 0
    while (i < parts.length) {
      System.arraycopy(parts(i), 0, out, pos, parts(i).length)
      pos += parts(i).length
      i += 1
    }
    out
  }
}
