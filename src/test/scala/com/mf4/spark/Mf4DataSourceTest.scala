/*
 * Runs the "mf4" Spark data source over sample files written to a temporary directory. It checks
 * the wide, long and DBC-decoded layouts, the group and time-column options, several inputs and
 * partitioning, and an unsorted MDF3 file.
 */
package com.mf4.spark

import com.mf4.Samples
import java.nio.file.Files
import org.apache.spark.sql.{DataFrame, DataFrameReader, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class Mf4DataSourceTest {
  /**
   * JUnit creates a new test instance for each method by default, so each test gets its own
   * directory.
   */
  private val dir = Files.createTempDirectory("mf4")
  private def write(name: String, bytes: Array[Byte] = Samples.sample()): String = Files.write(dir.resolve(name), bytes).toString
  private def read(opts: (String, String)*): DataFrameReader = Mf4DataSourceTest.spark.read.format("mf4").options(opts.toMap)
  private def rows(df: DataFrame): Seq[Seq[Any]] = df.collect().toSeq.map(_.toSeq)

  @Test def wide(): Unit = {
    val path = write("s.mf4")
    val df = read().load(path)
    assertEquals(Seq("timestamp", "speed", "gear", "driver"), df.columns.toSeq)
    // speed is 0.5 * (100 + 20i), and record 2 is marked invalid, so it reads null. gear 3 has no
    // key and takes the default "?".
    assertEquals(Seq(Seq(0.0, 50.0, "N", "ann"), Seq(0.1, 60.0, "1", "bob"), Seq(0.2, null, "2", "cy"), Seq(0.3, 80.0, "?", "dee")),
      rows(df))
    // With includeInvalid, the speed of record 2, 70, is returned.
    assertEquals(Seq(Seq("cy", 70.0)), rows(read("includeInvalid" -> "true").load(path).where("gear = '2'").select("driver", "speed")))
    // The master column takes the name given by timeColumn, and dots in channel names become
    // underscores.
    assertEquals(Seq("time", "CAN_DataFrame_ID", "CAN_DataFrame_DLC", "CAN_DataFrame_DataBytes"),
      read("channelGroup" -> "1", "timeColumn" -> "time").load(path).columns.toSeq)
    // The sample has only groups 0 and 1.
    assertThrows(classOf[IllegalArgumentException], () => read("channelGroup" -> "2").load(path))
  }

  @Test def long(): Unit = {
    val r = rows(read("mode" -> "long").load(write("s.mf4")))
    assertEquals(18, r.size)
    // Each row holds the time, the group, the channel name, the number or the text (the other is
    // null), and the unit.
    assertEquals(Seq(Seq(0.0, 0, "speed", 50.0, null, "km/h"), Seq(0.0, 0, "gear", null, "N", null), Seq(0.0, 0, "driver", null, "ann", null)),
      r.take(3))
    assertEquals(Seq(1.0, 1, "CAN_DataFrame.DLC", 8.0, null, null), r.last)
  }

  @Test def canSignals(): Unit = {
    // Each row is one decoded signal; the 0x7FF frame, which the DBC does not know, adds none.
    assertEquals(Seq(Seq(0.0, 256L, "Engine", "EngineSpeed", 1000.0, null, "rpm"), Seq(0.0, 256L, "Engine", "EngineState", null, "Running", null),
      Seq(0.5, 512L, "Chassis", "SteeringAngle", -15.0, null, "deg")), rows(read("dbc" -> "examples/sample.dbc").load(write("s.mf4"))))
  }

  @Test def severalInputsAndPartitions(): Unit = {
    val a = write("a.mf4")
    assertEquals(8L, read().load(a, write("b.mf4")).count())
    // This test's directory holds only a.mf4 and b.mf4, so the result matches reading both files.
    assertEquals(8L, read().load(dir.toString).count())
    val split = read("maxRecordsPerPartition" -> "1").load(a)
    // With one record per partition, the four records of group 0 give four partitions, and the
    // rows come back in the same order.
    assertEquals(4, split.rdd.getNumPartitions)
    assertEquals(rows(read().load(a)), rows(split))
  }

  @Test def unsortedMdf3(): Unit =
    // Group 1 has no master channel, so each row holds only y.
    assertEquals(Seq(Seq(300.0), Seq(400.0)), rows(read("channelGroup" -> "1").load(write("u.mf3", Samples.mdf3Unsorted()))))
}

object Mf4DataSourceTest {
  /**
   * Held in the companion object and created lazily, so all tests share one local session with two
   * threads.
   */
  lazy val spark: SparkSession =
    SparkSession.builder().master("local[2]").config("spark.ui.enabled", "false").getOrCreate()
}
