package com.mf4.parser

import com.mf4.io.BinarySource
import com.mf4.model.{Mdf4Channel, Mdf4Group, MdfValue}

/** Decoded samples for one data group, exposing channels as columns. */
final class GroupData private (
    val group: Mdf4Group,
    private val records: Array[Byte],
    private val vlsdData: Map[Int, Array[Byte]],
    val baseCycle: Int) {

  private val recordLen: Int = group.recordLength
  val cycleCount: Int =
    // Integer division drops a partial trailing record, e.g. 100 bytes with recordLen 12 gives 8
    // cycles.
    if (recordLen <= 0) 0 else records.length / recordLen

  /** Value of `ch` at within-group cycle `cycle`. */
  def value(cycle: Int, ch: Mdf4Channel, respectInvalid: Boolean = true): Option[MdfValue] =
    if (ch.isVirtual)
      // No record bytes at all; the value is a pure function of the global
      // record index, recovered by adding the segment offset back.
      Some(ch.conversion(baseCycle + cycle))
    else
      // A VLSD channel's signal data is looked up by its byte offset, and null is passed when
      // there is none.
      RecordDecoder
        .decode(records, cycle * recordLen, group, ch, respectInvalid,
          vlsdData.getOrElse(ch.byteOffset, null))

  def column(ch: Mdf4Channel): Array[Option[MdfValue]] =
    Array.tabulate(cycleCount)(value(_, ch))

  def doubleColumn(ch: Mdf4Channel): Array[Option[Double]] =
    column(ch).map(_.map(_.asDouble))
}

object GroupData {

  def read(src: BinarySource, group: Mdf4Group): GroupData = {
    val raw = DataBlockReader.readGroupAll(src, group)
    // A sorted group's body holds only this group's records. An unsorted one
    // interleaves the records of the sibling groups sharing the same DG, so it
    // is demultiplexed by record id and this group's stream is picked out.
    val records =
      if (group.sorted) raw
      else
        DataGroupDemux
          .demux(raw, group.recordIdSize, group.siblingLayout.toMap)
          .getOrElse(group.recordId, Array.emptyByteArray)
    fromBytes(src, group, records)
  }

  /** Decode from an already de-multiplexed record stream. */
  def fromBytes(
      src: BinarySource,
      group: Mdf4Group,
      records: Array[Byte],
      baseCycle: Int = 0): GroupData = {
    // VLSD channels without a signal data address get no entry and so decode with null signal
    // data.
    val vlsd = group.channels.iterator
      .filter(_.isVlsd)
      .flatMap(ch =>
        ch.signalDataAddress.map(a => ch.byteOffset -> DataBlockReader.readAll(src, Some(a))))
      .toMap
    new GroupData(group, records, vlsd, baseCycle)
  }
}
