/*
 * Connects MF4 files to Spark's DataSource V2 batch reads: the provider picks a schema, the table
 * hands options to a scan builder, and the scan plans partitions and ships a reader factory. The
 * schema comes from one of three modes. CAN decoding uses a fixed signal schema, long mode uses a
 * fixed schema, and wide mode parses the first listed file's selected group. Planning parses every
 * file and splits each target group's records into partitions that readers fetch by group index,
 * start record and count.
 */
package com.mf4.spark

import com.mf4.bus.{CanBus, Dbc}
import com.mf4.parser.{DataBlockReader, MdfParser}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{SupportsRead, Table, TableCapability, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import java.{util => ju}
import scala.jdk.CollectionConverters._

// ---------------------------------------------------------------------------
// DataSource V2 entry points: Mf4DataSource -> Mf4Table -> Mf4ScanBuilder -> Mf4Scan.
// ---------------------------------------------------------------------------

/** V2 entry point: `spark.read.format("mf4").load("file.mf4")`. */
class Mf4DataSource extends TableProvider with DataSourceRegister {

  override def shortName(): String = "mf4"

  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    val map = toMap(options)
    val opts = Mf4Options.from(map)
    if (opts.canDecode) Mf4SchemaInference.canSignalSchema
    else opts.mode match {
      case Mf4Mode.Long => Mf4SchemaInference.longSchema
      // Wide columns depend on file contents, so only the first matched file is parsed; other
      // files are assumed to share its layout.
      case Mf4Mode.Wide =>
        val conf = SparkSession.active.sessionState.newHadoopConf()
        val files = Mf4Files.listFiles(conf, Mf4Files.paths(map))
        // An empty listing fails here instead of yielding an empty schema.
        val first = files.headOption.getOrElse(throw new IllegalArgumentException("No MF4 files found at the given path(s)"))
        Mf4Files.withSource(conf, first) { src =>
          val mdf = MdfParser.parse(src)
          val g = Mf4Files.selectGroup(mdf, opts)
          Mf4SchemaInference.wideSchema(g, opts)
        }
    }
  }

  override def getTable(schema: StructType, partitioning: Array[Transform],
                        properties: ju.Map[String, String]): Table = new Mf4Table(schema)

  private def toMap(options: CaseInsensitiveStringMap): Map[String, String] = options.asScala.toMap
}

class Mf4Table(tableSchema: StructType) extends Table with SupportsRead {
  override def name(): String = "mf4"
  override def schema(): StructType = tableSchema
  override def capabilities(): ju.Set[TableCapability] = ju.EnumSet.of(TableCapability.BATCH_READ)
  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder =
    new Mf4ScanBuilder(tableSchema, options.asScala.toMap)
}

class Mf4ScanBuilder(fullSchema: StructType, options: Map[String, String]) extends ScanBuilder with SupportsPushDownRequiredColumns {
  /**
   * Starts as the full schema so that `build()` without a prior `pruneColumns` still reads every
   * column.
   */
  private var required: StructType = fullSchema
  override def pruneColumns(requiredSchema: StructType): Unit = { this.required = requiredSchema }
  override def build(): Scan = new Mf4Scan(required, options)
}

class Mf4Scan(requiredSchema: StructType, options: Map[String, String]) extends Scan with Batch {
  private val opts = Mf4Options.from(options)
  override def readSchema(): StructType = requiredSchema
  override def toBatch(): Batch = this

  override def planInputPartitions(): Array[InputPartition] = {
    val conf = SparkSession.active.sessionState.newHadoopConf()
    val files = Mf4Files.listFiles(conf, Mf4Files.paths(options))
    val parts = scala.collection.mutable.ArrayBuffer[InputPartition]()
    files.foreach { file =>
      Mf4Files.withSource(conf, file) { src =>
        val mdf = MdfParser.parse(src)
        // Decode mode keeps every non-VLSD group that `CanBus.detect` recognises, whatever `mode`
        // is set to.
        val targets = if (opts.canDecode) mdf.groups.filter(g => !g.isVlsd && CanBus.detect(g).isDefined)
                      else opts.mode match {
                        case Mf4Mode.Wide => List(Mf4Files.selectGroup(mdf, opts))
                        case Mf4Mode.Long => mdf.groups.filter(g => !g.isVlsd)
                      }
        targets.foreach { g =>
          // Unsorted groups or a non-positive record length cannot be sliced by record offset, so
          // the whole group becomes one partition starting at record 0.
          if (!g.sorted || g.recordLength <= 0) {
            parts += Mf4InputPartition(file, g.index, 0L, g.cycleCount.toInt)
          } else {
            val blocks = DataBlockReader.groupBlocks(src, g)
            // Caps the count by the bytes the data blocks actually hold. For example, 230 full
            // records present against a declared `cycleCount` of 250 gives 230 readable cycles.
            val available = DataBlockReader.totalLength(blocks) / g.recordLength
            val cycles = math.min(g.cycleCount, available)
            var start = 0L
            while (start < cycles) {
              // Chunks by `maxRecordsPerPartition`: 230 cycles with a limit of 100 give (0,100),
              // (100,100), (200,30).
              val n = math.min(opts.maxRecordsPerPartition, cycles - start).toInt
              parts += Mf4InputPartition(file, g.index, start, n)
              start += n
            }
          }
        }
      }
    }
    parts.toArray
  }

  override def createReaderFactory(): PartitionReaderFactory = {
    val conf = SparkSession.active.sessionState.newHadoopConf()
    // The DBC file is parsed once here and the result is passed to the factory, so readers do not
    // reopen it.
    val dbc = opts.dbc.map(p => Mf4Files.withSource(conf, p)(src => Dbc.read(src)))
    new Mf4PartitionReaderFactory(requiredSchema, options, new SerHadoopConf(conf), dbc)
  }
}
