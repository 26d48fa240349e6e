/*
 * Decodes the CAN group of the sample file with the example DBC, and checks how the DBC looks up
 * messages and decodes signals.
 */
package com.mf4.bus

import com.mf4.Samples
import com.mf4.io.BinarySource
import com.mf4.model.MdfValue.{Num, Text}
import com.mf4.parser.{GroupData, MdfParser}
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CanTest {
  /**
   * The path is relative, so it resolves against the working directory.
   */
  private val dbc = Dbc.read(BinarySource.fromPath(Paths.get("examples/sample.dbc")))

  @Test def framesOfABusLoggingGroupDecodeWithTheDbc(): Unit = {
    val src = BinarySource.fromBytes(Samples.sample())
    val group = MdfParser.parse(src).group(1)
    val cg = CanBus.detect(group).get
    val gd = GroupData.read(src, group)
    val frames = (0 until gd.cycleCount).flatMap(CanBus.frameAt(gd, cg, _))
    // The frame with DLC 3 gives 3 data bytes, although its record stored four.
    assertEquals(Seq(0x100L -> 3, 0x200L -> 8, 0x7FFL -> 8), frames.map(f => f.canId -> f.data.length))
    // 0x7FF has no message in the DBC, so its frame decodes to an empty list.
    assertEquals(Seq(Seq("EngineSpeed" -> Num(1000), "EngineState" -> Text("Running")), Seq("SteeringAngle" -> Num(-15)), Nil),
      frames.map(f => CanDecoder.decode(dbc, f.canId, f.data).map(s => s.name -> s.value)))
  }

  @Test def dbcRules(): Unit = {
    val battery = dbc.message(0x18FEF100L).get
    assertTrue(battery.extended)
    // An id with the top bit set finds the same message as the plain extended id.
    assertEquals(Seq("Battery", "Battery"), Seq(0x18FEF100L, 0x98FEF100L).flatMap(dbc.message(_)).map(_.name))
    // Bits 4..11 hold 0xFE: signed -2, scaled to -2 - 40.
    assertEquals(Seq(DecodedSignal("Battery", "CellTemp", Num(-42), "degC")),
      CanDecoder.decode(dbc, 0x98FEF100L, Array(0xE0, 0x0F).map(_.toByte)))
    // An id the DBC does not know gives no signals.
    assertEquals(Nil, CanDecoder.decode(dbc, 0x123, Array.fill(8)(0.toByte)))
  }
}
