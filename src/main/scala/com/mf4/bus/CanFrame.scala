package com.mf4.bus

/** Один CAN-кадр. */
final case class CanFrame(
  canId: Long,
  data: Array[Byte]     // уже обрезан по DLC, если есть
)
