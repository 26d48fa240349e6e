package com.mf4.spark

/** How to lay out the signals of a channel group as DataFrame columns. */
sealed trait Mf4Mode

object Mf4Mode {
  /** One column per signal, one row per record. */
  case object Wide extends Mf4Mode

  /** One row per (record, signal). */
  case object Long extends Mf4Mode

  /**
   * The error message shows the trimmed, lower-cased value.
   */
  def parse(s: String): Mf4Mode = s.trim.toLowerCase match {
    case "wide" => Wide
    case "long" => Long
    case other  =>
      throw new IllegalArgumentException(s"Unknown mf4 mode '$other' (use 'wide' or 'long')")
  }
}

/** Parsed reader/writer options.
 *
 *  @param dbc                    optional DBC file; when set, raw CAN buffers can be decoded into
 *                                signal columns.
 */
final case class Mf4Options(
    mode: Mf4Mode,
    channelGroup: Int,
    timeColumn: String,
    includeInvalid: Boolean,
    maxRecordsPerPartition: Int,
    dbc: Option[String]) {

  /** True when a DBC is configured. */
  def canDecode: Boolean = dbc.isDefined
}

object Mf4Options {
  val ModeKey                  = "mode"
  val ChannelGroupKey          = "channelGroup"
  val TimeColumnKey            = "timeColumn"
  val IncludeInvalidKey        = "includeInvalid"
  val MaxRecordsPerPartitionKey = "maxRecordsPerPartition"
  val DbcKey                   = "dbc"

  val DefaultMaxRecordsPerPartition = 1000000

  /** Build options from an option map, matching keys case-insensitively. */
  def from(options: Map[String, String]): Mf4Options = {
    // Keys are lower-cased, so every lookup below must lower-case its constant too; if two keys
    // differ only in case, one silently overwrites the other.
    val lower = options.map { case (k, v) => k.toLowerCase -> v }
    // Malformed numbers or booleans throw rather than fall back, but a non-positive
    // maxRecordsPerPartition uses the default and an empty dbc counts as unset.
    Mf4Options(
      mode = lower.get(ModeKey.toLowerCase).map(Mf4Mode.parse).getOrElse(Mf4Mode.Wide),
      channelGroup = lower.get(ChannelGroupKey.toLowerCase).map(_.toInt).getOrElse(0),
      timeColumn = lower.getOrElse(TimeColumnKey.toLowerCase, "timestamp"),
      includeInvalid = lower.get(IncludeInvalidKey.toLowerCase).exists(_.toBoolean),
      maxRecordsPerPartition =
        lower.get(MaxRecordsPerPartitionKey.toLowerCase).map(_.toInt)
          .filter(_ > 0).getOrElse(DefaultMaxRecordsPerPartition),
      dbc = lower.get(DbcKey.toLowerCase).filter(_.nonEmpty))
  }
}
