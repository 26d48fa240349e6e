/*
 * Validates one-channel files built by Mdf4Writer, each damaged in one way through a parameter or
 * a byte patch. It checks that the report contains the expected code and whether the file still
 * counts as valid.
 */
package com.mf4.validate

import com.mf4.{Cn, Mdf4Writer, Samples}
import com.mf4.io.BinarySource
import java.nio.{ByteBuffer, ByteOrder}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class Mdf4ValidatorTest {
  /** A one-channel file (two u8 records), changed by `patch(bytes, dg, cg, data)`. */
  private def file(dt: Int = 0, byteOffset: Int = 0, cycles: Int = 2, recIdSize: Int = 0, flags: Int = 0,
                   unfinalized: Int = 0, dz: Boolean = false)(patch: (ByteBuffer, Int, Int, Int) => Unit = (_, _, _, _) => ()) = {
    val w = new Mdf4Writer
    val data = if (dz) w.dz(Array[Byte](1, 2)) else w.dt(Array[Byte](1, 2))
    val cg = w.cg(Seq(Cn("x", dt, byteOffset, 8)), cycles, 1, flags = flags)
    val dg = w.dg(cg, data, recIdSize)
    val bytes = w.finish(dg, unfinalized)
    // ByteBuffer.wrap shares the array, so the patch changes the same bytes the validator reads.
    patch(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), dg.toInt, cg.toInt, data.toInt)
    Mdf4Validator.validate(BinarySource.fromBytes(bytes))
  }

  @Test def cleanFilesGiveACleanReport(): Unit = {
    assertTrue(file()().isClean)
    assertTrue(file(dz = true)().isClean)
    assertTrue(Mdf4Validator.validate(BinarySource.fromBytes(Samples.sample())).isClean)
  }

  @Test def eachFaultGivesItsCode(): Unit = {
    // Each case gives a code, whether the file stays valid, and the report. dg + 2 lies inside the
    // DG id, and dg + 24 is its first link, set past the end of the file. cg + 8 is the CG length,
    // set below its real size. Byte offset 4 lies outside a one-byte record, and three cycles need
    // more than the two data bytes. data + 48 is the first byte of the deflate stream. The first
    // seven codes make the file invalid; the last four leave it valid.
    val cases = Seq(
      ("MAGIC", false, file()((b, _, _, _) => b.put(0, 'X'.toByte))),
      ("BLOCK_ID", false, file()((b, dg, _, _) => b.put(dg + 2, 'X'.toByte))),
      ("LINK_RANGE", false, file()((b, dg, _, _) => b.putLong(dg + 24, b.capacity + 64L))),
      ("LENGTH", false, file()((b, _, cg, _) => b.putLong(cg + 8, 30L))),
      ("REC_LEN", false, file(byteOffset = 4)()),
      ("CYCLE_COUNT", false, file(cycles = 3)()),
      ("DZ_INTEGRITY", false, file(dz = true)((b, _, _, data) => b.put(data + 48, 0x13.toByte))),
      ("DTYPE_SUPPORTED", true, file(dt = 13)()),
      ("SORTED", true, file(recIdSize = 1)()),
      ("VLSD", true, file(flags = 1)()),
      ("UNFINALIZED", true, file(unfinalized = 1)()))
    cases.foreach { case (code, valid, report) =>
      assertTrue(report.hasCode(code), s"$code missing from $report")
      assertEquals(valid, report.isValid, code)
    }
  }
}
