package com.mf4

import com.mf4.blocks.Mdf4Constants.{ChannelType => CT, ConversionType => CC, DataType => DT}
import com.mf4.io.BinarySource
import com.mf4.model.MdfValue
import com.mf4.parser.{GroupData, MdfParser}

/** MDF files the tests read, and a reader of decoded columns. */
object Samples {
  val time: Cn = Cn("t", DT.FloatLE, 0, 64, cnType = CT.Master, unit = "s")

  /** The example file. Group 0: time, speed (linear, km/h, invalid in record 2), gear (value to
    * text), driver (string). Group 1: CAN frames 0x100 (DLC 3), 0x200 and the unknown 0x7FF. */
  def sample(): Array[Byte] = {
    val w = new Mdf4Writer
    val frames = Seq((0.0, 0x100, 3, Seq(0xA0, 0x0F, 0x02, 0xEE)), (0.5, 0x200, 8, Seq(0xFF, 0x6A)), (1.0, 0x7FF, 8, Seq(1)))
    val can = w.group(Seq(time, Cn("CAN_DataFrame.ID", DT.UintLE, 8, 32), Cn("CAN_DataFrame.DLC", DT.UintLE, 12, 8),
      Cn("CAN_DataFrame.DataBytes", DT.ByteArray, 13, 64)),
      frames.map { case (ts, id, dlc, data) =>
        Le(21)(b => { b.putDouble(ts).putInt(id).put(dlc.toByte); data.foreach(x => b.put(x.toByte)) }) })
    val gear = w.cc(CC.ValueToText, Seq(0, 1, 2), Seq("N", "1", "2", "?").map(w.tx))
    val chs = Seq(time, Cn("speed", DT.UintLE, 8, 16, unit = "km/h", cc = w.cc(CC.Linear, Seq(0, 0.5)), flags = 2),
      Cn("gear", DT.UintLE, 10, 8, cc = gear), Cn("driver", DT.StringUtf8, 11, 64))
    val recs = Seq("ann", "bob", "cy", "dee").zipWithIndex.map { case (name, i) =>
      Le(20)(b => { b.putDouble(i / 10.0).putShort((100 + 20 * i).toShort).put(i.toByte).put(name.getBytes)
        b.put(19, (if (i == 2) 1 else 0).toByte) }) }
    w.finish(w.group(chs, recs, invalBytes = 1, next = can))
  }

  /** Unsorted MDF3: CG 1 (x: u8, 3 records) and CG 2 (y: u16, 2 records) interleaved. */
  def mdf3Unsorted(): Array[Byte] = {
    val w = new Mdf3Writer
    val data = w.raw(Array(1, 7, 2, 44, 1, 1, 8, 2, 144, 1, 1, 9).map(_.toByte))
    val y = w.cg(Seq(Cn3("y", 0, 0, 16)), 2, 2, 2)
    w.finish(w.dg(w.cg(Seq(Cn3("x", 0, 0, 8)), 1, 1, 3, next = y), data, 2, 1))
  }

  /** Channel name -> values of group `g` (Num as Double, Text as String, Bin as a byte list). */
  def read(bytes: Array[Byte], g: Int = 0, respectInvalid: Boolean = true): Map[String, Seq[Option[Any]]] = {
    val src = BinarySource.fromBytes(bytes)
    val group = MdfParser.parse(src).group(g)
    val gd = GroupData.read(src, group)
    group.channels.map(c => c.name -> (0 until gd.cycleCount).map(gd.value(_, c, respectInvalid).map {
      case MdfValue.Num(d) => d; case MdfValue.Text(s) => s; case MdfValue.Bin(b) => b.toList })).toMap
  }
}
