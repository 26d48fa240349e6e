package com.mf4.spark

import com.mf4.io.BinarySource
import com.mf4.model.{Mdf4File, Mdf4Group}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

// ---------------------------------------------------------------------------
// Group selection, file listing, and source helpers shared by the planner and reader.
// ---------------------------------------------------------------------------

object Mf4Files {
  /** Input paths: single `path` plus an optional JSON/array `paths` option. */
  def paths(options: Map[String, String]): Seq[String] = {
    val single = options.get("path").toSeq
    // `path` and `paths` are merged, and duplicates are dropped while keeping first-seen order.
    val many = options.get("paths").toSeq.flatMap(parseJsonArray)
    (single ++ many).distinct
  }

  private def parseJsonArray(s: String): Seq[String] = {
    // Minimal JSON-array-of-strings parser: ["a","b"] or a single string.
    val re = """"((?:[^"\\]|\\.)*)"""".r
    // Only escaped quotes are unescaped, and an unquoted value yields no paths.
    re.findAllMatchIn(s).map(_.group(1)).map(_.replace("\\\"", "\"")).toSeq
  }

  /** Expand paths (files or directories) into concrete MF4 file paths via the Hadoop FS. */
  def listFiles(conf: Configuration, inputs: Seq[String]): Seq[String] = {
    inputs.flatMap { p =>
      val path = new Path(p)
      val fs = path.getFileSystem(conf)
      // globStatus can return null for a missing non-glob path, so such inputs add no files
      // instead of failing.
      val matched = Option(fs.globStatus(path)).getOrElse(Array.empty[FileStatus])
      matched.toSeq.flatMap { st =>
        if (st.isDirectory) {
          // Directories are expanded one level only: subdirectories are dropped, and no extension
          // filter is applied.
          fs.listStatus(st.getPath).filter(_.isFile).map(_.getPath.toString).toSeq
        } else Seq(st.getPath.toString)
      }
    }.distinct
  }

  def withSource[T](conf: Configuration, path: String)(f: BinarySource => T): T = {
    val p = new Path(path)
    val fs = p.getFileSystem(conf)
    val src = HadoopBinarySource.open(fs, p)
    // The source is closed even when f throws, so f's result must not keep using src.
    try f(src) finally src.close()
  }

  /** The group to expose in wide mode: the explicit `channelGroup` index, which must be in range. */
  def selectGroup(mdf: Mdf4File, opts: Mf4Options): Mdf4Group = {
    // A negative channelGroup is rejected like any other out-of-range index.
    if (opts.channelGroup >= 0 && opts.channelGroup < mdf.groupCount) mdf.group(opts.channelGroup)
    else throw new IllegalArgumentException(
      s"channelGroup ${opts.channelGroup} out of range (file has ${mdf.groupCount} groups)")
  }
}
