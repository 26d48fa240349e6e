package com.mf4.model

import com.mf4.blocks.IdBlock
import com.mf4.blocks.Mdf4Constants.DataType

/**
 * The format-level model of an MDF4 file: channels, groups of equally-laid-out
 * records, and the file itself. Immutable; safe to share.
 */

/** Everything needed to locate and interpret one channel's samples within a record. */
final case class Mdf4Channel(
  name: String,
  unit: Option[String],
  channelType: Int,
  dataType: Int,
  bitOffset: Int,
  byteOffset: Int,
  bitCount: Int,
  isMaster: Boolean,
  hasInvalidationBit: Boolean,
  invalBitPos: Int,
  allValuesInvalid: Boolean,
  isVirtual: Boolean,
  isVlsd: Boolean,
  signalDataAddress: Option[Long],
  /** How a value is produced from the raw element: numeric, text or binary. */
  valueKind: ValueKind,
  conversion: Conversion
) {
  /**
   * Looks only at dataType, not at valueKind.
   */
  def isSupportedNumeric: Boolean = DataType.isSupportedNumeric(dataType)
  def isString: Boolean           = valueKind == ValueKind.StringKind
  def isBinary: Boolean           = valueKind == ValueKind.Binary

  /** Number of record bytes this channel's bit field spans. */
  def byteWidth: Int = (bitOffset + bitCount + 7) / 8

  /** Exclusive end byte offset within the record data section. */
  def endByte: Int = byteOffset + byteWidth
}

/**
 * One data-block group: a run of equally-laid-out records plus the layout needed to
 * slice them out of the data section.
 *
 * A group is either *simple* (`isVlsd == false`: fixed `recordLength`) or a *VLSD*
 * group (`isVlsd == true`: variable-length records).
 */
final case class Mdf4Group(
  index: Int,
  recordId: Long,
  cycleCount: Long,
  dataBytes: Int,
  invalBytes: Int,
  channels: Seq[Mdf4Channel],
  dataAddress: Option[Long],
  recordIdSize: Int,
  sorted: Boolean,
  /** True for a VLSD group. */
  isVlsd: Boolean,
  /** Identifier of the owning data group. */
  dataGroupId: Int,
  /** Per-member layout pairs, in chain order. */
  siblingLayout: Seq[(Long, Int)],
  /** The known raw data length, when declared. */
  rawDataLength: Option[Long] = None
) {
  /** Total bytes per record (data + invalidation). */
  def recordLength: Int = dataBytes + invalBytes

  /**
   * Returns the first master in channel order when several are flagged, and None when none is.
   */
  def master: Option[Mdf4Channel] = channels.find(_.isMaster)
  /**
   * Drops every master-flagged channel, not only the one master returns, and keeps the rest in
   * order.
   */
  def dataChannels: Seq[Mdf4Channel] = channels.filterNot(_.isMaster)

  /**
   * True iff this is a simple group whose channels are all numeric, text or binary.
   */
  def isFullyDecodable: Boolean =
    // VLSD groups are never fully decodable, whatever their channels. A simple group with no
    // channels counts as decodable, since forall on an empty Seq is true.
    !isVlsd && channels.forall(c => c.isSupportedNumeric || c.isString || c.isBinary)
}

/** The whole decoded file. Read-only. */
final case class Mdf4File(
  id: IdBlock,
  startTimeNs: Long,
  groups: Seq[Mdf4Group]
) {
  /**
   * An index outside 0 until groupCount throws IndexOutOfBoundsException rather than yielding
   * None.
   */
  def group(i: Int): Mdf4Group = groups(i)
  def groupCount: Int          = groups.length
}
