package com.mf4.blocks

import com.mf4.io.{BinarySource, ByteReader}
import Mdf4Constants.*

/**
 * The IDBLOCK is always the first 64 bytes of an MDF file.
 * It has no standard block header (no "##XX" prefix, no length field).
 */
case class IdBlock(
  fileId: String,          // 8 bytes, starts with "MDF"
  versionString: String,   // 8 bytes
  program: String,         // 8 bytes
  versionNumber: Int,
  byteOrder: Int,          // 0 = little-endian
  unfinalizedFlags: Int,   // 0 = finalized
  customUnfinalizedFlags: Int
):
  def isMdf: Boolean     = fileId.startsWith(IdFileMagic)
  /**
   * For example 410 counts as version 4, 330 as version 3, and anything below 200 as neither.
   */
  def isVersion4: Boolean = versionNumber >= 400
  def isVersion3: Boolean = versionNumber >= 200 && versionNumber < 400
  /**
   * Any nonzero value counts as big-endian.
   */
  def isBigEndian: Boolean    = byteOrder != 0
  def isUnfinalized: Boolean  = unfinalizedFlags != 0 || customUnfinalizedFlags != 0

object IdBlock:
  def read(src: BinarySource): IdBlock =
    // Fields sit at fixed offsets: bytes 24 and 28 hold byte order and version, 60 and 62 the
    // unfinalized flags.
    val b = src.read(0L, IdBlockSize)
    IdBlock(
      fileId                = ByteReader.fixedString(b, 0, 8),
      versionString         = ByteReader.fixedString(b, 8, 8),
      program               = ByteReader.fixedString(b, 16, 8),
      byteOrder             = ByteReader.u16le(b, 24),
      versionNumber         = ByteReader.u16le(b, 28),
      unfinalizedFlags      = ByteReader.u16le(b, 60),
      customUnfinalizedFlags = ByteReader.u16le(b, 62)
    )
