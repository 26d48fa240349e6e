/*
 * Decodes groups written by Mdf4Writer and checks conversions, integer and float layouts,
 * invalidation bits, string encodings, VLSD and virtual channels, unsorted groups and a DG chain
 * that links to itself. It also checks the grammar of the formula evaluator. Values come through
 * Samples.read, one Option per record.
 */
package com.mf4.parser

import com.mf4.{Cn, Le, Mdf4Writer, Samples}
import com.mf4.blocks.Mdf4Constants.{ChannelType => CT, ConversionType => CC, DataType => DT}
import com.mf4.model.FormulaEval
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class Mdf4DecodeTest {
  /**
   * Seven-byte records with every byte set to the raw value, one byte for each conversion channel.
   */
  private def u8s(raws: Int*): Seq[Array[Byte]] = raws.map(r => Array.fill(7)(r.toByte))

  @Test def conversions(): Unit = {
    val w = new Mdf4Writer
    val table = Seq(0.0, 0, 10, 100)
    // With raw 3 and 9: the linear 1 + 2x gives 7 and 19, and the rational x / 2 gives 1.5 and
    // 4.5. The table (0,0),(10,100) interpolates to 30 and 90, or snaps to the nearer point,
    // giving 0 and 100.
    val convs = Seq(
      "lin" -> w.cc(CC.Linear, Seq(1, 2)),
      "rat" -> w.cc(CC.Rational, Seq(0, 1, 0, 0, 0, 2)),
      "alg" -> w.cc(CC.Algebraic, refs = Seq(w.tx("X*X+1"))),
      "interp" -> w.cc(CC.ValueToValueInterp, table),
      "nearest" -> w.cc(CC.ValueToValueNoInterp, table),
      "text" -> w.cc(CC.ValueToText, Seq(3), Seq("three", "other").map(w.tx)),
      "range" -> w.cc(CC.ValueRangeToText, Seq(0, 2, 3, 5), Seq("low", "mid", "high").map(w.tx)))
    val chs = convs.zipWithIndex.map { case ((n, cc), i) => Cn(n, DT.UintLE, i, 8, cc = cc) }
    val v = Samples.read(w.finish(w.group(chs, u8s(3, 9))))
    // Key 3 matches "three", while 9 falls to the last text, "other". Raw 3 lies in the range
    // (3,5) and reads "mid"; 9 lies in no range and takes the extra last text, "high".
    val expected = Map("lin" -> Seq(7.0, 19.0), "rat" -> Seq(1.5, 4.5), "alg" -> Seq(10.0, 82.0),
      "interp" -> Seq(30.0, 90.0), "nearest" -> Seq(0.0, 100.0), "text" -> Seq("three", "other"), "range" -> Seq("mid", "high"))
    assertEquals(expected, v.map { case (k, xs) => k -> xs.flatten })
  }

  @Test def integersAndFloats(): Unit = {
    val w = new Mdf4Writer
    val chs = Seq(Cn("u4", DT.UintLE, 0, 4), Cn("i4", DT.IntLE, 0, 4, bitOffset = 4), Cn("i12", DT.IntLE, 1, 12, bitOffset = 2),
      Cn("ube", DT.UintBE, 3, 16), Cn("ibe", DT.IntBE, 5, 16), Cn("f32", DT.FloatLE, 7, 32), Cn("f64be", DT.FloatBE, 11, 64),
      Cn("u64", DT.UintLE, 19, 64), Cn("i64", DT.IntLE, 19, 64))
    // Byte 0 is 0xCA and bytes 1..2 hold 0x2003, followed by 0x12 0x34 and 0xFF 0xFE. A
    // little-endian float sits at 7, then from 11 a big-endian double and a long of all ones.
    val rec = Le(27)(b => { b.put(0xCA.toByte).putShort((0x800 << 2 | 3).toShort).put(0x12.toByte).put(0x34.toByte)
      b.put(0xFF.toByte).put(0xFE.toByte).putFloat(1.5f).order(java.nio.ByteOrder.BIG_ENDIAN).putDouble(2.25).putLong(-1L) })
    val v = Samples.read(w.finish(w.group(chs, Seq(rec))))
    // u4 is the low nibble 0xA, and i4 is the high nibble 0xC read as signed, -4. i12 drops the
    // two low bits of 0x2003, leaving 0x800, which is -2048 as 12 signed bits. The big-endian
    // shorts 0x1234 and 0xFFFE are 4660 and -2, and 64 one-bits read unsigned give 2^64 as a
    // double.
    val expected = Map("u4" -> 10.0, "i4" -> -4.0, "i12" -> -2048.0, "ube" -> 4660.0, "ibe" -> -2.0, "f32" -> 1.5,
      "f64be" -> 2.25, "u64" -> 1.8446744073709552e19, "i64" -> -1.0)
    assertEquals(expected, v.map { case (k, xs) => k -> xs.head.get })
  }

  @Test def invalidation(): Unit = {
    val w = new Mdf4Writer
    // Each record has one data byte and two invalidation bytes. Flags 2 makes `a` use bit 9, which
    // is bit 1 of the second invalidation byte; record 0 sets it with the value 2. Flags 1 marks
    // every value of `b` invalid.
    val chs = Seq(Cn("a", DT.UintLE, 0, 8, flags = 2, invalBitPos = 9), Cn("b", DT.UintLE, 0, 8, flags = 1))
    val bytes = w.finish(w.group(chs, Seq(Array[Byte](5, 0, 2), Array[Byte](6, 0, 0)), invalBytes = 2))
    val v = Samples.read(bytes)
    assertEquals(Seq(None, Some(6.0)), v("a"))
    assertEquals(Seq(None, None), v("b"))
    assertEquals(Seq(Some(5.0), Some(6.0)), Samples.read(bytes, respectInvalid = false)("a"))
  }

  @Test def stringsVlsdAndVirtual(): Unit = {
    val w = new Mdf4Writer
    // The SD block holds UTF-8 entries, each after a 4-byte length. "alpha" at offset 0 takes 4 +
    // 5 bytes, so "bé" starts at 9, the offset the second record stores.
    val sd = w.dt(Seq("alpha", "b\u00e9").flatMap(s => Le(4)(_.putInt(s.getBytes("UTF-8").length)) ++ s.getBytes("UTF-8")).toArray, "##SD")
    val chs = Seq(Cn("utf8", DT.StringUtf8, 0, 64), Cn("latin1", DT.StringSbc, 8, 32), Cn("utf16le", DT.StringUtf16LE, 12, 32),
      Cn("utf16be", DT.StringUtf16BE, 16, 32), Cn("vlsd", DT.StringUtf8, 20, 64, cnType = CT.VariableLength, data = sd),
      Cn("virtual", DT.UintLE, 0, 0, cnType = CT.VirtualData, cc = w.cc(CC.Linear, Seq(10, 2))))
    // Each record is 28 bytes: UTF-8 zero-padded to 8 bytes, four Latin-1 bytes, two 4-byte UTF-16
    // strings, then the 8-byte offset into the SD block.
    val recs = Seq(0L, 9L).map(off => "\u00e9t\u00e9".getBytes("UTF-8").padTo(8, 0.toByte) ++ "caf\u00e9".getBytes("ISO-8859-1") ++
      "hi".getBytes("UTF-16LE") ++ "yo".getBytes("UTF-16BE") ++ Le(8)(_.putLong(off)))
    val v = Samples.read(w.finish(w.group(chs, recs)))
    assertEquals(Seq("\u00e9t\u00e9", "caf\u00e9", "hi", "yo", "alpha", 10.0),
      Seq("utf8", "latin1", "utf16le", "utf16be", "vlsd", "virtual").map(v(_).head.get))
    assertEquals(Some("b\u00e9"), v("vlsd")(1))
    // The virtual channel uses the record index as its raw value: 10 + 2 * 1 = 12.
    assertEquals(Some(12.0), v("virtual")(1))
  }

  @Test def unsortedGroupsAreSplitByRecordId(): Unit = {
    val w = new Mdf4Writer
    val b = w.cg(Seq(Cn("y", DT.UintLE, 0, 16)), 2, 2, recordId = 2)
    val a = w.cg(Seq(Cn("x", DT.UintLE, 0, 8)), 3, 1, recordId = 1, next = b)
    // Id 1 is followed by one byte of x and id 2 by two bytes of y, so 44,1 and 144,1 read as 300
    // and 400.
    val data = w.dt(Array(1, 7, 2, 44, 1, 1, 8, 2, 144, 1, 1, 9).map(_.toByte))
    val bytes = w.finish(w.dg(a, data, recIdSize = 1))
    assertEquals(Seq(7.0, 8.0, 9.0), Samples.read(bytes, 0)("x").flatten)
    assertEquals(Seq(300.0, 400.0), Samples.read(bytes, 1)("y").flatten)
    // An unknown record id ends the walk; what came before it is kept.
    val cut = DataGroupDemux.demux(Array(1, 7, 5, 1, 8).map(_.toByte), 1, Map(1L -> 1))
    assertEquals(List[Byte](7), cut(1L).toList)
  }

  @Test def cyclicDataGroupChainEnds(): Unit = {
    val w = new Mdf4Writer
    val dg = w.group(Seq(Cn("x", DT.UintLE, 0, 8)), u8s(1))
    // Offset 24 is the DG's next link, now pointing at the DG itself; the parse still counts one
    // group.
    w.buf.bb.putLong(dg.toInt + 24, dg)
    assertEquals(1, MdfParser.parse(com.mf4.io.BinarySource.fromBytes(w.finish(dg))).groupCount)
  }

  @Test def formulaRules(): Unit = {
    def f(s: String, x: Double) = FormulaEval.compile(s)(x)
    assertEquals(7.0, f("1+2*3", 0))
    assertEquals(9.0, f("(1+2)*X", 3))
    assertEquals(-4.0, f("1-2-3", 0))
    // ^ groups from the right: 2^(3^2) = 512.
    assertEquals(512.0, f("2^3^X", 2))
    // Unary minus applies after the power.
    assertEquals(-9.0, f("-X^2", 3))
    assertEquals(-6.0, f("2*-X", 3))
    assertEquals(0.5, f("2^-1", 0))
    // Evaluated as (2 / -4) * 2, so the minus binds only to X and / and * group from the left.
    assertEquals(-1.0, f("2/-X*2", 4))
    assertEquals(1.5e3, f("1.5e3", 0))
    // A formula that does not parse passes the raw value through.
    assertEquals(4.0, f("X+(2", 4))
    // The function call returns the raw 4, not a sine, just as a formula that fails to parse does.
    assertEquals(4.0, f("sin(X)", 4))
  }
}
