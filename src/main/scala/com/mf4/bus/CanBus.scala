package com.mf4.bus

import com.mf4.model._
import com.mf4.parser.GroupData

/** Детектор CAN-групп и чтение CAN-кадров. */
object CanBus {

  /** Найти CAN-группу: есть программные канал ID и канал сырых байт DataBytes. */
  def detect(group: Mdf4Group): Option[CanGroup] = {
    val id   = group.channels.find(c => c.name.endsWith(".ID") || c.name == "ID")
    val data = group.channels.find(c => c.name.endsWith(".DataBytes") || c.name == "DataBytes")
    // A group counts as CAN only when both ID and DataBytes are found; length is optional.
    for { i <- id; d <- data }
      yield CanGroup(i, d,
        group.channels.find(c => c.name.endsWith(".DataLength") || c.name.endsWith(".DataBytesLength")
          || c.name.endsWith(".DLC")))
  }

  /** CAN-кадр на индексе сэмпла `cycle`; байты обрезаются по каналу длины, если он есть. */
  def frameAt(gd: GroupData, cg: CanGroup, cycle: Int): Option[CanFrame] = {
    val id  = gd.value(cycle, cg.idChannel).map(_.asDouble.toLong)
    // A data value that is not binary yields no frame.
    val raw = gd.value(cycle, cg.dataChannel).collect { case MdfValue.Bin(b) => b }
    for { canId <- id; bytes <- raw }
      yield {
        val n = cg.lengthChannel.flatMap(c => gd.value(cycle, c)).map(_.asDouble.toInt)
        val out = n match {
          // Length only shortens: 3 on 8 bytes keeps 3; 12 or negative keeps all 8.
          case Some(len) if len >= 0 && len < bytes.length => bytes.take(len)
          case _                                           => bytes
        }
        CanFrame(canId, out)
      }
  }
}
