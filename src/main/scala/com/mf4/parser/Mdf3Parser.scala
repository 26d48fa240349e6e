package com.mf4.parser

import java.nio.charset.StandardCharsets

import scala.collection.mutable

import com.mf4.blocks.{IdBlock, Mdf4Constants}
import com.mf4.io.{BinarySource, ByteReader}
import com.mf4.model._
import Mdf4Constants.{ChannelType, DataType => DT}

/** Parser for MDF 3.x files.
  *
  * The HDBLOCK follows directly after the IDBLOCK. From there the block chains
  * (DG→CG→CN) are walked and mapped onto the MDF 4 model. Big-endian files are
  * rejected.
  */
object Mdf3Parser {

  /** Codes of the MDF 3 format that are translated to their MDF 4 counterparts. */
  private object V3 {
    // CNBLOCK: `<signal_data_type>`
    val Unsigned = 0; val Signed = 1; val Float = 2; val Double = 3
    val String = 7; val ByteArray = 8
    val UnsignedBE = 9; val SignedBE = 10; val FloatBE = 11; val DoubleBE = 12
    val UnsignedLE = 13; val SignedLE = 14; val FloatLE = 15; val DoubleLE = 16

    // CCBLOCK: `<cc_type>`
    val CvNone = 0xFFFF
    val CvLinear = 0; val CvTabInterp = 1; val CvTab = 2
    val CvPoly = 6; val CvExp = 7; val CvLog = 8; val CvRat = 9
    val CvFormula = 10; val CvTabText = 11; val CvRangeText = 12

    // CNBLOCK: `<cn_type>`
    val ChMaster = 1
  }

  import V3._

  def parse(src: BinarySource): Mdf4File = {
    val id = IdBlock.read(src)
    // Rejected before any further read, because every helper below decodes little-endian.
    if (id.isBigEndian) throw new UnsupportedOperationException(
      "Big-endian MDF3 files are not supported")

    val hd     = block(src, Mdf4Constants.IdBlockSize)
    val dgFirst = link(hd, 4)
    Mdf4File(id, 0L, readGroups(src, dgFirst))
  }

  private def readGroups(src: BinarySource, dgFirst: Option[Long]): Seq[Mdf4Group] = {
    val out = Seq.newBuilder[Mdf4Group]
    var index = 0
    var dgId = 0
    var dgAddr = dgFirst
    val seenDg = mutable.HashSet.empty[Long]
    // The seen-set stops the walk at the first repeated address, so a cyclic DG chain ends instead
    // of looping forever. Chains of CG and CN are guarded the same way.
    while (dgAddr.isDefined && seenDg.add(dgAddr.get)) {
      val dg = block(src, dgAddr.get)
      val dgNext = link(dg, 4)
      val cgFirst = link(dg, 8)
      // DG<3>: <dg_data> at 0x10, number of record IDs at 0x16
      val dataPtr = link(dg, 16)
      val nRecId  = u16(dg, 22)

      val cgAddrs = Seq.newBuilder[Long]
      var a = cgFirst
      val seenCg = mutable.HashSet.empty[Long]
      while (a.isDefined && seenCg.add(a.get)) { cgAddrs += a.get; a = link(block(src, a.get), 4) }
      // All CG blocks of the DG are read up front, because every group built below needs the
      // layout of all of them.
      val cgInfos = cgAddrs.result().map(a => (a, block(src, a)))

      // Two record ids repeat the id byte after each record; that byte is kept as the record's
      // last byte, past its channels.
      val idAfter = if (nRecId == 2) 1 else 0
      // Each group gets the (record id, record size) pairs of every CG in the same DG, not only
      // its own.
      val layout = cgInfos.map { case (_, cg) => (u16(cg, 16).toLong, u16(cg, 20) + idAfter) }
      val sorted = nRecId == 0
      val recordIdSize = if (sorted) 0 else 1
      // The records of every CG of this DG are interleaved in its data, so the region spans all
      // of them; a sorted group has no record-id byte. For example, recSize 8, 1 id byte and
      // 1000 cycles give 9 * 1000 = 9000 bytes for one CG.
      val rawLen = cgInfos.map { case (_, g) => (u16(g, 20) + recordIdSize + idAfter).toLong * u32(g, 22) }.sum

      cgInfos.foreach { case (_, cg) =>
        // CG<3>: <cg_record_id> uint16 @0x10, record size uint16 @0x14,
        // cycle count uint32 @0x16, <cn_first> @0x08, <next_cg> @0x04
        val recordId  = u16(cg, 16).toLong
        val recSize   = u16(cg, 20) + idAfter
        val cycles    = u32(cg, 22)
        val cnFirst   = link(cg, 8)
        // Always false, since big-endian files never get past parse. The generic data types
        // therefore map to little-endian.
        val channels  = readChannels(src, cnFirst, idBigEndian = false)

        out += Mdf4Group(index, recordId, cycles, recSize, 0,
          channels, dataPtr, recordIdSize, sorted, isVlsd = false,
          dataGroupId = dgId, siblingLayout = layout, rawDataLength = Some(rawLen))
        // Counts groups across all DGs, while dgId counts DGs.
        index += 1
      }
      dgId += 1
      dgAddr = dgNext
    }
    out.result()
  }

  private def readChannels(src: BinarySource, first: Option[Long],
                           idBigEndian: Boolean): Seq[Mdf4Channel] = {
    val out = Seq.newBuilder[Mdf4Channel]
    var addr = first
    val seenCn = mutable.HashSet.empty[Long]
    while (addr.isDefined && seenCn.add(addr.get)) {
      val cn = block(src, addr.get)
      out += toChannel(src, cn, idBigEndian)
      addr = link(cn, 4)
    }
    out.result()
  }

  private def toChannel(src: BinarySource, cn: Array[Byte],
                        globalBE: Boolean): Mdf4Channel = {
    // CN<3> links: <next_cn> @0x04, <cc_conversion> @0x08 (u32)
    val ccAddr = link(cn, 8)

    val chType = u16(cn, 24)                 // 1 = master
    val shortName = cstr(cn, 26, 32)

    // "Start Offset (Bits)" is split into a byte offset and the remaining bit offset.
    val startOffsetBits = u16(cn, 186)
    val nBits    = u16(cn, 188)
    val sigType  = u16(cn, 190)

    // The additional byte offset @0xE2 only exists in blocks of at least 228 bytes.
    val size = u16(cn, 2)
    val addlByteOffset = if (size >= 228) u16(cn, 226) else 0

    // `<long_name_addr>` (u32) @0xDA only exists in blocks of at least 222 bytes;
    // otherwise or when empty the short name is used.
    val longNameAddr = if (size >= 222) link(cn, 218) else None
    val name = longNameAddr.map(readText(src, _)).filter(_.nonEmpty).getOrElse(shortName)

    val (conversion, unit) = ccAddr.map(readCc(src, _)).getOrElse((Conversion.Identity, ""))

    val dataType = mapDataType(sigType, globalBE)
    // Example: startOffsetBits 19 with no additional offset gives byte 2, bit 3.
    val byteOffset = addlByteOffset + (startOffsetBits / 8)
    val bitOffset = startOffsetBits % 8

    Mdf4Channel(
      name,
      Some(unit).filter(_.nonEmpty),
      if (chType == ChMaster) ChannelType.Master else ChannelType.FixedLength,
      dataType,
      bitOffset,
      byteOffset,
      nBits,
      chType == ChMaster,
      false,
      0,
      false,
      false,
      false,
      None,
      ValueKind.of(dataType, conversion),
      conversion
    )
  }

  /** `SignalDataType` of the CN — *not* the conversion type. */
  private def mapDataType(v3: Int, globalBE: Boolean): Int =
    if (v3 == Unsigned)                      { if (globalBE) DT.UintBE else DT.UintLE }
    else if (v3 == UnsignedLE)                 DT.UintLE
    else if (v3 == UnsignedBE)                 DT.UintBE
    else if (v3 == Signed)                   { if (globalBE) DT.IntBE else DT.IntLE }
    else if (v3 == SignedLE)                   DT.IntLE
    else if (v3 == SignedBE)                   DT.IntBE
    else if (v3 == Float || v3 == Double)    { if (globalBE) DT.FloatBE else DT.FloatLE }
    else if (v3 == FloatLE || v3 == DoubleLE)  DT.FloatLE
    else if (v3 == FloatBE || v3 == DoubleBE)  DT.FloatBE
    else if (v3 == String)                     DT.StringSbc
    else if (v3 == ByteArray)                  DT.ByteArray
    else                                       DT.UintLE

  /** Read an MDF 3 conversion block; returns the conversion and its unit. */
  private def readCc(src: BinarySource, addr: Long): (Conversion, String) = {
    val cc = block(src, addr)
    // CC<3>: <cc_unit[20]> @0x16, <cc_type> uint16 @0x2A, <cc_size> uint16 @0x2C,
    // <cc_val> from 0x2E
    val unit     = cstr(cc, 22, 20)
    val convType = u16(cc, 42)
    val sizeInfo = u16(cc, 44)
    val base     = 46

    val conv: Conversion =
      if (convType == CvNone) {
        Conversion.Identity
      } else if (convType == CvLinear) {
        Conversion.Linear(f64(cc, base), f64(cc, base + 8))
      } else if (convType == CvTabInterp || convType == CvTab) {
        val n    = entries(cc, base, 16, sizeInfo)
        val keys = Array.tabulate(n)(i => f64(cc, base + i * 16))
        val vals = Array.tabulate(n)(i => f64(cc, base + i * 16 + 8))
        // Interpolation is used only for CvTabInterp. CvTab maps keys to values without it.
        Conversion.ValueToValue(keys, vals, convType == CvTabInterp)
      } else if (convType == CvRat && blockLen(cc) >= base + 48) {
        // only blocks holding all six coefficients; shorter ones fall through to Identity
        Conversion.Rational(Array.tabulate(6)(i => f64(cc, base + i * 8)))
      } else if (convType == CvFormula) {
        // The formula text runs from base to the first NUL or the block end.
        Conversion.Algebraic(cstr(cc, base, blockLen(cc) - base))
      } else if (convType == CvTabText) {
        val n     = entries(cc, base, 40, sizeInfo)
        val keys  = Array.tabulate(n)(i => f64(cc, base + i * 40))
        val texts = Array.tabulate(n)(i => cstr(cc, base + i * 40 + 8, 32))
        Conversion.ValueToText(keys, texts, "")
      } else if (convType == CvRangeText) {
        // Entries of 20 bytes: lower, upper and a link to the TX block of the text. The first
        // entry holds only the default text; its bounds are ignored.
        val n      = entries(cc, base, 20, sizeInfo)
        val texts  = Array.tabulate(n)(i => link(cc, base + i * 20 + 16).map(readText(src, _)).getOrElse(""))
        val lowers = Array.tabulate(n)(i => f64(cc, base + i * 20)).drop(1)
        val uppers = Array.tabulate(n)(i => f64(cc, base + i * 20 + 8)).drop(1)
        Conversion.ValueRangeToText(lowers, uppers, texts.drop(1), texts.headOption.getOrElse(""))
      } else {
        // other conversion types are not supported and are treated as Identity
        Conversion.Identity
      }
    (conv, unit)
  }

  private def readText(src: BinarySource, addr: Long): String = {
    val tx = block(src, addr)
    // Skips the 4-byte block header. The text ends at the first NUL or the block end.
    cstr(tx, 4, blockLen(tx) - 4)
  }

  // ---- low-level helpers -----------------------------------------------------

  private def block(src: BinarySource, addr: Long): Array[Byte] = {
    // The size field is the u16 at offset 2 of the 4-byte header. The max keeps the header
    // readable when a block declares a size below 4.
    val head = src.read(addr, 4)
    val size = ByteReader.u16le(head, 2)
    src.read(addr, math.max(size, 4))
  }
  private def blockLen(b: Array[Byte]): Int = b.length
  private def entries(b: Array[Byte], base: Int, stride: Int, count: Int): Int =
    // Clamps the declared entry count to the entries that fit in the block. For example, a
    // 100-byte block with base 46 and stride 16 holds (100-46)/16 = 3 entries, so a count of 5
    // yields 3. A block shorter than base yields 0.
    math.min(count, math.max(0, (blockLen(b) - base) / stride))
  private def u16(b: Array[Byte], o: Int): Int  = ByteReader.u16le(b, o)
  private def u32(b: Array[Byte], o: Int): Long = ByteReader.u32le(b, o)
  private def f64(b: Array[Byte], o: Int): Double =
    java.lang.Double.longBitsToDouble(ByteReader.i64le(b, o))
  private def link(b: Array[Byte], o: Int): Option[Long] = {
    // An address of 0 means no linked block.
    val v = ByteReader.u32le(b, o); if (v != 0L) Some(v) else None
  }
  private def cstr(b: Array[Byte], o: Int, len: Int): String = {
    val end = math.min(o + len, b.length)
    var i = o
    while (i < end && b(i) != 0) i += 1
    // ISO-8859-1 maps each byte to exactly one char, so no byte sequence is rejected.
    new String(b, o, i - o, StandardCharsets.ISO_8859_1)
  }
}
