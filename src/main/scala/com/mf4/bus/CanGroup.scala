package com.mf4.bus

import com.mf4.model._

/**
 * Without a length channel, frames keep the full DataBytes array untrimmed.
 */
final case class CanGroup(
  idChannel: Mdf4Channel,
  dataChannel: Mdf4Channel,
  lengthChannel: Option[Mdf4Channel]   // DLC / DataLength — «сколько реально байт»
)
