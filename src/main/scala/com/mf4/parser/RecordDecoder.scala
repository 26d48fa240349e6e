package com.mf4.parser

import java.nio.charset.Charset

import com.mf4.blocks.Mdf4Constants.DataType
import com.mf4.model.{Mdf4Channel, Mdf4Group, MdfValue, ValueKind}

/**
 * Decodes one channel's value from a record's raw byte slice. Integers are read
 * bit-exact via shift/mask (no byte-aligned simplification), floats honour the
 * 32/64-bit width, and strings use the charset implied by the data type.
 */
object RecordDecoder {

  /**
   * Decodes the channel value, or None when the record's invalidation flag marks
   * the value invalid (per-record invalidation bit or the channel
   * all-values-invalid flag). Pass `respectInvalid = false` to get the raw value
   * regardless. `signalData` is the (decompressed) SD block of a VLSD group; for a
   * variable-length channel the record carries an offset into it.
   *
   * @param record        the record's data-section bytes
   * @param recordStart   offset of this record within `record`
   * @param group         the group whose invalidation layout applies
   */
  def decode(
    record: Array[Byte],
    recordStart: Int,
    group: Mdf4Group,
    ch: Mdf4Channel,
    respectInvalid: Boolean = true,
    signalData: Array[Byte] = null
  ): Option[MdfValue] = {
    // A channel flagged all-values-invalid returns None without touching the record bytes.
    if (respectInvalid) {
      if (ch.allValuesInvalid) return None
      if (isInvalid(record, recordStart, group, ch)) return None
    }
    val base = recordStart + ch.byteOffset
    // VLSD is checked before numeric types, so its fixed bytes are taken as an offset, never as a
    // value.
    if (ch.isVlsd) return decodeVlsd(record, base, ch, signalData)
    // Only numeric values go through the channel conversion. Strings and binary values are
    // returned unconverted.
    if (DataType.isSupportedNumeric(ch.dataType)) Some(ch.conversion(numericRaw(record, base, ch)))
    else if (isStringType(ch.dataType)) Some(MdfValue.Text(decodeString(record, base, ch.byteWidth, ch.dataType)))
    else Some(MdfValue.Bin(record.slice(base, base + ch.byteWidth)))
  }

  private def isStringType(dt: Int): Boolean =
    dt >= DataType.StringSbc && dt <= DataType.StringUtf16BE

  /**
   * Reads the raw (pre-conversion) numeric of an integer/float channel at `base`.
   * Callers must guarantee `DataType.isSupportedNumeric(ch.dataType)`.
   */
  def numericRaw(record: Array[Byte], base: Int, ch: Mdf4Channel): Double =
    if (DataType.isFloat(ch.dataType)) decodeFloat(record, base, ch) else decodeInteger(record, base, ch)

  /**
   * Decodes a variable-length-signal-data channel. The fixed bytes at `base` are read
   * as a little-endian offset into the (decompressed) `signalData`; a 4-byte LE length
   * prefix there gives the payload, which is text or raw bytes per the channel's value
   * kind. Returns None without signal data or when the offset/length is out of range.
   */
  private def decodeVlsd(record: Array[Byte], base: Int, ch: Mdf4Channel, signalData: Array[Byte]): Option[MdfValue] = {
    if (signalData == null) return None
    // For example, bitCount 64 gives an 8-byte offset field.
    val offBytes = ch.bitCount / 8 // offset field width in bytes, little-endian
    val offset = readBytesAsLong(record, base, offBytes, bigEndian = false)
    // The 4-byte length prefix must fit after the offset. The sum is a Long, so it cannot overflow
    // Int.
    if (offset < 0 || offset + 4 > signalData.length) return None

    val len = readBytesAsLong(signalData, offset.toInt, 4, bigEndian = false).toInt // u32 LE
    val start = offset.toInt + 4
    // A u32 length with its top bit set turns negative after toInt and is rejected here. The
    // toLong keeps start + len from overflowing.
    if (len < 0 || start.toLong + len > signalData.length) return None

    ch.valueKind match {
      case ValueKind.Binary => Some(MdfValue.Bin(signalData.slice(start, start + len)))
      case _                => Some(MdfValue.Text(decodeString(signalData, start, len, ch.dataType)))
    }
  }

  private def decodeString(bytes: Array[Byte], base: Int, len: Int, dataType: Int): String = {
    val charset: Charset = stringCharset(dataType)
    // MDF strings are commonly NUL-padded to the channel width; truncate at the
    // first NUL or the padding becomes stray control characters.
    val raw = new String(bytes, base, math.min(len, bytes.length - base), charset)
    val nul = raw.indexOf(0)
    (if (nul >= 0) raw.substring(0, nul) else raw).trim
  }

  private def stringCharset(dataType: Int): Charset = dataType match {
    case DataType.StringUtf8     => java.nio.charset.StandardCharsets.UTF_8
    case DataType.StringUtf16LE  => java.nio.charset.StandardCharsets.UTF_16LE
    case DataType.StringUtf16BE  => java.nio.charset.StandardCharsets.UTF_16BE
    // Any other string type is decoded as ISO-8859-1, one character per byte.
    case _                       => java.nio.charset.StandardCharsets.ISO_8859_1
  }

  private def isInvalid(record: Array[Byte], recordStart: Int, group: Mdf4Group, ch: Mdf4Channel): Boolean = {
    if (!ch.hasInvalidationBit || group.invalBytes <= 0) return false
    // Invalidation bytes follow the data bytes in each record. For example, invalBitPos 10 gives
    // byte dataBytes + 1 and mask 0x04.
    val invalByteIndex = recordStart + group.dataBytes + ch.invalBitPos / 8
    val mask = 1 << (ch.invalBitPos % 8)
    (record(invalByteIndex) & mask) != 0
  }

  private def decodeFloat(record: Array[Byte], base: Int, ch: Mdf4Channel): Double = {
    val bo = DataType.isBigEndian(ch.dataType)
    ch.bitCount match {
      // A 4-byte pattern is reinterpreted as an IEEE float. Any width other than 32 or 64 throws.
      case 32 => java.lang.Float.intBitsToFloat(readBytesAsLong(record, base, 4, bo).toInt).toDouble
      case 64 => java.lang.Double.longBitsToDouble(readBytesAsLong(record, base, 8, bo))
      case n  => throw new IllegalArgumentException(s"Unsupported float bit count $n for channel '${ch.name}'")
    }
  }

  private def decodeInteger(record: Array[Byte], base: Int, ch: Mdf4Channel): Double = {
    val bo = DataType.isBigEndian(ch.dataType)
    val signed = DataType.isSigned(ch.dataType)
    // Bytes needed to cover the bitfield (bitOffset is applied as a shift).
    val nBytes = (ch.bitOffset + ch.bitCount + 7) / 8
    var raw = readBytesAsLong(record, base, nBytes, bo)
    raw = raw >>> ch.bitOffset
    // At 64 bits the mask is skipped: a JVM shift by 64 is a shift by 0, so 1L << 64 - 1 would be
    // 0 and clear everything.
    if (ch.bitCount < 64) raw &= (1L << ch.bitCount) - 1L
    if (signed && ch.bitCount < 64) {
      val signBit = 1L << (ch.bitCount - 1)
      // Sign extension: with bitCount 12, raw 0x800 has its upper 52 bits set and becomes -2048.
      if ((raw & signBit) != 0) raw |= ~((1L << ch.bitCount) - 1L)
    }
    // An unsigned 64-bit value with its top bit set is negative as a Long, so it is converted
    // separately.
    if (!signed && ch.bitCount == 64 && raw < 0) unsignedLongToDouble(raw) else raw.toDouble
  }

  private def readBytesAsLong(record: Array[Byte], base: Int, n: Int, bigEndian: Boolean): Long = {
    var v = 0L
    if (bigEndian) {
      var k = 0
      while (k < n) { v = (v << 8) | (record(base + k) & 0xFFL); k += 1 }
    } else {
      var k = n - 1
      // Little-endian starts from the last byte, so the first byte ends up least significant.
      while (k >= 0) { v = (v << 8) | (record(base + k) & 0xFFL); k -= 1 }
    }
    v
  }

  /**
   * Halving gives a non-negative Long, which is then doubled as a Double and gets the low bit
   * added back. For example, all ones gives (2^63 - 1) * 2 + 1 ≈ 1.8447e19.
   */
  private def unsignedLongToDouble(v: Long): Double =
    (v >>> 1) * 2.0 + (v & 1L)
}
