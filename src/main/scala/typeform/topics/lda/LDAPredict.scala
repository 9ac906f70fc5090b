/*
 * Runs a saved MALLET topic model over preprocessed documents and writes each document's inferred
 * topic distribution to two pipe-delimited text files, then may copy the second file to S3 through
 * a shell command. predict drives the whole flow: it reads the serialized model, takes instances
 * from MalletPreProcessing, samples distributions, appends rows to both files and finally calls
 * uploadData. All paths and the date stamp are fixed when the instance is built. Failures at each
 * stage are logged, not thrown.
 */
package typeform.topics.lda

import better.files.File
import cc.mallet.topics.ParallelTopicModel
import grizzled.slf4j.Logging
import typeform.topics.utils.{MalletTopicModelConfig, Predict}

import scala.sys.process._
import scala.util.{Failure, Success, Try}

final class LDAPredict(predictConf : MalletTopicModelConfig) extends Predict with Logging {
  var data = predictConf.folders.baseInputData + java.io.File.separator + predictConf.folders.cleanFiles
  val vocabularyFile  = predictConf.folders.baseOutputData + java.io.File.separator + predictConf.vocabulary.dictionaryLoc
  /**
   * The calendar is read once when the instance is created, so every Redshift row written by this
   * object carries that same day-month-year stamp, with no zero padding.
   */
  val dateInstance    = java.util.Calendar.getInstance()
  /**
   * Month counts from 0, hence the +1.
   */
  val date            = dateInstance.get(java.util.Calendar.DAY_OF_MONTH) + "-" + (dateInstance.get(java.util.Calendar.MONTH) + 1) + "-" + dateInstance.get(java.util.Calendar.YEAR)

  val modelName            = predictConf.folders.baseInputData + java.io.File.separator + predictConf.serializedFile
  val probOutputFile          = predictConf.folders.baseInputData + java.io.File.separator + predictConf.predictedDocTopicsDist
  val probOutputFileRedShift  = predictConf.folders.baseInputData + java.io.File.separator + predictConf.predictedDocTopicsDistRedShift

  // Points java.util.logging at a file under the configured root; it only applies to that logging
  // if set before it is initialised.
  System.setProperty("java.util.logging.config.file", predictConf.folders.root + "/userCaseSegmentationLog.log")

  /**
   * Only local→s3 (aws CLI) and ec2→s3 (s3cmd) copy anything; `to` is compared case-insensitively
   * but `from` exactly, and any other pair does nothing.
   */
  def uploadData() : Unit = {
    logger.info(s"From = ${predictConf.folders.from} and To = ${predictConf.folders.to}")

    if(predictConf.folders.to.toLowerCase.equals("local") && predictConf.folders.from == "local" ){
      logger.info("Nothing to Do")
    }
    else {
      if (predictConf.folders.to.toLowerCase.equals("s3") && predictConf.folders.from == "local") {
        Try {
          // `!!` throws on a non-zero exit code, so a failed copy ends in the Failure branch and
          // is logged.
          s"aws s3 cp $probOutputFileRedShift ${predictConf.folders.s3Bucket}/${predictConf.predictedDocTopicsDistRedShift} --quiet".!!
        } match {
          case Success(texts) => logger.info(s"Copied from $probOutputFileRedShift to ${predictConf.folders.s3Bucket} as ${predictConf.predictedDocTopicsDistRedShift}")
          case Failure(e) => logger.error(s"Couldn't copy from $probOutputFileRedShift to ${predictConf.folders.s3Bucket}  due to :  ${e.getMessage} ")
        }
      }
      else if (predictConf.folders.to.toLowerCase.equals("s3") && predictConf.folders.from == "ec2") {
        Try {
          s"s3cmd put $probOutputFileRedShift ${predictConf.folders.s3Bucket}/${predictConf.predictedDocTopicsDistRedShift} --quiet".!!
        } match {
          case Success(texts) => logger.info(s"Copied from $probOutputFileRedShift to ${predictConf.folders.s3Bucket} as ${predictConf.predictedDocTopicsDistRedShift}")
          case Failure(e) => logger.error(s"Couldn't copy from $probOutputFileRedShift to ${predictConf.folders.s3Bucket}  due to :  ${e.getMessage} ")
        }
      }
    }

  }

  /* Predict the topic Distribution for new data using a trained LDA Model */
  def predict(): Unit = {

    val data = new MalletPreProcessing(predictConf).dataInstances
    val model = Try {ParallelTopicModel.read(File(modelName).toJava)}

    model match {
      case Success(m) =>
        data match {
          // Only proceeds when preprocessing succeeded and produced an instance list.
          case Success((Some(i), _))=>
            val inferer = m.getInferencer
            // An empty list gives an empty range, so no rows are written but uploadData still
            // runs.
            val instances = (0 to i.size() - 1).map(i.get(_)).toList
            /* infer topic distribution */
            val probs = instances.map(inferer.getSampledDistribution(_, predictConf.iterations, 10, predictConf.burnIn.toInt))
            // Each distribution holds one probability per topic, sampled with the configured
            // iterations, a thinning of 10 and the burn-in; zip keeps it paired with its instance.
            val out = instances.zip(probs)

            Try {File(probOutputFile)} match {
              case Success(fil) =>
                out.foreach{elem =>
                  // Wide layout, for example target doc7 with [0.2, 0.8] gives "doc7|0.2,0.8";
                  // appendLine adds to any existing file, so reruns accumulate rows.
                  val line = elem._1.getTarget.toString.concat("|").concat(elem._2.mkString(","))
                  fil.appendLine(line)
                }
              case Failure(e) =>
                logger.error(s"Couldn't save the predicted document topic distribution => ${e.getMessage}")
            }

            //Produce the format for Redshift here
            Try {File(probOutputFileRedShift)} match {
              case Success(fil) =>
                out.foreach(redshiftOut =>
                  redshiftOut._2.zipWithIndex.foreach { case prop @ (_, _) =>
                    // Long layout, one row per topic: target|date|suffix|topicIndex|probability,
                    // so doc7's second topic gives "doc7|<date>|<suffix>|1|0.8".
                    val row = redshiftOut._1.getTarget.toString.
                      concat("|").concat(date).
                      concat("|").concat(predictConf.predictVectorizationSuffix).
                      concat("|").concat(prop._2.toString).
                      concat("|").concat(prop._1.toString)
                    fil.appendLine(row)
                  }
                )
              case Failure(e) =>
                logger.error(s"Couldn't save the predicted document topic distribution as per Redshift Format=> ${e.getMessage}")
            }
            // Runs once both writes have been attempted, even if either one failed.
            uploadData()
          case Failure(e) => logger.error(s"Couldn't get data ${e.getMessage}")
        }
      case Failure(e) => logger.error(s"Couldn't read the model $modelName ${e.getMessage}")
    }

  }
}
