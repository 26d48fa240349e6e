/*
 * Wraps a decoded sample as a number, text or raw bytes; only numbers convert to a real double,
 * others give NaN.
 */
package com.mf4.model

sealed trait MdfValue {
  def asDouble: Double
}
object MdfValue {
  final case class Num(value: Double) extends MdfValue { def asDouble: Double = value }
  final case class Text(value: String) extends MdfValue { def asDouble: Double = Double.NaN }
  final case class Bin(value: Array[Byte]) extends MdfValue { def asDouble: Double = Double.NaN }

  def num(d: Double): MdfValue = Num(d)
}
