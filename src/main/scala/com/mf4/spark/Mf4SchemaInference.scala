package com.mf4.spark

import com.mf4.model.{Mdf4Channel, Mdf4Group, ValueKind}
import org.apache.spark.sql.types._

/** Turns the metadata model into a concrete Spark schema. */
object Mf4SchemaInference {

  /** One column in the flattened (wide) DataFrame. */
  final case class WideColumn(name: String, channel: Mdf4Channel)

  /** Collect the channels that become columns of a group, de-duplicating names. */
  def wideColumns(group: Mdf4Group, opts: Mf4Options): Seq[WideColumn] = {
    val used = scala.collection.mutable.HashSet.empty[String]
    val out = scala.collection.mutable.ArrayBuffer.empty[WideColumn]

    def add(desired: String, ch: Mdf4Channel): Unit = {
      val name = uniqueName(desired, used)
      used += name
      out += WideColumn(name, ch)
    }

    // The master channel (time) comes first when present.
    group.master.foreach(m => add(opts.timeColumn, m))
    // Filtering before zipWithIndex means the fallback index counts only decodable channels, not
    // positions in dataChannels.
    group.dataChannels.filter(isDecodable).zipWithIndex.foreach { case (ch, i) =>
      val desired = if (ch.name.nonEmpty) ch.name else s"channel_$i"
      add(desired, ch)
    }
    out.toSeq
  }

  /** Spark type a decoded column is produced with. All numeric values -> Double. */
  def sparkType(ch: Mdf4Channel): DataType = ch.valueKind match {
    case ValueKind.Numeric    => DoubleType
    case ValueKind.StringKind => StringType
    case ValueKind.Binary     => BinaryType
  }

  private def isDecodable(ch: Mdf4Channel): Boolean =
    ch.isSupportedNumeric || ch.isString || ch.isBinary

  /** Wide (flattened) schema for a group. */
  def wideSchema(group: Mdf4Group, opts: Mf4Options): StructType =
    // Every column is nullable, the master included.
    StructType(wideColumns(group, opts).map(c => StructField(c.name, sparkType(c.channel), nullable = true)))

  /** Schema of the decoded CAN signal frame. */
  val canSignalSchema: StructType = StructType(Seq(
    StructField("timestamp", DoubleType, nullable = true),
    StructField("can_id", LongType, nullable = false),
    StructField("message", StringType, nullable = false),
    StructField("signal", StringType, nullable = false),
    StructField("value", DoubleType, nullable = true),
    StructField("value_text", StringType, nullable = true),
    StructField("unit", StringType, nullable = true)
  ))

  /** Schema of the long/tidy frame. */
  val longSchema: StructType = StructType(Seq(
    StructField("timestamp", DoubleType, nullable = true),
    StructField("group", IntegerType, nullable = false),
    StructField("channel", StringType, nullable = false),
    StructField("value", DoubleType, nullable = true),
    StructField("value_text", StringType, nullable = true),
    StructField("unit", StringType, nullable = true)
  ))

  /** Sanitized name, suffixed with `_N` when already taken. */
  private def uniqueName(desired: String, used: scala.collection.mutable.HashSet[String]): String = {
    val base = sanitize(desired)
    if (!used.contains(base)) return base
    var i = 1
    // Suffixes start at 1 and skip taken ones: "a.b" then "a b" both sanitize to "a_b", so the
    // second becomes "a_b_1".
    while (used.contains(s"${base}_$i")) i += 1
    s"${base}_$i"
  }

  private def sanitize(name: String): String =
    name.map(c => if (c == '.' || c == ' ' || c == ',' || c == ';') '_' else c) match {
      // Mapping keeps length, so only an empty input reaches this case.
      case s if s.isEmpty => "channel"
      case s              => s
    }
}
