/*
 * Reads hand-built MDF3 files through the common parser. One file has a sorted group with linear,
 * value-to-text, table and range conversions and a long name; the others hold unsorted groups
 * split by one or two record ids.
 */
package com.mf4.parser

import com.mf4.{Cn3, Le, Mdf3Writer, Samples}
import com.mf4.io.BinarySource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class Mdf3Test {
  @Test def sortedFileMapsOntoTheModel(): Unit = {
    val w = new Mdf3Writer
    // The parameters are offset then factor, so raw 200 becomes -40 + 0.5 * 200 = 60.
    val linear = w.cc("degC", 0, 2, Le(16)(_.putDouble(-40).putDouble(0.5)))
    // Each 40-byte row holds a double key followed by its text, so raw 1 reads "on".
    val text = w.cc("", 11, 2, Le(80)(b => { b.putDouble(0).put("off".getBytes); b.position(40); b.putDouble(1).put("on".getBytes) }))
    // The pairs (0, 0) and (10, 50) are interpolated, so raw 4 gives 20.
    val table = w.cc("", 1, 2, Le(32)(_.putDouble(0).putDouble(0).putDouble(10).putDouble(50)))
    // Range to text: the default text, then (lower, upper, TX link) rows of 20 bytes.
    val range = w.cc("", 12, 3, Le(60)(b => Seq((0, 0, "other"), (0, 9, "low"), (10, 100, "high")).foreach { case (lo, hi, s) =>
      b.putDouble(lo).putDouble(hi).putInt(w.tx(s).toInt) }))
    // The bit starts 0, 64, 80, 88 and 96 match the 13-byte record: a double, a u16 and three
    // single bytes.
    val chs = Seq(Cn3("t", 3, 0, 64, master = true), Cn3("temp", 0, 64, 16, cc = linear), Cn3("mode", 0, 80, 8, cc = text),
      Cn3("lvl", 0, 88, 8, cc = table, longName = "level.long"), Cn3("range", 0, 96, 8, cc = range))
    val recs = Seq((0.5, 200, 1, 4, 50), (1.5, 100, 0, 10, 200)).flatMap { case (t, temp, mode, lvl, rng) =>
      Le(13)(_.putDouble(t).putShort(temp.toShort).put(mode.toByte).put(lvl.toByte).put(rng.toByte)) }
    val bytes = w.finish(w.dg(w.cg(chs, 0, 13, 2), w.raw(recs.toArray), 1, 0))

    val group = MdfParser.parse(BinarySource.fromBytes(bytes)).group(0)
    // The long name replaces the short name "lvl".
    assertEquals(Seq("t", "temp", "mode", "level.long", "range"), group.channels.map(_.name))
    assertEquals(Some("t"), group.master.map(_.name))
    assertEquals(Some("degC"), group.channels(1).unit)
    val v = Samples.read(bytes)
    assertEquals(Seq(0.5, 1.5), v("t").flatten)
    assertEquals(Seq(60.0, 10.0), v("temp").flatten)
    assertEquals(Seq("on", "off"), v("mode").flatten)
    assertEquals(Seq(20.0, 50.0), v("level.long").flatten)
    // Raw 50 lies in 10..100, so it reads "high"; raw 200 lies in no range and gets the default
    // "other".
    assertEquals(Seq("high", "other"), v("range").flatten)
  }

  @Test def unsortedGroupsReadAllTheirRecords(): Unit = {
    val bytes = Samples.mdf3Unsorted()
    // In 1,7 | 2,44,1 | 1,8 | ... each id byte comes before its record, and y's bytes 44,1 read as
    // 300.
    assertEquals(Seq(7.0, 8.0, 9.0), Samples.read(bytes, 0)("x").flatten)
    assertEquals(Seq(300.0, 400.0), Samples.read(bytes, 1)("y").flatten)
    // Two record ids: each record is followed by its id once more.
    val w = new Mdf3Writer
    // Traced: x reads 1,7,1, y reads 2,44,1,2, and x again reads 1,8,1.
    val data = w.raw(Array(1, 7, 1, 2, 44, 1, 2, 1, 8, 1).map(_.toByte))
    val y = w.cg(Seq(Cn3("y", 0, 0, 16)), 2, 2, 1)
    val twoIds = w.finish(w.dg(w.cg(Seq(Cn3("x", 0, 0, 8)), 1, 1, 2, next = y), data, 2, 2))
    assertEquals(Seq(7.0, 8.0), Samples.read(twoIds, 0)("x").flatten)
    assertEquals(Seq(300.0), Samples.read(twoIds, 1)("y").flatten)
  }
}
