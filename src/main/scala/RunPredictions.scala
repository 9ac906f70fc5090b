/*
 * Parses command-line options into a Config, builds the database, text, vocabulary and topic-model
 * configurations from it, and then runs a prediction pass with an already trained model. All the
 * configurations share one FolderStructureConf, so every stage resolves its paths against the same
 * root and data folder. The steps run in a fixed order: CleanDir, then
 * PredictingDataPreProcessingWorkFlow, then PredictWithModel over an LDAPredict. The whole run is
 * timed between two Calendar snapshots.
 */
import java.io.File
import java.util.Calendar

import grizzled.slf4j.Logging
import typeform.topics.lda.LDAPredict
import typeform.topics.utils.TimeFunctionalities._
import typeform.topics.utils._

/**
  * Runner that makes predictions with an already trained topic model.
  *
  */

object RunPredictions extends Logging {

  /**
    *    All Parameters Set to their default Values.
    */
  val dataConf = new DBDataProcessingConf
  /**
   * These object-level instances only supply default values for Config; main builds fresh
   * configuration objects of its own and does not reuse these.
   */
  val folderConf = new FolderStructureConf
  val ldaConf = new MalletTopicModelConfig

  /**
   * Each field defaults to the matching value of the object-level configurations, so an option
   * left off the command line keeps that configured value.
   */
  case class Config(
                     driver: String = dataConf.driver,
                     db: String = dataConf.db,
                     user: String = dataConf.user,
                     password: String = dataConf.password,
                     startDate: String = dataConf.startDatePredictions,
                     endDate: String = dataConf.endDate,
                     test: Boolean = false,
                     from : String = folderConf.from,
                     to: String = folderConf.to,
                     s3Bucket : String = folderConf.s3Bucket,
                     root: String = folderConf.root,
                     data: String = folderConf.data
                   )

  /**
   * A failed parse yields None from the first match, so the second match logs a warning instead of
   * running the pipeline.
   */
  def main(args: Array[String]) {

    /**
      *     Parser for input parameters.
      */

    val parser = new scopt.OptionParser[Config]("Predictor") {
      head("Making Predictions With a Already Trained Model", "1.x")
      opt[String]("driver") action { (x, c) => c.copy(driver = x) } text ("Driver as : 'com.amazon.redshift.jdbc41.Driver' , needs to be in path")
      opt[String]("db") action { (x, c) => c.copy(db = x) } text ("DB  as : jdbc:redshift://datawarehouse.example:5439/dwh")
      opt[String]("user") action { (x, c) => c.copy(user = x) } text ("User")
      opt[String]("password") action { (x, c) => c.copy(password = x) } text ("password")
      opt[String]("db-start-date") action { (x, c) => c.copy(startDate = x) } text ("Starting date  yyyy-mm-dd")
      opt[String]("db-end-date") action { (x, c) => c.copy(endDate = x) } text ("End date  yyyy-mm-dd")
      opt[String]("root") action { (x, c) => c.copy(root = x) } text ("Root directory for the model")
      opt[String]("data") action { (x, c) => c.copy(data = x) } text ("Name of the data folder")
      // scopt option names are case-sensitive, so this option and the next must be given as --From
      // and --To with capital letters.
      opt[String]("From") action { (x, c) => c.copy(from = x) } text ("The source of the data to be publish [ local , ec2]")
      opt[String]("To") action { (x, c) => c.copy(to= x) } text ("where to publish the data [local,s3]")
      opt[String]("bucket") action { (x, c) => c.copy(s3Bucket = x) } text ("s3 bucket address as s3://dfgsdfgs")
    }

    (parser.parse(args, Config()) match {
      case Some(config) =>

        /**
          * Creation of the different Configurations.
          */

        val folderConf = new FolderStructureConf
        folderConf.root = config.root
        folderConf.data = config.data
        folderConf.to = config.to
        folderConf.from = config.from
        folderConf.s3Bucket = config.s3Bucket

        // Input and output resolve to the same folder; for example, root "models" and data "d1"
        // give "models/d1" on a system whose separator is "/".
        folderConf.baseInputData = folderConf.root + File.separator + folderConf.data
        folderConf.baseOutputData = folderConf.root + File.separator + folderConf.data
        folderConf.toLog

        val dataConfigurationObject = new DBDataProcessingConf
        dataConfigurationObject.driver = config.driver
        dataConfigurationObject.db = config.db
        dataConfigurationObject.user = config.user
        dataConfigurationObject.password = config.password
        dataConfigurationObject.startDate = config.startDate
        dataConfigurationObject.endDate = config.endDate
        // The same folderConf instance is handed to every configuration, so all stages read the
        // same folder settings.
        dataConfigurationObject.folders = folderConf
        dataConfigurationObject.toLog

        val textOptionsConfigurationObject = new TextProcessingModelConfig
        textOptionsConfigurationObject.folders = folderConf
        textOptionsConfigurationObject.toLog

        val dictionariesConfigurationObject = new VocabularyRelatedConf
        dictionariesConfigurationObject.folders = folderConf
        dictionariesConfigurationObject.toLog

        val ldaConf = new MalletTopicModelConfig

        ldaConf.folders = folderConf

        ldaConf.activeTest = config.test
        ldaConf.toLog

        // The four configurations are auto-tupled into one Option so the second match can unpack
        // them together.
        Some(dataConfigurationObject, textOptionsConfigurationObject, dictionariesConfigurationObject, ldaConf)

      case None =>
        None

    }) match {
      case Some((dataConfigurationObject, textOptionsConfigurationObject, dictionariesConfigurationObject, ldaConf)) =>
        val start = Calendar.getInstance()
        printDate(start)

        // The order matters: preprocessing must finish before prediction, because both use the
        // folders set up above.
        CleanDir(dictionariesConfigurationObject, ldaConf)

        PredictingDataPreProcessingWorkFlow(dataConfigurationObject, textOptionsConfigurationObject, dictionariesConfigurationObject)

        // The prediction runs just by constructing PredictWithModel, and the instance is not kept.
        new PredictWithModel(new LDAPredict(ldaConf))

        val end = Calendar.getInstance()
        printDate(end)

        // Reports the elapsed time between the start and end snapshots taken around the pipeline.
        difference(start, end)

      case _ =>
        logger.warn("Nothing to Do , Something not too good happend , check log.")
    }

    println("End Of Process " + this.getClass.toString)
  }

}
