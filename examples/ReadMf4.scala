// Example start: reads MDF files with the Spark data source "mf4" on a local SparkSession and
// prints the schema and the rows. Arguments: file or folder paths, and key=value read options.
import org.apache.spark.sql.SparkSession

@main def ReadMf4(args: String*): Unit = {
  val (options, paths) = args.partition(_.contains("="))
  val spark = SparkSession.builder().appName("ReadMf4").master("local[*]")
    .config("spark.ui.enabled", "false").getOrCreate()
  try {
    val df = spark.read.format("mf4")
      .options(options.map(_.split("=", 2)).map(kv => kv(0) -> kv(1)).toMap)
      .load(paths*)
    df.printSchema()
    df.show(Int.MaxValue, false)
  } finally spark.stop()
}
