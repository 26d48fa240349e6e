package com.mf4.spark

import java.io.{IOException, ObjectInputStream, ObjectOutputStream}

import org.apache.hadoop.conf.Configuration

/** Serializable wrapper for Hadoop's [[Configuration]] so it can be shipped to executors. */
final class SerHadoopConf(@transient var value: Configuration) extends Serializable {
  @throws[IOException]
  private def writeObject(out: ObjectOutputStream): Unit = {
    out.defaultWriteObject()
    value.write(out)
  }
  @throws[IOException]
  private def readObject(in: ObjectInputStream): Unit = {
    // Built with false so no default resources are loaded; only entries written by writeObject
    // come back.
    value = new Configuration(false)
    value.readFields(in)
  }
}
