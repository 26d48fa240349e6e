package com.mf4.model

import com.mf4.blocks.Mdf4Constants.DataType

/**
 * Classification of how a channel's raw samples should be accessed.
 */
sealed trait ValueKind

object ValueKind {
  case object Numeric extends ValueKind
  case object StringKind extends ValueKind
  case object Binary extends ValueKind

  /**
   * Determine the value kind from dataType + conversion metadata.
   * The conversion type takes precedence: any textual conversion means string.
   */
  def of(dataType: Int, conversion: Conversion): ValueKind = {
    // Conversion-level textual wins
    if (conversion.isTextual) return StringKind

    // Channel data type as fallback
    dataType match {
      case DataType.StringSbc | DataType.StringUtf8 |
           DataType.StringUtf16LE | DataType.StringUtf16BE =>
        StringKind
      // CANopen date and time are classed Binary, so their bytes are never read as numbers.
      case DataType.ByteArray | DataType.MimeSample | DataType.MimeStream |
           DataType.CanopenDate | DataType.CanopenTime =>
        Binary
      // Every other code, including unrecognised ones, falls through to Numeric.
      case _ =>
        Numeric
    }
  }
}
