/*
 * Reads command-line options into a Config, builds four configuration objects from it and runs the
 * tag-assignment workflow with them. The Config defaults come from configuration objects created
 * when this object is first used. In main, the flow is: parse the options, build the
 * configurations, clean up, run the workflow, then log the start time, end time and elapsed time.
 * If parsing fails, only a warning and the closing message are printed.
 */
import java.io.File
import java.util.Calendar

import grizzled.slf4j.Logging
import scopt._
import typeform.topics.utils._
object RunTagsAssignment extends Logging{


  /**
   * These object-level instances only supply Config defaults; main declares locals with the same
   * names that shadow them.
   */
  val templatesConf    = new TemplateCreationconf
  var tagconf          = new TagsAssingmentConfig
  val folderConf       = new FolderStructureConf


  case class Config(
                     elbo        : Double = templatesConf.coeffToELBO,
                     tagsFile    : String = tagconf.tagsFile,
                     topicWords      : String = tagconf.wordTopicsDist,
                     root        : String = folderConf.root,
                     data        : String = folderConf.data)

  def main(args: Array[String]) {

    // Any option left out keeps the default from Config(), so an empty argument list still parses.
    val parser = new OptionParser[Config]("Tags Assigment") {

      opt[Double]("elbo-coeff") action { (x, c) => c.copy(elbo = x) } text "Elbo Coeff for tag selection"

      opt[String]("tags-output") action { (x, c) => c.copy(tagsFile = x) } text "file name for tags"

      opt[String]("words-input") action { (x, c) => c.copy(topicWords = x) } text "File with the element to tag"

      opt[String]("data") action { (x, c) => c.copy(data = x) } text "folder for the data File"

      opt[String]("root") action { (x, c) => c.copy(root = x) } text "Root directory for the model"

      opt[String]("data") action { (x, c) => c.copy(data = x) } text "Name of the data folder"

    }

    // Holds None when scopt rejects the arguments, for example when a non-numeric value is given
    // to --elbo-coeff.
    val res: Option[(  DBDataProcessingConf,
      TextProcessingModelConfig,
      TemplateCreationconf,
      TagsAssingmentConfig
      )]  = parser.parse(args.toSeq, Config()) match {
      case Some(config) =>

        val folderConf           = new FolderStructureConf
        folderConf.root          = config.root
        folderConf.data          = config.data
        // Input and output bases are the same path; for example, root "models" and data "d1" give
        // "models/d1" on Unix.
        folderConf.baseInputData = folderConf.root+ { File.separator } + folderConf.data
        folderConf.baseOutputData= folderConf.root+ { File.separator } + folderConf.data
        folderConf.toLog

        val sourceConf         = new DBDataProcessingConf
        sourceConf.folders     = folderConf
        sourceConf.toLog

        var textConf              = new TextProcessingModelConfig
        textConf.folders          = folderConf
        textConf.rightLenguageIf  = 0.0
        logger.warn(s"Default parameter rightLenguageIf is being overrite by : ${textConf.rightLenguageIf}")
        textConf.minLength        = 4
        logger.warn(s"Default parameter minLength is being overrite by : ${textConf.minLength}")

        val templatesConf  = new TemplateCreationconf
        templatesConf.coeffToELBO  = config.elbo
        templatesConf.folders      = folderConf
        templatesConf.toLog

        val tagconf = new TagsAssingmentConfig
        tagconf.folders = folderConf
        tagconf.tagsFile  = config.tagsFile
        tagconf.wordTopicsDist = config.topicWords
        // Sets the same data value already stored in folderConf, and does not recompute
        // baseInputData or baseOutputData.
        tagconf.folders.data   = config.data
        tagconf.toLog
        Some((sourceConf, textConf, templatesConf, tagconf))
      case None =>
        None
    }
    res match {
      case Some((sourceConf, textConf, templatesConf, tagconf)) =>
        // The start time is taken before CleanDir, so the reported difference covers both the
        // cleanup and the workflow.
        val start = Calendar.getInstance()
        TimeFunctionalities.printDate(start)
        CleanDir(tagconf)
        LabelAssingmentsWorkFlow(sourceConf, textConf, templatesConf, tagconf)
        val end = Calendar.getInstance()
        TimeFunctionalities.printDate(end)
        TimeFunctionalities.difference(start, end)
      case None =>
        logger.warn("Nothing to Do , something went quite wrong , check the log file.")
    }
    // Printed whether or not the workflow ran.
    println("End Of Process " +this.getClass.toString )
  }
}
