/*
 * Runs the model selection workflow from the command line. A scopt parser turns the arguments into
 * a Config whose defaults come from a shared ModelSelectionConfig. On success, the values are
 * copied into a fresh folder config, stats config and selection config, and the workflow runs
 * between two timestamps. If parsing fails, only a warning is logged. In both cases an end message
 * is printed.
 */
import java.io.File
import java.util.Calendar

import grizzled.slf4j.Logging
import scopt.OptionParser
import typeform.topics.utils._

/**
  *    Entry point for the model selection workflow.
  *    Example arguments:
  *
  *   --stats
  *   data/2-stats/2-features-50-50000-0.2/
  *
  *   --root
  *   data/2-stats/
  *
  *   --data
  *   2-features-50-50000-0.2
  *
  *  --weights
  *  true
  *
  *  --current-model
  *  data/1-model/1-model-1-5-512-0.01-300-2017-03-22/
  *
  *  --From
  *  local
  *
  *  --To
  *  local
  *
  *  --sample-check
  *  false
  *
  *  --diff-allow
  *  5.0
  *
  */


object RunSelectModel extends  Logging{

  /**
   * Config's default arguments read this instance each time a Config is built, so reassigning it
   * changes the defaults of later parses.
   */
  var selectionConf= new ModelSelectionConfig

  /**
   * Each option starts at its default. s3Bucket has no command-line option, so it always keeps the
   * value from selectionConf.
   */
  case class Config(
                     from :String =selectionConf.folderConf.from,
                     to :String =selectionConf.folderConf.to,
                     s3Bucket:String =selectionConf.folderConf.s3Bucket,

                     weights:Boolean =selectionConf.weigtModelNum,
                     currentModel: String=selectionConf.folderConf.currentModelLocation,

                     stats: String =selectionConf.modelConf.stats,

                     allowDifferenceInSamplesize : Double =selectionConf.allowDifferenceInSamplesize,
                     checkSample : Boolean=selectionConf.checkSample,

                     root: String= selectionConf.folderConf.root,
                     data: String =selectionConf.folderConf.data
                   )

  def main(args: Array[String]) {

    val parser = new OptionParser[Config]("Tags Assigment") {

      opt[String]("stats") action { (x, c) =>
        c.copy(stats = x)
      } text { "RFile with the stats from training the model" }

      opt[String]("root") action { (x, c) =>
        c.copy(root = x)
      } text { "Root directory for the model" }

      opt[String]("data") action { (x, c) =>
        c.copy(data = x)
      } text { "Name of the data folder" }

      opt[Boolean]("weights") action { (x, c) =>
        c.copy(weights = x)
      } text { "Using the number of topics forcurrent modela s a point" }

      opt[String]("current-model") action { (x, c) =>
        c.copy(currentModel = x)
      } text("curent model , only active of weights is true.")

      //From where to copy the model
      opt[String]("From") action { (x, c) =>
        c.copy(from = x)
      } text { "Where to copy the files from ['local','ec2']" }

      //To where to copy the model
      opt[String]("To") action { (x, c) =>
        c.copy(to = x)
      } text { "here to copy the files to ['local','s3']" }

      opt[Boolean]("sample-check") action { (x, c) =>
        c.copy(checkSample = x)
      } text { "Wether to check the sample size when selecting models" }

      opt[Double]("diff-allow") action { (x, c) =>
        c.copy(allowDifferenceInSamplesize = x)
      } text { "% of the difference allow in the training sample size of the models." }

    }

    // scopt folds each recognised option into the starting Config through the copy actions above.
    // It returns None when the arguments are invalid, and that None is carried into res.
    val res = parser.parse(args, Config()) match {
      case Some(config) => {

        //folder configuration Files
        val folderConf = new FolderStructureConf
        folderConf.root = config.root
        folderConf.data = config.data
        folderConf.from =config.from
        folderConf.to =config.to
        folderConf.currentModelLocation = config.currentModel
        folderConf.s3Bucket =config.s3Bucket

        // Input and output use the same path. For example, root "data/2-stats" and data
        // "2-features-50-50000-0.2" give "data/2-stats/2-features-50-50000-0.2" on a system whose
        // separator is "/".
        folderConf.baseInputData  = folderConf.root + File.separator + folderConf.data
        folderConf.baseOutputData = folderConf.root + File.separator + folderConf.data
        folderConf.toLog

        // Model stats config
        val ldaModelStats = new MalletTopicModelConfig
        ldaModelStats.stats = config.stats

        //Full Workflow conf
        val ldaStatsConf = new ModelSelectionConfig
        ldaStatsConf.folderConf = folderConf
        ldaStatsConf.modelConf = ldaModelStats

        ldaStatsConf.weigtModelNum = config.weights

        ldaStatsConf.allowDifferenceInSamplesize  = config.allowDifferenceInSamplesize
        ldaStatsConf.checkSample  = config.checkSample

        Some(ldaStatsConf)
      }
      case None => None
    }


    res match {
      case Some(ldaStatsConf) => {
        // The workflow is called synchronously between two Calendar readings, so the printed
        // difference covers the whole selection run.
        val start = Calendar.getInstance()
        TimeFunctionalities.printDate(start)

        // Starts the work
        ModelSelectionsWorkFlow(ldaStatsConf)

        val end = Calendar.getInstance()
        TimeFunctionalities.printDate(end)
        TimeFunctionalities.difference(start, end)
      }
      // Reached only when parsing failed, so the workflow never runs in this case.
      case _ =>  logger.warn(s"Nothing to Do , something went quite wrong , check the log file.")

    }

    // Printed whether or not the workflow ran.
    println(s"End Of Process ${this.getClass.toString}")

  }

}
