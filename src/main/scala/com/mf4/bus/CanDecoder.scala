package com.mf4.bus

import com.mf4.model.MdfValue
import MdfValue._

/**
 * Decodes a CAN frame's data bytes into physical signal values using a DBC.
 * Bits are addressed with the little-endian rule (bit `i` = byte `i/8`, bit `i%8`).
 */
object CanDecoder {

  /** Decodes every signal of the message with the given CAN id applied to `data`. */
  def decode(dbc: Dbc, canId: Long, data: Array[Byte]): Seq[DecodedSignal] =
    dbc.message(canId) match {
      // An unknown CAN id gives an empty result, not an error.
      case None        => Nil
      case Some(msg)   => msg.signals.map { sig =>
        DecodedSignal(msg.name, sig.name, decodeSignal(sig, data), sig.unit)
      }
    }

  /** Decodes a single signal: raw integer → value-table text or `raw*factor+offset`. */
  def decodeSignal(sig: CanSignal, data: Array[Byte]): MdfValue = {
    val raw = rawValue(sig, data)
    // The value table is matched on the unscaled raw integer, so a listed raw value gives text and
    // is never scaled.
    sig.valueTable.get(raw) match {
      case Some(text) => Text(text)
      case None       => Num(raw * sig.factor + sig.offset)
    }
  }

  /** Extracts and (if signed) sign-extends the raw integer of a signal. */
  def rawValue(sig: CanSignal, data: Array[Byte]): Long = {
    val unsigned =
      if (sig.littleEndian) extractLE(data, sig.startBit, sig.size)
      else                  extractBE(data, sig.startBit, sig.size)
    // At size 64 the value already fills the Long, and `1L << 64` would wrap to 1 on the JVM.
    if (sig.signed && sig.size < 64) signExtend(unsigned, sig.size) else unsigned
  }

  private def bitOf(data: Array[Byte], bit: Int): Long = {
    val byteIndex = bit >> 3
    // Bits beyond the end of `data`, or at negative positions, read as 0, so a short frame decodes
    // its missing bytes as zeros instead of throwing.
    if (byteIndex < 0 || byteIndex >= data.length) 0
    else (data(byteIndex) >> (bit & 7)) & 1
  }

  /** Little-endian (Intel): bit j of the result is data bit `start + j`. */
  private def extractLE(data: Array[Byte], start: Int, size: Int): Long = {
    var result = 0L
    var j = 0
    while (j < size) {
      result |= bitOf(data, start + j) << j
      j += 1
    }
    result
  }

  /** Big-endian (Motorola): the most significant bit is at `start`; bits are
   *  read downwards within a byte, and after bit 0 of a byte reading continues
   *  at bit 7 of the next byte (`+15`). */
  private def extractBE(data: Array[Byte], start: Int, size: Int): Long = {
    var result = 0L
    var b = start
    var j = 0
    while (j < size) {
      result = (result << 1) | bitOf(data, b)
      // Example with start 7 and size 12: bits 7..0 of byte 0 are read, then 15..12 of byte 1.
      if ((b & 7) == 0) b += 15 else b -= 1
      j += 1
    }
    result
  }

  private def signExtend(raw: Long, size: Int): Long = {
    val signBit = 1L << (size - 1)
    // Example with size 4: raw 0b1100 (12) becomes -4.
    if ((raw & signBit) != 0) raw | ~((1L << size) - 1) else raw
  }
}
