package com.mf4.bus

import scala.collection.mutable
import java.nio.charset.StandardCharsets

import com.mf4.io.BinarySource

/** A single decoded signal within a CAN frame.
  *
  * The parser reads the ``BO_`` / ``SG_`` / ``VAL_`` lines of a DBC file.
  * Other features (multiplexed signals, BU_, …) are not handled.
  */
final case class CanSignal(
    name: String,
    startBit: Int,
    size: Int,
    littleEndian: Boolean,
    signed: Boolean,
    factor: Double,
    offset: Double,
    unit: String,
    valueTable: Map[Long, String])

final case class CanMessage(
    id: Long,
    extended: Boolean,
    name: String,
    dlc: Int,
    signals: Seq[CanSignal])

/** In-memory representation of a DBC database. */
final class Dbc(val messages: Vector[CanMessage]) extends Serializable {
  private val byId: Map[Long, CanMessage] =
    // If two messages share an id after masking, the later one wins.
    messages.map(m => (m.id & Dbc.IdMask) -> m).toMap

  def message(canId: Long): Option[CanMessage] =
    // Masking here lets callers pass an id with the extended flag still set.
    byId.get(canId & Dbc.IdMask)

  def isEmpty: Boolean = messages.isEmpty
}

object Dbc {
  private val IdMask  = 0x1fffffffL
  private val ExtendedFlag = 0x80000000L

  /** Parse DBC text into a [[Dbc]].  Only BO_, SG_ and VAL_ lines are
    * read; all other lines are skipped.  */
  def parse(text: String): Dbc = {
    val messages  = mutable.ArrayBuffer.empty[MutableMsg]
    var current   : Option[MutableMsg] = None
    val valTables = mutable.Map.empty[(Long, String), Map[Long, String]]

    text.linesIterator.foreach {
      case Bo(id, name, dlc, _) =>
        val raw = id.toLong
        // Bit 31 of the BO_ id marks an extended frame and is stripped from the stored id. For
        // example, 2147484672 (0x80000400) gives id 0x400 with extended set.
        val m = new MutableMsg(raw & IdMask,
                               (raw & ExtendedFlag) != 0L,
                               name,
                               dlc.toInt)
        messages += m
        current = Some(m)
      case Sg(name, start, size, order, sign, factor, offset, unit) =>
        // An SG_ line seen before any BO_ line is dropped.
        current.foreach { m =>
          m.signals += CanSignal(
            name        = name,
            startBit    = start.toInt,
            size        = size.toInt,
            littleEndian= (order == "1"),
            signed      = (sign == "-"),
            factor      = factor.toDouble,
            offset      = offset.toDouble,
            unit        = unit,
            valueTable  = Map.empty)
        }
      case Val(id, signal, rest) =>
        val table = ValPair.findAllMatchIn(rest).map { m =>
          m.group(1).toLong -> m.group(2)
        }.toMap
        // Tables are keyed by masked id and signal name and applied only after all lines are read,
        // so a VAL_ may appear before its BO_. A repeated VAL_ for the same signal replaces the
        // earlier one.
        valTables((id.toLong & IdMask) -> signal) = table
      case _ => ()
    }

    val finalized = messages.map { m =>
      val sigs = m.signals.map { s =>
        valTables.get(m.id -> s.name)
          .map(t => s.copy(valueTable = t))
          .getOrElse(s)
      }.toVector
      CanMessage(m.id, m.extended, m.name, m.dlc, sigs)
    }.toVector
    new Dbc(finalized)
  }

  /** Read a DBC file from the binary source and parse it. */
  def read(src: BinarySource): Dbc =
    // ISO-8859-1 maps every byte to one char, so decoding never fails.
    parse(new String(src.read(0L, src.size.toInt),
                     StandardCharsets.ISO_8859_1))

  // Regex patterns ---------------------------------------------------------

  private val Bo = """\s*BO_\s+(\d+)\s+(\w+)\s*:\s*(\d+)\s+(\w+).*""".r
  private val Sg = """\s*SG_\s+(\w+)\s*\w*\s*:\s*(\d+)\|(\d+)@([01])([+-])\s*\(([-+0-9.eE]+),([-+0-9.eE]+)\)\s*\[[^\]]*\]\s*"([^"]*)".*""".r
  private val Val = """\s*VAL_\s+(\d+)\s+(\w+)\s+(.*);\s*""".r
  private val ValPair = """(-?\d+)\s+"([^"]*)"""".r

  /** A message whose SG_ lines are still being collected. */
  final private class MutableMsg(val id: Long,
                                 val extended: Boolean,
                                 val name: String,
                                 val dlc: Int) {
    val signals = mutable.ArrayBuffer.empty[CanSignal]
  }
}
