package com.mf4.model

import com.mf4.blocks.{CcBlock, Mdf4Constants => MC}

/**
 * In-memory, callable representation of a channel's conversion rule (CCBLOCK).
 * Built once from a [[CcBlock]] and then applied to raw values.
 */
sealed trait Conversion {
  def apply(raw: Double): MdfValue
  def isIdentity: Boolean = false
  def isTextual: Boolean  = false
}

object Conversion {

  case object Identity extends Conversion {
    def apply(raw: Double): MdfValue = MdfValue.Num(raw)
    override def isIdentity: Boolean = true
  }

  /** phys = offset + factor * raw */
  final case class Linear(offset: Double, factor: Double) extends Conversion {
    def apply(raw: Double): MdfValue      = MdfValue.Num(offset + factor * raw)
    override def isIdentity: Boolean      = offset == 0.0 && factor == 1.0
  }

  /**
   * Table lookup over `keys`: linear interpolation when `interpolate` is set,
   * otherwise the value of the nearest key; clamps outside the range.
   */
  final case class ValueToValue(keys: Array[Double], values: Array[Double], interpolate: Boolean)
      extends Conversion {
    def apply(raw: Double): MdfValue = MdfValue.Num(compute(raw))

    private def compute(raw: Double): Double = {
      val ks = keys; val vs = values; val n = ks.length
      // An empty table passes raw through unchanged.
      if (n == 0)             return raw
      if (raw <= ks(0))       return vs(0)
      if (raw >= ks(n - 1))   return vs(n - 1)
      var lo = 0
      var hi = n - 1
      // Keys must be sorted ascending. The loop keeps ks(lo) <= raw < ks(hi) and stops when the
      // two indices are adjacent.
      while (hi - lo > 1) {
        val mid = (lo + hi) >>> 1
        if (ks(mid) <= raw) lo = mid else hi = mid
      }
      // ks(lo) <= raw <= ks(hi)
      if (!interpolate) {
        // Ties go to the lower key. With keys 0 and 10 and raw 5, vs(lo) is returned.
        if (raw - ks(lo) <= ks(hi) - raw) vs(lo) else vs(hi) // round: nearest key
      } else {
        val span = ks(hi) - ks(lo)
        // A zero span comes from duplicate keys. It returns vs(lo) instead of dividing by zero.
        if (span == 0.0) vs(lo) else vs(lo) + (vs(hi) - vs(lo)) * (raw - ks(lo)) / span
      }
    }
  }

  /** p1..p6 for (p1 x^2 + p2 x + p3) / (p4 x^2 + p5 x + p6). */
  final case class Rational(p: Array[Double]) extends Conversion {
    def apply(raw: Double): MdfValue = {
      val x = raw
      val num = p(0) * x * x + p(1) * x + p(2)
      val den = p(3) * x * x + p(4) * x + p(5)
      // A zero denominator yields NaN rather than an infinity.
      MdfValue.Num(if (den == 0.0) Double.NaN else num / den)
    }
  }

  final case class Algebraic(formula: String) extends Conversion {
    /**
     * Compiled once per instance, not once per value.
     */
    private val fn: Double => Double = FormulaEval.compile(formula)
    def apply(raw: Double): MdfValue = MdfValue.Num(fn(raw))
  }

  final case class ValueToText(keys: Array[Double], texts: Array[String], default: String)
      extends Conversion {
    override def isTextual: Boolean = true
    def apply(raw: Double): MdfValue = {
      var i = 0
      while (i < keys.length) {
        // Exact equality is used, and the first matching key wins.
        if (raw == keys(i)) return MdfValue.Text(texts(i))
        i += 1
      }
      MdfValue.Text(default)
    }
  }

  final case class ValueRangeToText(lowers: Array[Double], uppers: Array[Double],
                                    texts: Array[String], default: String) extends Conversion {
    override def isTextual: Boolean = true
    def apply(raw: Double): MdfValue = {
      var i = 0
      while (i < lowers.length) {
        // Both bounds are inclusive, and the first matching range wins when ranges overlap.
        if (raw >= lowers(i) && raw <= uppers(i)) return MdfValue.Text(texts(i))
        i += 1
      }
      MdfValue.Text(default)
    }
  }

  /**
   * Build a Conversion from a parsed [[CcBlock]]. `resolveText` resolves a CC
   * text/formula reference to its string, used for algebraic and
   * text-mapping conversions.
   */
  def fromCc(cc: CcBlock, resolveText: Long => String): Conversion = {
    val ct = MC.ConversionType
    cc.ccType match {
      case ct.Identity => Identity
      case ct.Linear if cc.values.length >= 2 => Linear(cc.values(0), cc.values(1))
      case ct.Rational if cc.values.length >= 6 => Rational(cc.values.take(6))
      case ct.Algebraic if cc.refs.nonEmpty =>
        val f = resolveText(cc.refs(0))
        // An empty formula falls back to passing raw through.
        if (f.nonEmpty) Algebraic(f) else Identity
      case (ct.ValueToValueInterp | ct.ValueToValueNoInterp) if cc.values.length >= 2 =>
        // collect skips a trailing single value left over by grouped(2).
        val pairs = cc.values.grouped(2).collect { case Array(k, v) => (k, v) }.toArray
        ValueToValue(pairs.map(_._1), pairs.map(_._2), interpolate = cc.ccType == ct.ValueToValueInterp)
      case ct.ValueToText if cc.refs.length >= 1 && cc.values.length >= 1 =>
        // The last ref is the default text, so only refs.length - 1 keys get texts. With 3 values
        // and 3 refs, n = 2 and the third value is ignored.
        val n = math.min(cc.values.length, cc.refs.length - 1)
        ValueToText(cc.values.take(n), (0 until n).map(i => resolveText(cc.refs(i))).toArray, resolveText(cc.refs.last))
      case ct.ValueRangeToText if cc.refs.length >= 1 && cc.values.length >= 2 =>
        // Values are lower/upper pairs, so an odd trailing value is dropped.
        val n = math.min(cc.values.length / 2, cc.refs.length - 1)
        ValueRangeToText(
          (0 until n).map(i => cc.values(2 * i)).toArray,
          (0 until n).map(i => cc.values(2 * i + 1)).toArray,
          (0 until n).map(i => resolveText(cc.refs(i))).toArray,
          resolveText(cc.refs.last))
      case _ => Identity // unsupported or incomplete blocks: pass raw through
    }
  }
}
