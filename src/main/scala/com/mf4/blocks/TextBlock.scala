/*
 * Decodes a block's payload bytes as UTF-8 text, stopping at the first zero byte and trimming
 * surrounding whitespace.
 */
package com.mf4.blocks

import com.mf4.io.BinarySource
import java.nio.charset.StandardCharsets

object TextBlock {
  def read(src: BinarySource, address: Long): String = {
    val (_, _, data) = BlockHeader.readWithLinks(src, address)
    val i = data.indexOf(0.toByte)
    // With no zero byte, the whole payload is decoded.
    val end = if (i >= 0) i else data.length
    new String(data, 0, end, StandardCharsets.UTF_8).trim
  }

  def readOpt(src: BinarySource, address: Option[Long]): Option[String] = address.map(read(src, _))
}
