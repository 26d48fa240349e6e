/*
 * Builds MDF4 and MDF3 files byte by byte for the tests. Both writers append blocks to a Buf,
 * which puts each block at the next 8-byte boundary and returns its address. A block must
 * therefore exist before any block that links to it, so channel chains are built from the last
 * channel back to the first. `finish` writes the ID block and header last, into the space Buf
 * keeps free before its first block, and returns the bytes up to the end of the last block.
 */
package com.mf4

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.Deflater

/** Test-side writers of MDF4 and MDF3 bytes; blocks are appended and their addresses returned. */
object Le {
  /** `n` little-endian bytes filled by `f`. */
  def apply(n: Int)(f: ByteBuffer => Unit): Array[Byte] = {
    // The whole backing array is returned, so any byte `f` does not write stays zero; the writers
    // rely on this for every field they leave out.
    val b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); f(b); b.array
  }
  def deflate(raw: Array[Byte]): Array[Byte] = {
    val d = new Deflater(); d.setInput(raw); d.finish()
    // A single deflate call writes into a buffer of twice the input plus 64 bytes, and only the n
    // bytes it produced are kept.
    val out = new Array[Byte](raw.length * 2 + 64); val n = d.deflate(out); d.end(); out.take(n)
  }
}

class Buf(start: Int) {
  val bb: ByteBuffer = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN)
  var end: Int = start
  /**
   * Rounds the position up to a multiple of 8. For example, end 130 puts the block at 136 and
   * moves end to 136 plus its length; the aligned start is returned.
   */
  def put(bytes: Array[Byte]): Long = { val a = (end + 7) & ~7; bb.put(a, bytes); end = a + bytes.length; a.toLong }
  /**
   * Cuts the 1 MiB buffer at the written end, so the space reserved before `start` is included.
   */
  def bytes: Array[Byte] = java.util.Arrays.copyOf(bb.array, end)
  def id(version: String, number: Int): Unit = { bb.put(0, "MDF     ".getBytes); bb.put(8, version.getBytes); bb.putShort(28, number.toShort) }
}

/** A channel of the MDF4 writer; `cc`, `data` are block addresses (0 = none). */
case class Cn(name: String, dt: Int, byteOffset: Int, bitCount: Int, bitOffset: Int = 0, cnType: Int = 0,
              unit: String = "", cc: Long = 0L, flags: Int = 0, invalBitPos: Int = 0, data: Long = 0L)

class Mdf4Writer {
  private val HdAt = 64
  /**
   * The first block starts at 168: the 64-byte ID block, then the header's 24-byte head, six links
   * and 32 data bytes, all written by finish.
   */
  val buf = new Buf(HdAt + 24 + 6 * 8 + 32)

  def block(id: String, links: Seq[Long], data: Array[Byte]): Long =
    // Each MDF4 block starts with four id bytes, four zero bytes, the total length (24 + 8 per
    // link + data), the link count and the links; the data section follows.
    buf.put(Le(24 + links.length * 8)(b => { b.put(id.getBytes); b.putInt(0); b.putLong(24L + links.length * 8 + data.length)
      b.putLong(links.length); links.foreach(l => b.putLong(l)) }) ++ data)

  def tx(s: String): Long = block("##TX", Nil, s.getBytes(UTF_8) :+ 0.toByte)
  def dt(raw: Array[Byte], id: String = "##DT"): Long = block(id, Nil, raw)
  /** A DZ of `raw`; `cols > 0` transposes the first whole rows before deflate. */
  def dz(raw: Array[Byte], cols: Int = 0): Long = {
    // With cols = 3 and 10 bytes, rows is 3: the first 9 bytes are stored column by column, and
    // the clone keeps the tenth byte where it was.
    val rows = if (cols > 0) raw.length / cols else 0
    val t = raw.clone()
    for (r <- 0 until rows; c <- 0 until cols) t(c * rows + r) = raw(r * cols + c)
    val z = Le.deflate(t)
    // The data section holds the original type DT, a 1 when the bytes are transposed, the column
    // count, the original length and the compressed length, followed by the deflated bytes.
    block("##DZ", Nil, Le(24)(b => { b.put("DT".getBytes).put((if (cols > 0) 1 else 0).toByte).put(0.toByte)
      b.putInt(cols); b.putLong(raw.length); b.putLong(z.length) }) ++ z)
  }
  def dl(parts: Seq[Long], next: Long = 0L): Long = block("##DL", next +: parts, Le(8)(_.putInt(0).putInt(parts.length)))
  def hl(dl: Long): Long = block("##HL", Seq(dl), Le(8)(_.putShort(0).put(0.toByte)))
  def cc(ccType: Int, vals: Seq[Double] = Nil, refs: Seq[Long] = Nil): Long =
    // Four empty links come before the text references; the data holds the type, the reference and
    // value counts, two zero doubles and then the values.
    block("##CC", Seq(0L, 0L, 0L, 0L) ++ refs, Le(24 + 8 * vals.length)(b => {
      b.put(ccType.toByte).put(0.toByte).putShort(0).putShort(refs.length.toShort).putShort(vals.length.toShort)
      b.putDouble(0).putDouble(0); vals.foreach(v => b.putDouble(v)) }))

  private def cn(c: Cn, next: Long): Long =
    // The arguments are evaluated before `block` runs, so the name and unit TX blocks are placed
    // before the channel that links to them.
    block("##CN", Seq(next, 0L, tx(c.name), 0L, c.cc, c.data, if (c.unit.isEmpty) 0L else tx(c.unit), 0L),
      Le(72)(b => { b.put(c.cnType.toByte).put(0.toByte).put(c.dt.toByte).put(c.bitOffset.toByte)
        b.putInt(c.byteOffset).putInt(c.bitCount).putInt(c.flags).putInt(c.invalBitPos) }))

  /** A CG whose channels are chained in the given order. */
  def cg(chs: Seq[Cn], cycles: Long, dataBytes: Int, invalBytes: Int = 0, recordId: Long = 0,
         flags: Int = 0, next: Long = 0L): Long = {
    // foldRight writes the last channel first, with next 0, and each earlier channel links to the
    // one written just before it; the result is the address of the first channel.
    val first = chs.foldRight(0L)((c, nxt) => cn(c, nxt))
    block("##CG", Seq(next, first, 0L, 0L, 0L, 0L), Le(32)(b => { b.putLong(recordId).putLong(cycles).putShort(flags.toShort)
      b.putShort(0).putInt(0).putInt(dataBytes).putInt(invalBytes) }))
  }
  def dg(cgFirst: Long, data: Long, recIdSize: Int = 0, next: Long = 0L): Long =
    block("##DG", Seq(next, cgFirst, data, 0L), Le(8)(_.put(recIdSize.toByte)))

  /** The file: ID block and HD at 64 pointing at the first DG. */
  def finish(dgFirst: Long, unfinalized: Int = 0): Array[Byte] = {
    buf.id("4.10    ", 410); buf.bb.putShort(60, unfinalized.toShort)
    val hd = Le(24 + 48)(b => { b.put("##HD".getBytes).putInt(0).putLong(24 + 48 + 32).putLong(6).putLong(dgFirst) })
    buf.bb.put(HdAt, hd); buf.bb.putLong(HdAt + 72, 1000000000L)
    buf.bytes
  }

  /** A sorted, single-CG data group of plain records. */
  def group(chs: Seq[Cn], records: Seq[Array[Byte]], invalBytes: Int = 0, next: Long = 0L): Long =
    // Every record is taken to be as long as the first. Its data bytes are that length minus the
    // invalidation bytes, and an empty record list fails at `head`.
    dg(cg(chs, records.length, records.head.length - invalBytes, invalBytes), dt(records.flatten.toArray), next = next)
}

/** A channel of the MDF3 writer: `sigType` is the MDF3 data type code. */
case class Cn3(name: String, sigType: Int, bitStart: Int, bits: Int, master: Boolean = false, cc: Long = 0L, longName: String = "")

class Mdf3Writer {
  val buf = new Buf(64 + 164)
  private def block(id: String, size: Int)(f: ByteBuffer => Unit): Long =
    // An MDF3 block starts with two id bytes and its size as a short; links are stored as 32-bit
    // ints.
    buf.put(Le(size)(b => { b.put(id.getBytes).putShort(size.toShort); f(b) }))
  def raw(bytes: Array[Byte]): Long = buf.put(bytes)
  /** A CC with unit, type and parameters (plain doubles, or text-table rows of 40 bytes). */
  def cc(unit: String, ccType: Int, count: Int, params: Array[Byte]): Long =
    // The unit goes at 22, and the type, count and parameters at 42.
    block("CC", 46 + params.length)(b => { b.position(22); b.put(unit.getBytes); b.position(42)
      b.putShort(ccType.toShort).putShort(count.toShort).put(params) })
  def tx(s: String): Long = block("TX", 4 + s.length + 1)(_.put(s.getBytes))
  private def cn(c: Cn3, next: Long): Long = {
    // The long-name TX is written first so its address can be stored at 218.
    val ln = if (c.longName.isEmpty) 0L else tx(c.longName)
    // The short at 24 is 1 for the master channel, and the name starts at 26.
    block("CN", 228)(b => { b.putInt(next.toInt).putInt(c.cc.toInt); b.position(24); b.putShort(if (c.master) 1 else 0)
      b.put(c.name.getBytes); b.position(186); b.putShort(c.bitStart.toShort).putShort(c.bits.toShort).putShort(c.sigType.toShort)
      b.position(218); b.putInt(ln.toInt) })
  }
  def cg(chs: Seq[Cn3], recordId: Int, recSize: Int, cycles: Int, next: Long = 0L): Long = {
    val first = chs.foldRight(0L)((c, nxt) => cn(c, nxt))
    block("CG", 26)(_.putInt(next.toInt).putInt(first.toInt).putInt(0).putShort(recordId.toShort)
      .putShort(chs.length.toShort).putShort(recSize.toShort).putInt(cycles))
  }
  def dg(cgFirst: Long, data: Long, nCg: Int, nRecIds: Int, next: Long = 0L): Long =
    block("DG", 28)(_.putInt(next.toInt).putInt(cgFirst.toInt).putInt(0).putInt(data.toInt)
      .putShort(nCg.toShort).putShort(nRecIds.toShort))
  def finish(dgFirst: Long): Array[Byte] = {
    buf.id("3.30    ", 330)
    // The header stores its own size, 164, and the address of the first DG at 68.
    buf.bb.put(64, Le(8)(_.put("HD".getBytes).putShort(164).putInt(dgFirst.toInt)))
    buf.bytes
  }
}
