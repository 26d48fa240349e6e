package com.mf4.blocks

import com.mf4.io.{BinarySource, Cursor}
import com.mf4.blocks.Mdf4Constants.{CgFlags, ChannelType}

/** Reads the optional link at `i` (`None` if absent or the null link 0). */
private object LinkOps {
  def opt(links: Array[Long], i: Int): Option[Long] =
    // An index past the end of a short link table yields None instead of throwing.
    if (i < links.length && links(i) != 0L) Some(links(i)) else None
}

/** Header Block (HD). Fixed links: 0 hdDgFirst, 1 hdFhFirst,
  * 2 hdCaFirst, 3 hdChFirst, 4 hdAtFirst, 5 hdMdComment. Data: start time
  * (ns), timezone offset (min), DST offset (min), time-quality, flags. */
final case class HdBlock(
    header: BlockHeader,
    /** First Data Group, if any. */
    dgFirst: Option[Long],
    /** First File History, if any. */
    fhFirst: Option[Long],
    /** File comment (MD), if any. */
    mdComment: Option[Long],
    /** Recording start, ns since 1970-01-01 UTC. */
    startTimeNs: Long,
    /** Timezone offset in minutes (informational; time is already UTC). */
    tzOffsetMin: Int
)

object HdBlock:
  def read(src: BinarySource, address: Long): HdBlock =
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    // Start time comes first, then the offset. The offset's sign is kept by the Short step, so a
    // stored 0xFFC4 becomes -60 minutes, not 65476.
    val c = new Cursor(data)
    val startTimeNs = c.u64()
    // The offset is stored as a signed 16-bit value
    val tzOffsetMin = c.u16().toShort.toInt
    HdBlock(
      header,
      LinkOps.opt(links, 0), LinkOps.opt(links, 1), LinkOps.opt(links, 5),
      startTimeNs, tzOffsetMin
    )

/** Data Group Block (DG). Fixed links: 0 dgDgNext,
  * 1 dgCgFirst, 2 dgDataFirst. Data: recordIdSize (u8). */
final case class DgBlock(
    header: BlockHeader,
    dgNext: Option[Long],
    cgFirst: Option[Long],
    /** Address of the DT/DV/DZ block, or of the first HL block. */
    data: Option[Long],
    /** Bytes used to encode a record ID prefix in the data (0, 1, 2 or 4). */
    recordIdSize: Int
):
  /** A DG without record-ID prefixes holds a single CG. */
  def isSorted: Boolean = recordIdSize == 0

object DgBlock:
  def read(src: BinarySource, address: Long): DgBlock =
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    // Only the first data byte is read; any further bytes are ignored.
    val recordIdSize = new Cursor(data).u8()
    DgBlock(
      header,
      LinkOps.opt(links, 0), LinkOps.opt(links, 1), LinkOps.opt(links, 2),
      recordIdSize
    )

/** Channel Group Block (CG). Fixed links: 0 cgCgNext,
  * 1 cgCnFirst, 2 cgTxAcqName, 3 cgSiAcqSource, 4 cgSrFirst, 5 cgMdComment. */
final case class CgBlock(
    header: BlockHeader,
    cgNext: Option[Long],
    /** First Channel Block (CN), if any. */
    cnFirst: Option[Long],
    /** Acquisition name text block, if any. */
    acqName: Option[Long],
    /** Record ID used when the DG uses record-ID prefixes. */
    recordId: Long,
    /** Number of records in this group. */
    cycleCount: Long,
    flags: Int,
    /** Data bytes per sample (record part without invalidation bytes). */
    dataBytes: Long,
    /** Invalidation bytes per sample. */
    invalBytes: Long
):
  def isVlsd: Boolean = (flags & CgFlags.Vlsd) != 0

  /** Fixed record size in bytes. Meaningless for a VLSD CG. */
  def recordLength: Int = (dataBytes + invalBytes).toInt

object CgBlock:
  def read(src: BinarySource, address: Long): CgBlock =
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    val c = new Cursor(data)
    val recordId = c.u64()
    val cycleCount = c.u64()
    val flags = c.u16()
    // The cursor reads in sequence, so the path separator and the 4 skipped bytes must still be
    // consumed. That puts dataBytes at data offset 24 and invalBytes at offset 28.
    c.u16() // path separator
    c.skip(4)
    val dataBytes = c.u32()
    val invalBytes = c.u32()
    CgBlock(
      header,
      LinkOps.opt(links, 0), LinkOps.opt(links, 1), LinkOps.opt(links, 2),
      recordId, cycleCount, flags, dataBytes, invalBytes
    )

/** Channel Block (CN) (the fields needed for decoding).
  * Fixed links: 0 cnCnNext, 1 cnComposition, 2 cnTxName, 3 cnSiSource,
  * 4 cnCcConversion, 5 cnData, 6 cnMdUnit, 7 cnMdComment. */
final case class CnBlock(
    header: BlockHeader,
    cnNext: Option[Long],
    /** Channel name text block, if any. */
    txName: Option[Long],
    /** Conversion block (CC/CA), if any — absent means identity conversion. */
    ccConversion: Option[Long],
    /** VLSD signal-data block, for variable-length channels. */
    dataLink: Option[Long],
    /** Unit text block, if any. */
    unitLink: Option[Long],
    channelType: Int,
    /** Data type code. */
    dataType: Int,
    /** Bit offset within the first byte (0..7). */
    bitOffset: Int,
    /** Byte offset within the record. */
    byteOffset: Long,
    /** Number of bits the value occupies. */
    bitCount: Long,
    flags: Long,
    /** Invalidation-bit position within the invalidation bytes. */
    invalBitPos: Long
):
  /** Whether this is a master (time or angle) channel. */
  def isMaster: Boolean = ChannelType.isMaster(channelType)

  /** Whether an invalidation bit governs this channel's validity. */
  def hasInvalidationBit: Boolean = (flags & (1L << 1)) != 0

  /** Whether all values of this channel are flagged invalid. */
  def allValuesInvalid: Boolean = (flags & 0x01L) != 0

object CnBlock:
  /**
   * Besides link 0, only these links are kept; composition, source and comment are not read.
   */
  private val LinkName = 2
  private val LinkConversion = 4
  private val LinkData = 5
  private val LinkUnit = 6

  def read(src: BinarySource, address: Long): CnBlock =
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    val c = new Cursor(data)
    // Read order is fixed by the layout: type, sync type, data type and bit offset take one byte
    // each. Byte offset, bit count, flags and invalidation position follow as four 4-byte fields.
    val channelType = c.u8()
    c.u8() // sync type
    val dataType = c.u8()
    val bitOffset = c.u8()
    val byteOffset = c.u32()
    val bitCount = c.u32()
    val flags = c.u32()
    val invalBitPos = c.u32()
    CnBlock(
      header,
      LinkOps.opt(links, 0),
      LinkOps.opt(links, LinkName),
      LinkOps.opt(links, LinkConversion),
      LinkOps.opt(links, LinkData),
      LinkOps.opt(links, LinkUnit),
      channelType, dataType, bitOffset, byteOffset, bitCount, flags, invalBitPos
    )

/** Channel Conversion Block (CC) (value to physical). The
  * conversion-type code selects the formula; [[values]] holds the numeric
  * parameters and [[refs]] the referenced blocks (text labels, CN targets, or
  * a nested CC for the bilinear form). */
final case class CcBlock(
    header: BlockHeader,
    /** Conversion type code (ConversionType). */
    ccType: Int,
    /** Number of referenced blocks used by the conversion. */
    refCount: Int,
    /** Numeric conversion parameters. */
    values: Array[Double],
    /** Links to referenced blocks (text, channel, or nested CC). */
    refs: Array[Long]
)

object CcBlock:
  private val FixedLinks = 4

  def read(src: BinarySource, address: Long): CcBlock =
    val (header, links, data) = BlockHeader.readWithLinks(src, address)
    val c = new Cursor(data)
    val ccType = c.u8()
    c.u8() // precision
    c.u16() // flags
    val refCount = c.u16()
    val valCount = c.u16()
    c.f64() // physical range min
    c.f64() // physical range max
    // Array.fill calls c.f64() once per slot, in order, so the values follow straight after the
    // two range doubles. A valCount of 0 gives an empty array.
    val values = Array.fill(valCount)(c.f64())
    val refs =
      // Refs are the links after the four fixed ones. With refCount 3 and 7 links they are links
      // 4, 5 and 6. If fewer links exist than refCount asks for, refs comes back empty rather than
      // partial, while refCount keeps the stored value.
      if refCount > 0 && links.length >= FixedLinks + refCount then
        links.slice(FixedLinks, FixedLinks + refCount)
      else Array.emptyLongArray
    CcBlock(header, ccType, refCount, values, refs)
