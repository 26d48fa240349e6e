/*
 * Builds the read-only MDF 4 model from a BinarySource. It reads the identification and header
 * blocks, then follows the data-group chain, each data group's channel-group chain and each
 * channel group's channel chain. Every chain walk keeps a set of visited addresses, so a link back
 * to an earlier block ends that walk instead of looping. Each channel group becomes one Mdf4Group,
 * and channel names, units and conversions are resolved by following links from each channel
 * block.
 */
package com.mf4.parser

import com.mf4.blocks._
import com.mf4.io.BinarySource
import com.mf4.model._

/**
 * Walks an MDF 4.x file and assembles the read-only Mdf4File model.
 */
object Mdf4Parser {

  def parse(src: BinarySource): Mdf4File = {
    val id     = IdBlock.read(src)
    // The header block is read at the offset just past the identification block.
    val hd     = HdBlock.read(src, Mdf4Constants.IdBlockSize)
    val groups = readGroups(src, hd)
    Mdf4File(id, hd.startTimeNs, groups)
  }

  /** DG linked list -> CG linked list -> CN list, flattened to Mdf4Groups. */
  private def readGroups(src: BinarySource, hd: HdBlock): Seq[Mdf4Group] = {
    val groups = Seq.newBuilder[Mdf4Group]
    var groupIndex = 0
    var dgIndex = 0
    var dgAddr = hd.dgFirst
    val visitedDg = scala.collection.mutable.HashSet.empty[Long]
    // HashSet.add returns false for an address already seen, which stops the walk at the first
    // repeated data-group address.
    while (dgAddr.isDefined && visitedDg.add(dgAddr.get)) {
      val dg = DgBlock.read(src, dgAddr.get)
      // A DG may hold several sibling CGs. Every CG in a record shares the DG's
      // one record-ID prefix, so the DG's CG set is the datagram layout needed
      // to walk the raw stream.
      val cgs = {
        val b = Seq.newBuilder[CgBlock]
        var a = dg.cgFirst
        val visitedCg = scala.collection.mutable.HashSet.empty[Long]
        while (a.isDefined && visitedCg.add(a.get)) { val cg = CgBlock.read(src, a.get); b += cg; a = cg.cgNext }
        b.result()
      }
      // Every group built from this DG carries the same list of (recordId, recordLength) pairs for
      // all of its CGs.
      val siblingLayout = cgs.map(cg => (cg.recordId, cg.recordLength))
      for (cg <- cgs) {
        val channels = readChannels(src, cg.cnFirst)
        groups += Mdf4Group(
          index = groupIndex,
          recordId = cg.recordId,
          cycleCount = cg.cycleCount,
          dataBytes = cg.dataBytes.toInt,
          invalBytes = cg.invalBytes.toInt,
          channels = channels,
          dataAddress = dg.data,
          recordIdSize = dg.recordIdSize,
          sorted = dg.isSorted,
          isVlsd = cg.isVlsd,
          dataGroupId = dgIndex,
          siblingLayout = siblingLayout
        )
        // groupIndex runs across all DGs, while dgIndex counts DGs. For example, DG0 with two CGs
        // and DG1 with one CG give indices 0, 1, 2 with dataGroupId 0, 0, 1.
        groupIndex += 1
      }
      dgIndex += 1
      dgAddr = dg.dgNext
    }
    groups.result()
  }

  /** Walks a channel linked list. */
  private def readChannels(src: BinarySource, first: Option[Long]): Seq[Mdf4Channel] = {
    val out = Seq.newBuilder[Mdf4Channel]
    var cnAddr = first
    val visitedCn = scala.collection.mutable.HashSet.empty[Long]
    while (cnAddr.isDefined && visitedCn.add(cnAddr.get)) {
      val cn = CnBlock.read(src, cnAddr.get)
      out += toChannel(src, cn)
      cnAddr = cn.cnNext
    }
    out.result()
  }

  private def toChannel(src: BinarySource, cn: CnBlock): Mdf4Channel = {
    // A missing name becomes "", but a missing or empty unit becomes None.
    val name = TextBlock.readOpt(src, cn.txName).getOrElse("")
    val unit = TextBlock.readOpt(src, cn.unitLink).filter(_.nonEmpty)

    val conversion = cn.ccConversion match {
      // readText is passed in so the conversion can resolve its own text links.
      case Some(addr) => Conversion.fromCc(CcBlock.read(src, addr), readText(src, _))
      case None       => Conversion.Identity
    }

    // This channel-level VLSD flag comes from the channel type, separately from the group's flag.
    val isVlsd = cn.channelType == Mdf4Constants.ChannelType.VariableLength
    val isVirtual = cn.channelType == Mdf4Constants.ChannelType.VirtualMaster ||
      cn.channelType == Mdf4Constants.ChannelType.VirtualData

    Mdf4Channel(
      name = name,
      unit = unit,
      channelType = cn.channelType,
      dataType = cn.dataType,
      bitOffset = cn.bitOffset,
      byteOffset = cn.byteOffset.toInt,
      bitCount = cn.bitCount.toInt,
      isMaster = cn.isMaster,
      hasInvalidationBit = cn.hasInvalidationBit,
      invalBitPos = cn.invalBitPos.toInt,
      allValuesInvalid = cn.allValuesInvalid,
      isVirtual = isVirtual,
      isVlsd = isVlsd,
      signalDataAddress = cn.dataLink,
      valueKind = ValueKind.of(cn.dataType, conversion),
      conversion = conversion
    )
  }

  private def readText(src: BinarySource, addr: Long): String = {
    val id = BlockHeader.read(src, addr).id
    // A link to any block other than TX or MD yields "" instead of being read as text.
    if (id == Mdf4Constants.ID_TX || id == Mdf4Constants.ID_MD) TextBlock.read(src, addr) else ""
  }
}
