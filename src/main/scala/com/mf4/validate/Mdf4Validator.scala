package com.mf4.validate

import com.mf4.blocks._
import com.mf4.blocks.Mdf4Constants.DataType
import com.mf4.io.BinarySource
import com.mf4.parser.DataBlockReader
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/** Structural MDF4 validator (no decoding beyond what is needed to check it).
  *
  * It walks the object graph and applies these structural checks:
  *
  *   - magic / ID block sanity,
  *   - every block header link points inside the file and carries the expected id,
  *     with length consistent with its link count,
  *   - channel byte layout fits the channel-group payload (REC_LEN),
  *   - data section reassembles to `cycle_count * record_bytes` (CYCLE_COUNT),
  *     and DZ-compressed data blocks inflate cleanly (DZ_INTEGRITY),
  *   - data types are within the decodable set (DTYPE_SUPPORTED),
  *   - unsorted / VLSD / unfinalized files are flagged,
  *
  * returning a [[ValidationReport]] rather than throwing.
  */
object Mdf4Validator {

  /** Stable issue codes emitted by the validator. */
  object Code {
    val Magic = "MAGIC"
    val BlockId = "BLOCK_ID"
    val Length = "LENGTH"
    val LinkRange = "LINK_RANGE"
    val RecLen = "REC_LEN"
    val CycleCount = "CYCLE_COUNT"
    val DzIntegrity = "DZ_INTEGRITY"
    val DtypeSupported = "DTYPE_SUPPORTED"
    val Sorted = "SORTED"
    val Vlsd = "VLSD"
    val Unfinalized = "UNFINALIZED"
  }

  /** Validate `src`, returning a report of all issues found. */
  def validate(src: BinarySource): ValidationReport = {
    val issues = ListBuffer.empty[ValidationIssue]
    val v = new Validation(src, issues)
    v.run()
    ValidationReport(issues.toList)
  }

  private final class Validation(src: BinarySource, issues: ListBuffer[ValidationIssue]) {
    private val size: Long = src.size

    private def error(code: String, msg: String, addr: Option[Long] = None): Unit =
      issues += ValidationIssue(code, Severity.Error, msg, addr)
    private def warn(code: String, msg: String, addr: Option[Long] = None): Unit =
      issues += ValidationIssue(code, Severity.Warning, msg, addr)

    def run(): Unit = {
      // ----- ID block -----
      if (size < Mdf4Constants.IdBlockSize) {
        error(Code.Magic, s"File too small ($size bytes) to be an MDF4 file")
        return
      }
      val id = IdBlock.read(src)
      if (!id.isMdf) {
        error(Code.Magic, s"ID block magic '${id.fileId}' is not '${Mdf4Constants.IdFileMagic}'")
        return
      }
      if (id.versionNumber < 200) {
        error(Code.Magic, s"Unsupported MDF version number ${id.versionNumber}")
        return
      }
      // An MDF3 file ends validation here, after an optional big-endian warning.
      if (id.isVersion3) {
        if (id.isBigEndian)
          warn(Code.DtypeSupported, "Big-endian MDF3 is not supported")
        // MDF3 record/type structure is out of scope for this pass; sanity ends here.
        return
      }
      if (id.isUnfinalized)
        warn(
          Code.Unfinalized,
          s"File is unfinalized (flags=0x${id.unfinalizedFlags.toHexString}); " +
            "cycle counts / block lengths may be incomplete"
        )

      // ----- HD -----
      val hdAddr = Mdf4Constants.IdBlockSize
      // HD sits at a fixed address directly after the ID block.
      if (!checkHeader(hdAddr, Mdf4Constants.ID_HD)) return
      val hd = HdBlock.read(src, hdAddr)

      // ----- DG chain -----
      walkDataGroups(hd)
    }

    private def walkDataGroups(hd: HdBlock): Unit = {
      var dgAddr = hd.dgFirst
      var guard = 0
      val seen = mutable.HashSet.empty[Long]
      // The guard ends a runaway DG chain after 100000 steps; a chain that loops back to a visited
      // DG is an error and ends there.
      while (dgAddr.isDefined && guard < 100000) {
        guard += 1
        val addr = dgAddr.get
        if (!seen.add(addr)) { error(Code.LinkRange, s"DG chain loops back to 0x${addr.toHexString}", Some(addr)); return }
        // A bad link stops the whole chain, so any later siblings are never visited.
        if (!checkHeader(addr, Mdf4Constants.ID_DG)) return
        val dg = DgBlock.read(src, addr)
        if (!dg.isSorted)
          warn(Code.Sorted, s"Data group has record id size ${dg.recordIdSize} (unsorted)", Some(addr))

        walkChannelGroups(dg)
        dgAddr = dg.dgNext
      }
    }

    private def walkChannelGroups(dg: DgBlock): Unit = {
      var cgAddr = dg.cgFirst
      var guard = 0
      val seen = mutable.HashSet.empty[Long]
      while (cgAddr.isDefined && guard < 100000) {
        guard += 1
        val addr = cgAddr.get
        if (!seen.add(addr)) { error(Code.LinkRange, s"CG chain loops back to 0x${addr.toHexString}", Some(addr)); return }
        if (!checkHeader(addr, Mdf4Constants.ID_CG)) return
        val cg = CgBlock.read(src, addr)
        if (cg.isVlsd)
          warn(Code.Vlsd, "Channel group is VLSD (variable length)", Some(addr))

        val channels = walkChannels(cg)
        checkRecordLayout(cg, channels)
        // The size check is only run for sorted, fixed-length groups, since only there is the
        // reassembled data compared against this group's cycle_count * record_len.
        if (dg.isSorted && !cg.isVlsd) checkData(dg, cg)
        cgAddr = cg.cgNext
      }
    }

    private def walkChannels(cg: CgBlock): List[CnBlock] = {
      val out = ListBuffer.empty[CnBlock]
      var cnAddr = cg.cnFirst
      var guard = 0
      val seen = mutable.HashSet.empty[Long]
      while (cnAddr.isDefined && guard < 1000000) {
        guard += 1
        val addr = cnAddr.get
        if (!seen.add(addr)) { error(Code.LinkRange, s"CN chain loops back to 0x${addr.toHexString}", Some(addr)); return out.toList }
        // The channels read so far are returned, so the record layout is still checked for them.
        if (!checkHeader(addr, Mdf4Constants.ID_CN)) return out.toList
        val cn = CnBlock.read(src, addr)
        if (!isDecodableType(cn.dataType))
          warn(Code.DtypeSupported, s"Channel data type ${cn.dataType} is not decoded", Some(addr))
        // check the conversion block header it points at (if any)
        cn.ccConversion.foreach { cc =>
          // The result is ignored because a bad CC header is already recorded and the channel is
          // still kept.
          checkHeader(cc, Mdf4Constants.ID_CC)
        }
        out += cn
        cnAddr = cn.cnNext
      }
      out.toList
    }

    private def isDecodableType(dt: Int): Boolean =
      // The inclusive range relies on the string and byte-array type codes being numbered between
      // StringSbc and ByteArray.
      DataType.isSupportedNumeric(dt) ||
        (dt >= DataType.StringSbc && dt <= DataType.ByteArray)

    private def checkRecordLayout(cg: CgBlock, channels: List[CnBlock]): Unit = {
      val payload = cg.dataBytes
      channels.foreach { cn =>
        // Only numeric channels are checked against the payload. String and byte-array channels
        // are skipped.
        if (DataType.isSupportedNumeric(cn.dataType)) {
          // Bits are rounded up to whole bytes. For example, byteOffset 2, bitOffset 3 and
          // bitCount 12 give (3+12+7)/8 = 2, so endByte is 4.
          val endByte = cn.byteOffset + ((cn.bitOffset + cn.bitCount + 7L) / 8L)
          if (endByte > payload)
            error(
              Code.RecLen,
              s"Channel '${cn.header.id}' ends at byte $endByte beyond payload $payload",
              Some(cn.header.address)
            )
        }
      }
    }

    private def checkData(dg: DgBlock, cg: CgBlock): Unit = {
      dg.data.foreach { dataAddr =>
        try {
          val bytes = DataBlockReader.readAll(src, Some(dataAddr))
          val recLen = cg.recordLength
          // A zero record length skips the size comparison entirely.
          if (recLen > 0) {
            val expected = cg.cycleCount * recLen
            if (bytes.length != expected)
              error(
                Code.CycleCount,
                s"Decoded data is ${bytes.length} bytes, expected $expected " +
                  s"(cycle_count=${cg.cycleCount} * record_len=$recLen)",
                Some(dataAddr)
              )
          }
        } catch {
          // These must be caught before the general Exception case, or inflation failures (a
          // truncated stream, or a corrupt one that Inflater rejects) would be reported as LENGTH.
          case e @ (_: IllegalStateException | _: java.util.zip.DataFormatException) =>
            // Inflation failure => compressed integrity problem.
            error(Code.DzIntegrity, s"Failed to read data block: ${e.getMessage}", Some(dataAddr))
          case e: Exception =>
            error(Code.Length, s"Failed to read data block: ${e.getMessage}", Some(dataAddr))
        }
      }
    }

    /** Read the block header at `addr`, checking id, range, and min length. */
    private def checkHeader(addr: Long, expectedId: String): Boolean = {
      // A negative link or one without room for a full header is rejected before any read, so
      // BlockHeader.read never runs past the end.
      if (addr < 0 || addr + Mdf4Constants.BlockHeaderSize > size) {
        error(Code.LinkRange, s"Link 0x${addr.toHexString} outside file (size $size), expected $expectedId", Some(addr))
        return false
      }
      val header =
        try BlockHeader.read(src, addr)
        catch {
          // Read failures become issues rather than exceptions, which keeps validate from
          // throwing.
          case _: Exception =>
            error(Code.LinkRange, s"Cannot read header at 0x${addr.toHexString}", Some(addr)); return false
        }
      if (header.id != expectedId) {
        error(Code.BlockId, s"Expected $expectedId at 0x${addr.toHexString}, found '${header.id}'", Some(addr))
        return false
      }
      // Each link takes 8 bytes after the fixed header, so a block with 4 links must be at least
      // 32 bytes longer than the header.
      val minLen = Mdf4Constants.BlockHeaderSize + header.linkCount * 8L
      if (header.length < minLen) {
        error(Code.Length, s"$expectedId length ${header.length} < minimum $minLen", Some(addr))
        return false
      }
      if (addr + header.length > size) {
        error(Code.Length, s"$expectedId at 0x${addr.toHexString} overruns file (len ${header.length})", Some(addr))
        return false
      }
      true
    }
  }
}
