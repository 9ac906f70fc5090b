/*
 * Command-line entry point for a topic-model run. Arguments are parsed into a Config whose
 * defaults come from a MalletTopicModelConfig and a FolderStructureConf. The parsed values are
 * copied into fresh instances of both configs, with the folder config attached to the model
 * config. CleanDir and then TrainModel receive that config, and the start and end times are
 * printed. If parsing fails, only a warning is logged.
 */
import typeform.topics.lda.LDAMalletModel
import typeform.topics.utils._
import java.io.{File}
import java.util.Calendar
import grizzled.slf4j.Logging

object RunModel extends Logging {

  /**
   * These object-level instances only supply the defaults for Config; main builds its own local
   * instances under the same names, so changing these has no effect on a run beyond the defaults.
   */
  val ldaConf = new MalletTopicModelConfig
  val folderConf = new FolderStructureConf

  /**
   * Fields with no matching opt below, such as Iterations and burnIn, always keep their default
   * value.
   */
  case class Config(
                     numOfTopics:Int = ldaConf.numOfTopics,
                     priorDocTopicDist:Double=ldaConf.priorDocTopicDist,
                     priorWordTopicDist:Double=ldaConf.priorWordTopicDist,
                     thresholdTopicRelevance:Double=ldaConf.thresholdTopicRelevance,
                     Iterations : Int =ldaConf.iterations,
                     burnIn:Double = ldaConf.burnIn,
                     activeTrain:Boolean=ldaConf.activeTrain,
                     trainPercent:Double=ldaConf.trainPercent,
                     activeTest:Boolean=ldaConf.activeTest,
                     testPercent:Double=ldaConf.testPercent,
                     activePredict:Boolean=ldaConf.activePredict,
                     docTopicsDist:String=ldaConf.docTopicsDist,
                     wordTopicsDist:String=ldaConf.wordTopicsDist,
                     wordTopicsDistWeighted: String = ldaConf.wordTopicsDistWeighted,
                     docTopicsDistRedShift: String = ldaConf.docTopicsDistRedShift,
                     serializedFile:String=ldaConf.serializedFile,
                     root:String=folderConf.root,
                     data:String=folderConf.data
                   )

  def main(args: Array[String]) {

    // scopt starts from Config() and folds each recognised flag in with copy. For example,
    // --topics 20 --alpha 0.1 yields numOfTopics=20 and priorDocTopicDist=0.1, with every other
    // field left at its default.
    val parser = new scopt.OptionParser[Config]("Topics") {
      opt[Int]("topics") action { (x, c) => c.copy(numOfTopics = x) } text "# Of Clusters Expected."
      opt[Double]("alpha") action { (x, c) => c.copy(priorDocTopicDist = x) } text "alpha , is the prior for the Topic Document distribution , between (0,1]"
      opt[Double]("beta") action { (x, c) => c.copy(priorWordTopicDist = x) } text "beta , is the prior for the word topic distribution , between (0,1]"
      opt[Double]("threshold") action { (x, c) => c.copy(thresholdTopicRelevance = x) } text " Between [0,1] , minimum theshold for a document to be considered for a topic"
      opt[Double]("training-size") action { (x, c) => c.copy(trainPercent = x) } text  " Number between [0,1] , the % of the data to be used for training , if activeTest=false it uses 1 "
      opt[Boolean]("testing") action { (x, c) => c.copy(activeTest  = x) } text  "Boolean , true if test ( to optimize parameters ) is needed"
      opt[Double]("testing-size") action { (x, c) => c.copy(testPercent = x) } text  "when activeTest=true , % of the data used to do find best parameters"
      opt[Boolean]("Predict") action { (x, c) => c.copy(activePredict = x) } text  "When model is beigntrain , use it to predict new documents"
      opt[String]("root") action { (x, c) => c.copy(root = x) } text  "Root directory for the model"
      opt[String]("data") action { (x, c) => c.copy(data = x) } text  "Name of the data folder"

    }

    // parse returns None on an unknown or malformed option, so res is an Option holding the model
    // config only when parsing succeeded.
    val res = parser.parse(args,Config()) match {
      case Some(config) =>
        // fresh configurations built from the parsed options
        val folderConf = new FolderStructureConf
        folderConf.root = config.root
        folderConf.data = config.data
        // Input and output share one path, root plus the platform separator plus data. For
        // example, root "models" and data "news" give "models/news" on Unix.
        folderConf.baseInputData = s"${folderConf.root}${File.separator}${folderConf.data}"
        folderConf.baseOutputData = s"${folderConf.root}${File.separator}${folderConf.data}"
        folderConf.toLog
        val ldaConf = new MalletTopicModelConfig
        ldaConf.numOfTopics = config.numOfTopics
        ldaConf.priorDocTopicDist = config.priorDocTopicDist
        ldaConf.priorWordTopicDist = config.priorWordTopicDist
        ldaConf.thresholdTopicRelevance = config.thresholdTopicRelevance
        ldaConf.iterations = config.Iterations
        ldaConf.burnIn = config.burnIn
        ldaConf.activeTrain = config.activeTrain
        ldaConf.trainPercent = config.trainPercent
        ldaConf.activeTest = config.activeTest
        ldaConf.testPercent = config.testPercent
        ldaConf.activePredict = config.activePredict
        ldaConf.activeTrain = config.activeTrain
        ldaConf.activeTest = config.activeTest
        ldaConf.activePredict = config.activePredict
        ldaConf.trainPercent = config.trainPercent
        ldaConf.testPercent = config.testPercent
        // The model config carries the folder config, so later steps read their paths from ldaConf
        // alone.
        ldaConf.folders = folderConf
        ldaConf.toLog
        Some(ldaConf)
      case None => None
    }

    res match {
      case Some(ldaConf) =>
        // The two Calendar snapshots bracket only CleanDir and the model training, so the printed
        // difference covers just that work.
        val start = Calendar.getInstance()
        TimeFunctionalities.printDate(start)
        CleanDir(ldaConf)
        // The TrainModel instance is not kept, so any effect comes from constructing it.
        new TrainModel(new LDAMalletModel(ldaConf))
        val end = Calendar.getInstance()
        TimeFunctionalities.printDate(end)
        TimeFunctionalities.difference(start, end)
      // This branch is reached when parsing returned None.
      case _ => logger.warn("Nothing to do , something went quite wrong , check the log file.")
    }

    // This line prints in both branches, including after a failed parse.
    println(s"End Of Process ${this.getClass.toString}")
  }
}
