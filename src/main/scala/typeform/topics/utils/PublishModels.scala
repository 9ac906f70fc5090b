/*
 * Trains and publishes a topic model. Construction parses a model config from under loc, points
 * the shared folder config's input and output bases at loc, and adjusts text-processing defaults.
 * If a config was parsed, it then cleans directories, trains an LDA Mallet model and runs label
 * assignment. publish() replaces the current model directory with loc and appends next-training
 * parameters. When the source is local and the target is s3, it also runs aws CLI commands to
 * refresh the remote current model and copy it into a date-named history folder. Each shell call
 * uses sys.process !!, which throws on a nonzero exit, so every call is wrapped in Try.
 */
package typeform.topics.utils

import java.io.File

import grizzled.slf4j.Logging
import typeform.topics.lda.LDAMalletModel

import sys.process._
import scala.util.{Failure, Success, Try}

/**
 * Training runs as a side effect of the constructor, so it has finished before publish() can be
 * called on the instance.
 */
class PublishModels(confSelection: ModelSelectionConfig,
                    loc: String,
                    initNextTrain: TypesFactory.p0,
                    parseConf: (String, String) => Option[ConfigObject])
    extends Publish[String, Option[ConfigObject]](loc, parseConf)
    with Logging {

  /**
   * Built as loc/configFolder/configFileName, so loc "/run" with folder "conf" and file "m.conf"
   * gives "/run/conf/m.conf" on Unix.
   */
  var modelConfLocation: String = loc + File.separator + confSelection.folderConf.configFolder + File.separator + confSelection.modelConf.configFileName
  /**
   * Parsed once here; parseConf gets both the base folder and the full file path.
   */
  val modelConfToPublish: Option[ConfigObject] = parseConf(loc, modelConfLocation)

  // The folder config object is shared by reference with every sub-config below, so setting both
  // bases to loc makes all of them read and write under loc.
  confSelection.folderConf.baseInputData = loc
  confSelection.folderConf.baseOutputData = loc

  // Simple configurations
  val templatesConf = new TemplateCreationconf()
  templatesConf.folders = confSelection.folderConf

  var tagconf = new TagsAssingmentConfig()
  tagconf.folders = confSelection.folderConf

  var sourceConf = new DBDataProcessingConf()
  sourceConf.folders = confSelection.folderConf

  var textConf = new TextProcessingModelConfig()
  textConf.folders = confSelection.folderConf

  // Overrides the defaults of TextProcessingModelConfig; each warning logs the value now in
  // effect.
  textConf.rightLenguageIf = .0
  logger.warn(
    s"Default parameter rightLenguageIf is being overrite by : ${textConf.rightLenguageIf}")

  textConf.minLength = 4
  logger.warn(
    s"Default parameter minLength is being overrite by : ${textConf.minLength}")

  // The steps run in a fixed order: the model output is cleaned, then the selection folders, then
  // training, then the tag output, and finally the label workflow.
  modelConfToPublish match {
    case Some(conf) =>
      // The parsed config must be a MalletTopicModelConfig, otherwise the cast throws
      // ClassCastException.
      CleanDir(conf.asInstanceOf[MalletTopicModelConfig])
      CleanDir(confSelection)
      // The TrainModel instance is not kept; only its construction is used here.
      new TrainModel(new LDAMalletModel(
        conf.asInstanceOf[MalletTopicModelConfig]))
      CleanDir(tagconf)
      LabelAssingmentsWorkFlow(sourceConf, textConf, templatesConf, tagconf)
  }

  // Appends the initial parameters for the next training to the p0 file of the given folder
  private def poToPrint(fname: String) = {
    // Each (name, values) pair becomes one line, so ("alpha", Seq(0.1, 0.2)) is written as
    // "alpha:0.1 0.2".
    initNextTrain match {
      case Some(s) => {
        val fnameExtended = fname + File.separator + confSelection.folderConf.p0File
        Try(better.files.File(fnameExtended)) match {
          case Success(f) => {
            // appendLine adds to the file rather than overwriting it, so each call adds its lines
            // after any that are already there.
            s.foreach(setOfParams =>
              f.appendLine(s"${setOfParams._1}:${setOfParams._2.mkString(" ")}"))
          }
          case Failure(e) =>
            logger.error(
              s"Couldn't save new init parameters due to : ${e.getMessage}")
        }
      }
      case None =>
        logger.info(s"No initial parameters to next trainign where requested")
    }
  }

  override def publish(): Unit = {
    logger.info("INTO THE PUBLISHING OF THE MODEL.")

    /**
      * Current model location and the selected model to publish
      */
    val actModelName = confSelection.folderConf.root + File.separator + confSelection.folderConf.currentModelLocation
    // baseInputData was set to loc by the constructor, so the whole training folder becomes the
    // published model.
    val modelSelected = confSelection.folderConf.baseInputData

    logger.info(
      s"From = ${confSelection.folderConf.from} and To = ${confSelection.folderConf.to}")

    /**
      * Erasing previous model
      */
    Try(s"rm -r $actModelName".!!) match {
      // A failed delete, for example when there is no previous model, is only logged and the move
      // still runs.
      case Success(s) => logger.info(s"deleted  $actModelName")
      case Failure(e) =>
        logger.error(
          s"couldn't delete $modelSelected to $actModelName due to : ${e.getMessage}")
    }

    /**
      * Moving model.
      */
    Try(s"mv $modelSelected $actModelName".!!) match {
      case Success(s) =>
        logger.info(s"moved ${modelSelected} to ${actModelName}")
      case Failure(e) =>
        logger.error(
          s"couldn't moved $modelSelected to $actModelName due to : ${e.getMessage}")
        // Returning here skips writing the p0 parameters and any upload, because there is no model
        // in place to publish.
        return
    }

    logger.info(s"Printing the p0.params in $actModelName")
    // Written after the move so the parameters land inside the published model directory.
    poToPrint(actModelName)

    logger.info(
      s"contents in $actModelName : ${better.files.File(actModelName).list.mkString(",")}")
    /**
      * Send model to remote.
      */
    if (confSelection.folderConf.to.toLowerCase == "local" & confSelection.folderConf.from.toLowerCase == "local") {
      // Only the local-to-s3 pair uploads; local-to-local and any other from/to pair leave the
      // model on local disk only.
      logger.info("Nothing to Do")
    } else if (confSelection.folderConf.to.toLowerCase == "s3" & confSelection.folderConf.from.toLowerCase == "local") {

      logger.info(
        s" AS ${confSelection.folderConf.to.toLowerCase == "s3"} AND ${confSelection.folderConf.from.toLowerCase == "local"}")

      // Clears the remote current model first so files from an older model do not survive the
      // copy; a failure here is logged and the copy still runs.
      val q1 = s"aws s3 rm ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} --recursive  --quiet"
      logger.info(q1)
      Try(s"$q1".!!) match {
        case Success(s) =>
          logger.info(
            s"delete ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation}")
        case Failure(e) =>
          logger.error(
            s"Couldn't delete  ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} --recursive --quiet   due to :  ${e.getMessage} ")
      }

      val q2 =
        s"aws s3 cp $actModelName ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} --recursive  --quiet"
      logger.info(q2)
      Try(s"$q2".!!) match {
        case Success(s) =>
          logger.info(
            s"Copied from $actModelName to ${confSelection.folderConf.s3Bucket} as actModel")
        case Failure(e) =>
          logger.error(
            s"Couldn't copy from $actModelName to ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} --recursive --quiet   due to :  ${e.getMessage} ")
          // Without a remote current model there is nothing to snapshot, so the history steps are
          // skipped.
          return
      }

      val q3 =
        // Removes any existing history entry for the same date, so publishing twice on one date
        // replaces that snapshot instead of merging into it.
        s"aws s3 rm  ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --recursive  --quiet "
      logger.info(q3)
      Try(s"$q3".!!) match {
        case Success(s) =>
          logger.info(
            s"deleted ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --recursive  --quiet }")
        case Failure(e) =>
          logger.error(
            s"Couldn't delete ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --recursive  --quiet   due to :  ${e.getMessage} ")
      }

      // The history snapshot is copied from the remote current model, not from local disk,
      // optionally leaving out the bigfiles subfolder.
      if (confSelection.XcludeBigFileFromUpload) {
        logger.info(s"AS ${confSelection.XcludeBigFileFromUpload}")
        val q4_1 =
          s"aws s3 cp ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --recursive  --quiet --exclude ${confSelection.bigfiles}${File.separator}*"
        logger.info(q4_1)
        Try(s"$q4_1".!!) match {
          case Success(s) =>
            logger.info(
              s"Copied from ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} to ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} as model${confSelection.folderConf.date}")
          case Failure(e) =>
            logger.error(
              s"Couldn't copy from ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} to ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --quiet --exclude ${confSelection.bigfiles}${File.separator}*  due to :  ${e.getMessage} ")
        }

      } else {

        val q4_2 =
          // Copies the full remote current model, big files included, into the dated history
          // folder.
          s"aws s3 cp ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --recursive  --quiet"
        logger.info(q4_2)
        Try(s"$q4_2".!!) match {
          case Success(s) =>
            logger.info(
              s"Copied from ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} to ${confSelection.folderConf.s3Bucket} as model${confSelection.folderConf.date}")
          case Failure(e) =>
            logger.error(
              s"Couldn't copy from ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.currentModelLocation} to ${confSelection.folderConf.s3Bucket}${File.separator}${confSelection.folderConf.history}${File.separator}model${confSelection.folderConf.date} --quiet  due to :  ${e.getMessage} ")
        }
      }

    }
  }
}
