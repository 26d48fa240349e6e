/*
 * Checks that plain, compressed, transposed and listed data blocks all give the same values, that
 * a byte range can cross block boundaries, and that a list block linking to itself is rejected.
 */
package com.mf4.parser

import com.mf4.{Cn, Mdf4Writer, Samples}
import com.mf4.blocks.Mdf4Constants.DataType
import com.mf4.io.BinarySource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataBlocksTest {
  // Five u16 records 1000, 1001, ...: ten bytes, so three columns of a transposition leave a tail.
  private val raw = (0 until 5).flatMap(i => Array((1000 + i).toByte, ((1000 + i) >> 8).toByte)).toArray

  /**
   * Puts the data block written by `data` into a DG with one u16 channel of five 2-byte records,
   * and returns the decoded values.
   */
  private def values(data: Mdf4Writer => Long): Seq[Option[Any]] = {
    val w = new Mdf4Writer
    val cg = w.cg(Seq(Cn("v", DataType.UintLE, 0, 16)), 5, 2)
    Samples.read(w.finish(w.dg(cg, data(w))))("v")
  }

  @Test def compressedAndListedDataGiveThePlainValues(): Unit = {
    val plain = values(_.dt(raw))
    assertEquals((1000 to 1004).map(i => Some(i.toDouble)), plain)
    assertEquals(plain, values(_.dz(raw)))
    assertEquals(plain, values(_.dz(raw, cols = 3)))
    assertEquals(plain, values(w => w.dl(Seq(w.dt(raw.take(4)), w.dt(raw.drop(4))))))
    // A header list whose first DL holds a 2-column DZ of the first six bytes and links on to a DL
    // with a DZ of the last four.
    assertEquals(plain, values(w => w.hl(w.dl(Seq(w.dz(raw.take(6), cols = 2)), next = w.dl(Seq(w.dz(raw.drop(6))))))))
  }

  @Test def rangeReadSpansBlocks(): Unit = {
    val w = new Mdf4Writer
    val dl = w.dl(Seq(w.dt(raw.take(4)), w.dz(raw.drop(4), cols = 2)))
    // No DG points at the list, so the blocks are read directly from the list's address.
    val src = BinarySource.fromBytes(w.finish(0L))
    val blocks = DataBlockReader.blockList(src, Some(dl))
    assertEquals(10L, DataBlockReader.totalLength(blocks))
    // The end is exclusive: bytes 2 and 3 come from the DT, and bytes 4 to 6 from the start of the
    // DZ.
    assertEquals(raw.slice(2, 7).toList, DataBlockReader.readRange(src, blocks, 2, 7).toList)
  }

  @Test def cyclicListChainsAreRejected(): Unit = {
    val w = new Mdf4Writer
    val dl = w.dl(Seq(w.dt(raw)))
    // Offset 24 is the DL's first link, the next list, which is set to point at the DL itself.
    w.buf.bb.putLong(dl.toInt + 24, dl)
    val src = BinarySource.fromBytes(w.finish(0L))
    assertThrows(classOf[IllegalStateException], () => DataBlockReader.readAll(src, Some(dl)))
    assertThrows(classOf[IllegalStateException], () => DataBlockReader.blockList(src, Some(dl)))
  }
}
