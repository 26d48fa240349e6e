package com.mf4.spark

import com.mf4.bus.{CanBus, CanDecoder, CanGroup, Dbc}
import com.mf4.model.{Mdf4Group, MdfValue}
import com.mf4.parser.GroupData
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.unsafe.types.UTF8String

/**
 * Maps decoded channel values into Catalyst [[InternalRow]]s. Spark internal representation
 * requires the [[UTF8String]] string type and numerics as raw boxed values (never
 * `java.lang.String` / scala value classes directly).
 *
 * Compliance notes:
 *  - Missing / invalidated samples surface as SQL NULL (via [[GroupData.value]] respecting the
 *    invalidation bits unless `includeInvalid` is set).
 */
object Mf4RowBuilder {

  /** Builds wide-layout rows for one group. `requiredNames` selects and orders the output
   *  columns (Spark's column pruning); a lookup of each name in `byName` resolves the
   *  channel, so only the requested channels are decoded. Unknown names fail. */
  def wide(
    gd: GroupData,
    group: Mdf4Group,
    opts: Mf4Options,
    requiredNames: Array[String])
    : Iterator[InternalRow] = {
    // With duplicate column names, `toMap` keeps the last channel.
    val byName = Mf4SchemaInference.wideColumns(group, opts).map(c => c.name -> c.channel).toMap
    val channels = requiredNames.map { n =>
      byName.getOrElse(n, throw new IllegalStateException(s"Unknown column '$n' for group ${group.index}"))
    }
    // When `includeInvalid` is set, invalidated samples are returned instead of becoming NULL.
    val respectInvalid = !opts.includeInvalid
    (0 until gd.cycleCount).iterator.map { cycle =>
      // Each row gets a fresh array, so no two rows share storage.
      val values = new Array[Any](channels.length)
      var k = 0
      while (k < channels.length) {
        values(k) = cell(gd.value(cycle, channels(k), respectInvalid))
        k += 1
      }
      new GenericInternalRow(values)
    }
  }

  // The full long-layout schema, in order; indices select the Catalyst fields for pruning.
  private val LongOrder =
    Array("timestamp", "group", "channel", "value", "value_text", "unit")

  /** Builds long-layout rows: one record per (cycle, data channel) for the selected group,
   *  projected to `requiredNames` (column pruning). */
  def long(
    gd: GroupData,
    group: Mdf4Group,
    opts: Mf4Options,
    requiredNames: Array[String])
    : Iterator[InternalRow] = {
    // An unknown name maps to -1 here, so the projection below fails with an out-of-bounds error
    // rather than yielding a row.
    val requiredIdx = requiredNames.map(LongOrder.indexOf(_))
    val respectInvalid = !opts.includeInvalid
    val master = group.master
    // Channels that are neither supported numeric nor string, such as binary ones, never produce
    // long-layout rows.
    val dataChannels = group.dataChannels.filter(c => c.isSupportedNumeric || c.isString).toArray
    // Boxed once through `Any` and shared by every row of this group.
    val groupBox: Any = group.index
    (0 until gd.cycleCount).iterator.flatMap { cycle =>
      // The timestamp is read once per cycle and shared by all of its channel rows.
      val ts: Any = master.flatMap(m => gd.value(cycle, m, respectInvalid)).map(v => Double.box(v.asDouble)).orNull
      dataChannels.iterator.map { ch =>
        val decoded = gd.value(cycle, ch, respectInvalid)
        // Each row holds either `value` or `value_text`, and the other one is null.
        val full: Array[Any] = Array(
          ts,
          groupBox,
          UTF8String.fromString(ch.name),
          decoded.collect { case MdfValue.Num(v) => Double.box(v) }.orNull,
          decoded.collect { case MdfValue.Text(s) => UTF8String.fromString(s) }.orNull,
          ch.unit.map(UTF8String.fromString).orNull)
        val projected = new Array[Any](requiredIdx.length)
        var k = 0
        while (k < requiredIdx.length) { projected(k) = full(requiredIdx(k)); k += 1 }
        new GenericInternalRow(projected)
      }
    }
  }

  // The full CAN-signal schema, in order; indices select the Catalyst fields for pruning.
  private val CanOrder =
    Array("timestamp", "can_id", "message", "signal", "value", "value_text", "unit")

  /** Decodes the CAN frame of each cycle with `dbc` and yields one row per decoded signal,
   *  projected to `requiredNames` (column pruning). Cycles without a frame yield no rows. */
  def canSignals(
    gd: GroupData,
    group: Mdf4Group,
    canGroup: CanGroup,
    dbc: Dbc,
    opts: Mf4Options,
    requiredNames: Array[String])
    : Iterator[InternalRow] = {
    // An unknown name maps to -1 here, so the projection below fails with an out-of-bounds error
    // rather than yielding a row.
    val requiredIdx = requiredNames.map(CanOrder.indexOf(_))
    val respectInvalid = !opts.includeInvalid
    val master = group.master
    (0 until gd.cycleCount).iterator.flatMap { cycle =>
      CanBus.frameAt(gd, canGroup, cycle) match {
        case None => Iterator.empty
        case Some(frame) =>
          // Read once per frame and shared by all of its signal rows; this is null when the group
          // has no master or the sample is invalid.
          val ts: Any = master.flatMap(m => gd.value(cycle, m, respectInvalid)).map(v => Double.box(v.asDouble)).orNull
          // Boxed once per frame and shared by all of its signal rows.
          val idBox: Any = frame.canId
          // A frame whose signals the decoder yields none for adds no rows.
          CanDecoder.decode(dbc, frame.canId, frame.data).iterator.map { sig =>
            val full: Array[Any] = Array(
              ts,
              idBox,
              UTF8String.fromString(sig.message),
              UTF8String.fromString(sig.name),
              sig.value match { case MdfValue.Num(v) => v; case _ => null },
              sig.value match { case MdfValue.Text(s) => UTF8String.fromString(s); case _ => null },
              if (sig.unit.nonEmpty) UTF8String.fromString(sig.unit) else null)
            val projected = new Array[Any](requiredIdx.length)
            var k = 0
            while (k < requiredIdx.length) { projected(k) = full(requiredIdx(k)); k += 1 }
            new GenericInternalRow(projected)
          }
      }
    }
  }

  /**
   * A missing or invalid sample (None) becomes SQL NULL.
   */
  private def cell(v: Option[MdfValue]): Any = v match {
    case Some(MdfValue.Num(d))  => d                          // java.lang.Double is allowed as-is
    case Some(MdfValue.Text(s)) => UTF8String.fromString(s)
    case Some(MdfValue.Bin(b))  => b                          // Array[Byte] for BinaryType
    case None                   => null
  }
}
