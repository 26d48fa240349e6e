/*
 * Holds the block identifiers and integer codes used to recognise MDF blocks and read their
 * fields, plus the header and IDBLOCK sizes that BlockHeader and IdBlock use for offsets. Each
 * nested code group pairs named values with predicates, so callers can classify a raw code without
 * repeating comparisons.
 */
package com.mf4.blocks

/** MDF block-type identifiers and format codes. */
object Mdf4Constants:

  // ── Block IDs ──────────────────────────────────────────────────────────────
  val ID_HD = "##HD"
  val ID_FH = "##FH"
  val ID_DG = "##DG"
  val ID_CG = "##CG"
  val ID_CN = "##CN"
  val ID_CC = "##CC"
  val ID_DT = "##DT"
  val ID_SD = "##SD"
  val ID_DZ = "##DZ"
  val ID_DL = "##DL"
  val ID_HL = "##HL"
  val ID_TX = "##TX"
  val ID_MD = "##MD"
  val ID_SI = "##SI"

  // ── Block header size (bytes) ──────────────────────────────────────────────
  val BlockHeaderSize: Int = 24  // 4 (id) + 4 (reserved) + 8 (len) + 8 (linkCount)

  // ── IDBLOCK size (file always starts with this) ───────────────────────────
  val IdBlockSize: Int = 64

  // ── File identifier magic string ──────────────────────────────────────────
  val IdFileMagic: String = "MDF"

  // ── Data type codes ────────────────────────────────────────────────────────
  object DataType:
    val UintLE        = 0
    val UintBE        = 1
    val IntLE         = 2
    val IntBE         = 3
    val FloatLE       = 4
    val FloatBE       = 5
    val StringSbc     = 6
    val StringUtf8    = 7
    val StringUtf16LE = 8
    val StringUtf16BE = 9
    val ByteArray     = 10
    val MimeSample    = 11
    val MimeStream    = 12
    val CanopenDate   = 13
    val CanopenTime   = 14

    /**
     * Only codes 0 to 5 count as numeric; string, byte-array, MIME and CANopen codes give false,
     * e.g. StringUtf8 (7).
     */
    def isSupportedNumeric(t: Int): Boolean =
      t == UintLE || t == UintBE || t == IntLE || t == IntBE || t == FloatLE || t == FloatBE

    /**
     * Big-endian means one of codes 1, 3 or 5; isSigned and isFloat likewise match just two codes
     * each, so UintLE (0) is unsigned, non-float and little-endian.
     */
    def isBigEndian(t: Int): Boolean = t == UintBE || t == IntBE || t == FloatBE
    def isSigned(t: Int): Boolean    = t == IntLE  || t == IntBE
    def isFloat(t: Int): Boolean     = t == FloatLE || t == FloatBE

  // ── Channel type codes ─────────────────────────────────────────────────────
  object ChannelType:
    val FixedLength    = 0
    val VariableLength = 1
    val Master         = 2
    val VirtualMaster  = 3
    val Sync           = 4
    val MaxLengthData  = 5
    val VirtualData    = 6

    /**
     * Virtual masters count as masters too, so type 3 is treated like type 2.
     */
    def isMaster(t: Int): Boolean = t == Master || t == VirtualMaster

  // ── Conversion type codes ──────────────────────────────────────────────────
  object ConversionType:
    val Identity              = 0
    val Linear                = 1
    val Rational              = 2
    val Algebraic             = 3
    val ValueToValueInterp    = 4
    val ValueToValueNoInterp  = 5
    val ValueRangeToValue     = 6
    val ValueToText           = 7
    val ValueRangeToText      = 8
    val TextToValue           = 9
    val TextToText            = 10

    /**
     * Only codes 0, 1, 4 and 5 pass; rational, algebraic and all text conversions give false.
     */
    def isSupported(t: Int): Boolean =
      t == Identity || t == Linear ||
        t == ValueToValueInterp || t == ValueToValueNoInterp

  // ── Channel group flags ────────────────────────────────────────────────────
  object CgFlags:
    /**
     * Each flag is a separate bit, tested by masking, e.g. 0x0003 has Vlsd and BusEvent set.
     */
    val Vlsd           = 0x0001
    val BusEvent       = 0x0002
    val PlainBusEvent  = 0x0004

  // ── DZ zip type ────────────────────────────────────────────────────────────
  object ZipType:
    val Deflate          = 0
    val TransposeDeflate = 1
