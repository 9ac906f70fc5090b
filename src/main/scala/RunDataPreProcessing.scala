/*
 * Command-line entry point for the data preprocessing stage. scopt parses the arguments into an
 * immutable Config whose defaults come from freshly built configuration objects. main then copies
 * those values into new mutable DBDataProcessingConf, TextProcessingModelConfig and
 * VocabularyRelatedConf instances that all share one FolderStructureConf, and logs each of them.
 * CleanDir runs before TrainingDataPreProcessingWorkFlow, in that order, and the run is timed with
 * TimeFunctionalities. If parsing fails, neither step runs and only a warning is logged.
 */
import java.io.File

import grizzled.slf4j.Logging
import java.util.Calendar

import typeform.topics.utils.{TimeFunctionalities, _}

object RunDataPreProcessing extends Logging {

  /**
   * Default holders are created once, when the object initialises, and their current values become
   * the defaults of Config, so any setting not given on the command line keeps the value held
   * here.
   */
  val dataConf = new DBDataProcessingConf
  val textConf = new TextProcessingModelConfig
  val folderConf = new FolderStructureConf
  val auxFilesConf = new VocabularyRelatedConf

  import scopt._

  /**
   * Immutable snapshot of every setting, where each scopt action returns a copy with a single
   * field replaced. No option sets stopWordsList, so it always keeps the list taken from textConf.
   */
  case class Config(driver: String = dataConf.driver,
                    db: String = dataConf.db,
                    user: String = dataConf.user,
                    password: String = dataConf.password,
                    startDate: String = dataConf.startDate,
                    endDate: String = dataConf.endDate,
                    parser: Boolean = textConf.parser,
                    stemmer: Boolean = textConf.stemmer,
                    stopwords: Boolean = textConf.stopwords,
                    stopWordsList: Option[List[String]] = textConf.stopwordsList,
                    maxLength: Int = textConf.maxLength,
                    minLength: Int = textConf.minLength,
                    rightLenguageIf: Double = textConf.rightLenguageIf,
                    root: String = folderConf.root,
                    data: String = folderConf.data
                   )

  def main(args: Array[String]) {
    // Actions run in argument order, so a flag given twice ends up with its last value.
    val parser = new OptionParser[Config]("dataProcessingStep") {
      head("Data Preprocessing Stage", "1.x")
      //DATA DB
      opt[String]("driver") action { (x, c) =>
        c.copy(driver = x)
      } text "Driver as : 'com.amazon.redshift.jdbc41.Driver' , needs to be in path"
      opt[String]("db") action { (x, c) =>
        c.copy(db = x)
      } text "DB  as : jdbc:redshift://warehouse.example:5439/dwh"
      opt[String]("user") action { (x, c) =>
        c.copy(user = x)
      } text "User"
      opt[String]("password") action { (x, c) =>
        c.copy(password = x)
      } text "password"
      opt[String]("db-start-date") action { (x, c) =>
        c.copy(startDate = x)
      } text "Starting date  yyyy-mm-dd"
      opt[String]("db-end-date") action { (x, c) =>
        c.copy(endDate = x)
      } text "End date  yyyy-mm-dd"
      //Text cleaning options
      opt[Boolean]("parser") action { (x, c) =>
        c.copy(parser = x)
      } text "Parse the words , meaning remove all non alphabetic characters"
      opt[Boolean]("stemmer") action { (x, c) =>
        c.copy(stemmer = x)
      } text "Stemming , means try to find the root of the word"
      opt[Boolean]("stop-words") action { (x, c) =>
        c.copy(stopwords = x)
      } text "Delete the words in the given list"
      opt[Int]("max-length") action { (x, c) =>
        c.copy(maxLength = x)
      } text "Stemming , means try to find the root of the word"
      opt[Int]("min-length") action { (x, c) =>
        c.copy(minLength = x)
      } text "Delete the words in the given list"
      opt[Double]("min-stopwords-lenguage") action { (x, c) =>
        c.copy(rightLenguageIf = x)
      } text "Minimum percent of stopwords to be found in the doc to be considered."
      //Folders
      opt[String]("root") action { (x, c) =>
        c.copy(root = x)
      } text "Root directory for the model"
      opt[String]("data") action { (x, c) =>
        c.copy(data = x)
      } text "Name of the data folder"
    }

    // Parsing starts from the Config() defaults, and on success the values go into newly built
    // configuration objects rather than into the object-level ones above.
    val res = parser.parse(args, Config()) match {
      case Some(config) => {
        val folderConf = new FolderStructureConf()
        folderConf.root = config.root
        folderConf.data = config.data
        // Input and output resolve to the same directory, so with root /models and data raw both
        // become /models/raw, joined with the platform separator.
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
        // All three configuration objects hold this same FolderStructureConf instance, so a later
        // change to it is seen through each of them.
        dataConfigurationObject.folders = folderConf
        dataConfigurationObject.toLog

        val textOptionsConfigurationObject = new TextProcessingModelConfig
        textOptionsConfigurationObject.parser = config.parser
        textOptionsConfigurationObject.stemmer = config.stemmer
        textOptionsConfigurationObject.stopwords = config.stopwords
        textOptionsConfigurationObject.stopwordsList = config.stopWordsList
        textOptionsConfigurationObject.maxLength = config.maxLength
        textOptionsConfigurationObject.minLength = config.minLength
        textOptionsConfigurationObject.rightLenguageIf = config.rightLenguageIf
        textOptionsConfigurationObject.folders = folderConf
        textOptionsConfigurationObject.toLog

        val dictionariesConfigurationObject = new VocabularyRelatedConf
        dictionariesConfigurationObject.folders = folderConf
        dictionariesConfigurationObject.toLog

        // The tuple order matters because the match below unpacks it by position and by type.
        Some((dataConfigurationObject, textOptionsConfigurationObject, dictionariesConfigurationObject))
      }
      case None =>
        None
    }
    res match {
      case Some((dataConfigurationObject: DBDataProcessingConf, textOptionsConfigurationObject: TextProcessingModelConfig, dictionariesConfigurationObject: VocabularyRelatedConf)) => {
        // The start time is taken before CleanDir runs, so the printed difference covers the
        // cleaning as well as the preprocessing workflow.
        val start = Calendar.getInstance()
        TimeFunctionalities.printDate(start)

        // Clean Folder DIR
        CleanDir(dictionariesConfigurationObject)
        // Create the models
        TrainingDataPreProcessingWorkFlow(dataConfigurationObject, textOptionsConfigurationObject, dictionariesConfigurationObject)

        val end = Calendar.getInstance()
        TimeFunctionalities.printDate(end)
        TimeFunctionalities.difference(start, end)
      }
      case _ => {
        // Reached only when parsing returned None. The path in the message comes from the
        // object-level folderConf, so it shows the default root even when --root was passed.
        logger.warn("Nothing to Do , check the log : " + folderConf.root + "/userCaseSegmentationLog.log")
      }
    }
    // Printed on both branches, after the workflow finishes or after the warning.
    println("End Of Process " + this.getClass.toString)
  }
}
