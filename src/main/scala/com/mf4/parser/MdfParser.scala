package com.mf4.parser

import com.mf4.blocks._
import com.mf4.io.BinarySource
import com.mf4.model.Mdf4File

/**
 * Public entry point: dispatches on the file-identification block version and
 * runs the matching parser, returning the common Mdf4File model.
 */
object MdfParser {
  /** Peeks the identification block, then parses as MDF 3 or MDF 4. */
  def parse(src: BinarySource): Mdf4File = {
    // Mdf4Parser.parse reads the ID block again itself. This read only picks the parser.
    val id = IdBlock.read(src)
    if (id.isVersion4) Mdf4Parser.parse(src) else Mdf3Parser.parse(src)
  }
}
