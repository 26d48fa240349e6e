package com.mf4.spark

import com.mf4.bus.{CanBus, CanGroup, Dbc}
import com.mf4.model.Mdf4Group
import com.mf4.parser.{DataBlockReader, GroupData, MdfParser}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.types.StructType

/**
 * One partition = a fixed cycle window of one MDF4 channel group.
 */
case class Mf4InputPartition(
  path: String,
  groupIndex: Int,
  startCycle: Long,
  numCycles: Int
) extends InputPartition

class Mf4PartitionReaderFactory(
  requiredSchema: StructType,
  options: Map[String, String],
  serConf: SerHadoopConf,
  dbc: Option[Dbc]
) extends PartitionReaderFactory {

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] =
    partition match {
      case p: Mf4InputPartition => new Mf4PartitionReader(p, requiredSchema, options, serConf, dbc)
      case other                => throw new IllegalArgumentException(s"Unexpected partition type: $other")
    }
}

/** Reads the cycle range [startCycle, startCycle + numCycles) of one group from one file. */
class Mf4PartitionReader(
  partition: Mf4InputPartition,
  requiredSchema: StructType,
  options: Map[String, String],
  serConf: SerHadoopConf,
  dbc: Option[Dbc]
) extends PartitionReader[InternalRow] {

  private val opts = Mf4Options.from(options)
  private val source: HadoopBinarySource = {
    val p = new Path(partition.path)
    HadoopBinarySource.open(p.getFileSystem(serConf.value), p)
  }

  // Parses the file and builds the row iterator for this partition's group and cycle window. When
  // that throws, Spark never gets the reader to close, so the file is closed here.
  private val rows: Iterator[InternalRow] = try {
    // Rows are built when the reader is constructed, so parsing and reading happen before the
    // first next().
    val mdf = MdfParser.parse(source)
    val group = mdf.group(partition.groupIndex)
    val requiredNames = requiredSchema.fieldNames
    val gd: GroupData =
      if (group.sorted) {
        val recordLen = group.recordLength
        val blocks = DataBlockReader.groupBlocks(source, group)
        // Cycle window converted to a byte range of fixed-length records, computed in Long; e.g.
        // startCycle 1000, numCycles 500, recordLen 16 gives from 16000, until 24000 (exclusive).
        val from = partition.startCycle * recordLen
        val until = (partition.startCycle + partition.numCycles) * recordLen
        val records = DataBlockReader.readRange(source, blocks, from, until)
        GroupData.fromBytes(source, group, records, partition.startCycle.toInt)
      } else {
        // Unsorted groups are read whole.
        GroupData.read(source, group)
      }

    if (opts.canDecode) {
      val cg: CanGroup = CanBus
        .detect(group)
        .getOrElse(throw new IllegalStateException(s"Group ${group.index} is not a CAN frame group"))
      // The DBC must be present whenever CAN decoding is enabled; dbc.get throws
      // NoSuchElementException otherwise.
      Mf4RowBuilder.canSignals(gd, group, cg, dbc.get, opts, requiredNames)
    } else opts.mode match {
      case Mf4Mode.Wide => Mf4RowBuilder.wide(gd, group, opts, requiredNames)
      case Mf4Mode.Long => Mf4RowBuilder.long(gd, group, opts, requiredNames)
    }
  } catch { case e: Throwable => source.close(); throw e }

  /**
   * Each get() consumes one row, so it must be called exactly once after each next() that returned
   * true.
   */
  override def next(): Boolean = rows.hasNext
  override def get(): InternalRow = rows.next()
  /**
   * Releases the file opened when the reader was constructed.
   */
  override def close(): Unit = source.close()
}
