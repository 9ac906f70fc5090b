/*
 * Reads the pipeline's settings from config/application.conf under the working directory and
 * exposes them as mutable fields on small config classes. Each class mixes in traits that declare
 * the fields it must supply. FolderStructureConf parses the file, and most other classes build
 * their own FolderStructureConf and read their keys through its conf. Keys are read eagerly, so a
 * missing key or a wrong type makes construction throw. Classes with ToConfigFiles append a
 * key:value summary to a log file in the dated data folder through toConfigFile, and toLog writes
 * a summary to the logger.
 */
package typeform.topics.utils

import java.io.File

import better.files.{File => ScalaFile}
import com.typesafe.config.ConfigFactory
import grizzled.slf4j.Logging

import scala.util.{Failure, Success, Try}

/**
 * Marker base with no members; it only groups the config classes under one type.
 */
abstract class ConfigObject()

/**
 * Fields are initialized top to bottom. root must stay above conf and date above data, or they
 * would be read while still null and give paths such as null/config/application.conf.
 */
class FolderStructureConf() extends ConfigObject with Folders with Logging with ToConfigFiles{
  /**
   * Canonical path of the working directory at construction, so every derived path depends on
   * where the JVM was started.
   */
  override var root: String = new java.io.File(".").getCanonicalPath
  /**
   * Parses only root/config/application.conf. No reference.conf or system properties are merged
   * here, so each key read below must be in that file or construction throws.
   */
  var conf = ConfigFactory.parseFile(new java.io.File(s"$root${File.separator}config/application.conf"))
  val dateInstance = java.util.Calendar.getInstance()
  /**
   * Calendar.MONTH is zero-based, hence the +1. The parts are not zero-padded, so month index 0
   * and day 5 end the string in y1m5d.
   */
  val date = s"${dateInstance.get(java.util.Calendar.YEAR)}y${dateInstance.get(java.util.Calendar.MONTH) + 1}m${dateInstance.get(java.util.Calendar.DAY_OF_MONTH)}d"
  /**
   * The configured folder name with the date string appended directly, with no separator between
   * them.
   */
  override var data: String = s"${conf.getString("typeform.folders.data")}" + date
  override var cleanFiles: String = s"${conf.getString("typeform.folders.cleanFiles")}"
  /**
   * Output and input bases are built from the same expression, so both start as the same root/data
   * path.
   */
  var baseOutputData: String = root + File.separator + data
  var baseInputData: String = root + File.separator + data
  override var configFolder: String = conf.getString("typeform.folders.config")
  override var configFileName:String = "FolderStructure.log"
  override var s3Bucket  = s"${conf.getString("typeform.folders.s3Bucket")}"
  override var currentModelLocation: String = conf.getString("typeform.folders.currentModelLocation")
  override var suffixForOld: String = conf.getString("typeform.folders.suffixForOld")
  override var from: String = conf.getString("typeform.folders.from")
  override var to: String = conf.getString("typeform.folders.to")
  override var history: String = conf.getString("typeform.folders.history")
  override var p0File: String = conf.getString("typeform.folders.p0File")


  /**
   * Logs only part of the fields; history, p0File, configFolder and the two base paths are not
   * logged.
   */
  def toLog : Unit= {
    logger.info("Folder Structure : ")
    logger.info(s"    root : ${root}")
    logger.info(s"    data : ${data}")
    logger.info(s"    cleanFiles : ${cleanFiles}")
    logger.info(s"    s3Bucket  : ${s3Bucket}")
    logger.info(s"    current model name  : ${currentModelLocation}")
    logger.info(s"    suffix for old model  : ${suffixForOld}")
    logger.info(s"    coping results from : ${from}")
    logger.info(s"    coping results to : ${to}")
  }

  /**
   * Creates root/data/configFolder if needed, then appends six lines to FolderStructure.log. The
   * appends sit after the match, so they are attempted even when directory creation failed and was
   * only logged. The success branch logs "Dir Created" even when the folder already existed, since
   * createIfNotExists succeeds then too.
   */
  override def toConfigFile: Unit = {
    val con = baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) => logger.warn(s"Dir Created")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
    val f = ScalaFile(con + File.separator + configFileName)
    f.appendLine(s"Date:$date")
    f.appendLine(s"root:$root")
    f.appendLine(s"data:$data")
    f.appendLine(s"cleanFile:$cleanFiles")
    f.appendLine(s"output:$baseOutputData")
    f.appendLine(s"input:$baseInputData")
  }

}

/**
 * Vocabulary file locations and minimum word frequency, read through its own FolderStructureConf.
 * configFolder is copied once at construction, so later changes to folders.configFolder are not
 * seen here.
 */
class VocabularyRelatedConf() extends ConfigObject with Vocabulary with Logging with ToConfigFiles{
  var folders = new FolderStructureConf()
  override var dictionaryLoc = folders.conf.getString("typeform.text.vocabulary")
  override var indxToIdLoc = s"${folders.conf.getString("typeform.text.documentRowMapping")}"
  override var stemmedToWordLoc = s"${folders.conf.getString("typeform.text.stemmedDict")}"
  override var minFreq = folders.conf.getInt("typeform.text.minFreq")
  override var configFolder: String = folders.configFolder
  override var configFileName:String = "Vocabulary.log"

  /**
   * Logs the full folder settings first, then the vocabulary options.
   */
  def toLog : Unit = {
    folders.toLog
    logger.info("Vocabulary Options : ")
    logger.info(s"    dictionary file Name : ${dictionaryLoc}")
    logger.info(s"    index to Location file Name : ${indxToIdLoc}")
    logger.info(s"    Stemmed to POriginals File : ${stemmedToWordLoc}")
    logger.info(s"    Minimum Frequency  : ${minFreq}")
  }

  /**
   * Appends only minFreq; the three file locations appear in toLog but are not written. If
   * directory creation fails, the write is skipped and only a warning is logged.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"minFreq:$minFreq")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }

}

/**
 * Settings for reading source data from a delimited file; it has no toConfigFile.
 */
class FileDataProcessingConf() extends ConfigObject with FileSource with Logging {
  var folders = new FolderStructureConf()
  /**
   * Fixed to a comma rather than read from config.
   */
  override var separator : String = ","
  override var location : String = folders.conf.getString("typeform.data.sourceData")
  /**
   * Computed once from baseInputData at construction, so reassigning location or folders
   * afterwards leaves inputData unchanged.
   */
  val inputData = s"${folders.baseInputData}${File.separator}$location"

  def toLog : Unit = {
    logger.info("File Data Processing Options : ")
    logger.info(s"     data file Name : ${location}")
    logger.info(s"     separator : ${separator}")
    logger.info(s"     dir : ${inputData}")
  }

}

/**
 * Database connection settings plus the query date range. Only startDate comes from config;
 * endDate and startDatePredictions come from the clock at construction.
 */
class DBDataProcessingConf() extends ConfigObject with DBDataSource with DataDates with Logging with ToConfigFiles {
  var folders = new FolderStructureConf()
  override var driver: String = folders.conf.getString("typeform.datasource.dataBases.ProductionDWH.driver")
  override var db: String = folders.conf.getString("typeform.datasource.dataBases.ProductionDWH.db")
  override var user: String = folders.conf.getString("typeform.datasource.dataBases.ProductionDWH.user")
  /**
   * Read as a plain config string; neither toLog nor toConfigFile outputs it.
   */
  override var password: String = folders.conf.getString("typeform.datasource.dataBases.ProductionDWH.password")
  override var startDate : String = folders.conf.getString("typeform.sqlQuery.startDate")
  val endDateInstance = java.util.Calendar.getInstance()
  /**
   * Today as yyyy-MM-dd: the month gets +1 for zero-based Calendar.MONTH, and both month and day
   * pass through reshapeNumbers to get two digits. Calling a method defined further down is fine
   * here because methods need no field initialization.
   */
  override var endDate : String = s"${endDateInstance.get(java.util.Calendar.YEAR)}-${reshapeNumbers(endDateInstance.get(java.util.Calendar.MONTH) + 1)}-${reshapeNumbers(endDateInstance.get(java.util.Calendar.DAY_OF_MONTH))}"
  /**
   * A separate Calendar instance, so shifting it by five days leaves endDate untouched.
   */
  val startDatePredictionsInstance = java.util.Calendar.getInstance()
  // predictions start five days before today
  startDatePredictionsInstance.add(java.util.Calendar.DAY_OF_MONTH, -5)
  /**
   * Formatted after the add above, so it holds the shifted day. Calendar.add carries across month
   * and year boundaries, so day 3 becomes a day near the end of the previous month.
   */
  override var startDatePredictions : String = s"${startDatePredictionsInstance.get(java.util.Calendar.YEAR)}-${reshapeNumbers(startDatePredictionsInstance.get(java.util.Calendar.MONTH) + 1)}-${reshapeNumbers(startDatePredictionsInstance.get(java.util.Calendar.DAY_OF_MONTH))}"
  override var configFolder: String = folders.configFolder
  override var configFileName:String = "DataSource.log"

  /**
   * startDatePredictions and password are not logged.
   */
  def toLog : Unit = {
    logger.info("Data Source Config : ")
    logger.info(s"    driver : ${driver}")
    logger.info(s"    Data base  : ${db}")
    logger.info(s"    User : ${user}")
    logger.info(s"    Start Date : ${startDate}")
    logger.info(s"    End Date  : ${endDate}")
  }

  /**
   * Left-pads single-digit values with a zero, so 7 gives "07" and 12 gives "12". It is only
   * called with month and day numbers, which are at least 1.
   */
  def reshapeNumbers(n: Int) = {
    if (n < 10){
      "0" + n.toString
    } else {
      n.toString
    }
  }

  /**
   * Builds the full file path and appends five lines. No directory is created here, so the config
   * folder must already exist, for example from another class's toConfigFile. No Try wraps these
   * appends, so an exception from them reaches the caller.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder + File.separator + configFileName
    val f = ScalaFile(con)
    f.appendLine(s"Driver:$driver")
    f.appendLine(s"DataBase:$db")
    f.appendLine(s"user:$user")
    f.appendLine(s"startDate:$startDate")
    f.appendLine(s"endDate:$endDate")
  }
}

/**
 * Text-cleaning switches, length limits, the language threshold and an optional stop-word list,
 * which is read from disk during construction.
 */
class TextProcessingModelConfig() extends ConfigObject with TextParsing with StopWords with Logging with ToConfigFiles {
  var folders = new FolderStructureConf()
  override var parser: Boolean = folders.conf.getBoolean("typeform.text.parser")
  override var stemmer: Boolean = folders.conf.getBoolean("typeform.text.stemmer")
  override var stopwords: Boolean = folders.conf.getBoolean("typeform.stopWords.stopwords")
  var stopWordsfolder = folders.conf.getString("typeform.stopWords.stopwordsFolder")
  /**
   * Loaded only when stopwords is true. A read failure is logged and yields None instead of
   * failing construction, so callers can see stopwords true with no list.
   */
  override var stopwordsList : Option[List[String]] = if(stopwords){
    // Reads root/stopwordsFolder/en.stopwords.data in full.
    Try(ScalaFile(s"${folders.root}${File.separator}$stopWordsfolder${File.separator}en.stopwords.data").lines.toList) match {
      // Lines are joined with no separator before splitting on commas, so each line break must sit
      // next to a comma: lines "a,b" and "c" give List("a", "bc"). Surrounding spaces are kept, so
      // "a, b" yields " b".
      case Success(l) => Some(l.foldLeft("")(_ + _).split(",").toList)
      case Failure(e) =>
        logger.error(s"Couldnt read stopwords file : ${e.getMessage}")
        None}
  } else { None }
  override var maxLength: Int = folders.conf.getInt("typeform.text.maxLength")
  override var minLength: Int = folders.conf.getInt("typeform.text.minLength")
  override var rightLenguageIf: Double = folders.conf.getDouble("typeform.text.rightLenguageIf")
  override var plots: Boolean = folders.conf.getBoolean("typeform.text.plots")
  override var configFolder: String = folders.configFolder
  override var configFileName:String = "TextProcessing.log"

  def toLog : Unit = {
    logger.info("Text processing : ")
    logger.info(s"    parser : ${parser}")
    logger.info(s"    stemmer : ${stemmer}")
    logger.info(s"    stop words : ${stopwords}")
    logger.info(s"    stop words list  : ${stopwordsList}")
    logger.info(s"    max length : ${maxLength}")
    logger.info(s"    min length : ${minLength}")
    logger.info(s"    is lenguage if  : ${rightLenguageIf}")
  }

  /**
   * stopwordsList is written through Option's toString, so the line reads like
   * StopWordsList:Some(List(a, b)) or StopWordsList:None.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"Parsing:$parser")
        f.appendLine(s"Stemmer:$stemmer")
        f.appendLine(s"StopWords:$stopwords")
        f.appendLine(s"StopWordsList:$stopwordsList")
        f.appendLine(s"MaxLength:$maxLength")
        f.appendLine(s"MinLength:$minLength")
        f.appendLine(s"ThresholdForLanguage:$rightLenguageIf")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }
}

/**
 * Bundles the configs used for prediction. The model path comes from ConfigFactory.load(), which
 * reads application.conf and reference.conf from the classpath plus system properties, not the
 * file under root/config that the other members parse.
 */
class ModelPredictionTaksConfig() extends ConfigObject with SerializedModel with Logging{
  private val conf= ConfigFactory.load()
  /**
   * Each of these members builds its own FolderStructureConf, so the file under root/config is
   * parsed once for foldersConf and again inside each of the others.
   */
  val textProcessing = new TextProcessingModelConfig()
  val bdConf = new DBDataProcessingConf()
  val foldersConf = new FolderStructureConf()
  val vocabulary = new VocabularyRelatedConf
  override var model = conf.getString("typeform.lda.serializedFile")
}

/**
 * LDA hyper-parameters, Gibbs sampling settings, output file names and stage switches, each read
 * through its own FolderStructureConf. The only exceptions are testPercent and the fixed log file
 * name.
 */
class MalletTopicModelConfig() extends ConfigObject with LDAObject with GibbsSampler with ModelSteps with Logging with ToConfigFiles{
  var folders = new FolderStructureConf()
  var vocabulary = new VocabularyRelatedConf()
  override var numOfTopics = folders.conf.getInt("typeform.lda.numOfTopics")
  override var priorDocTopicDist  = folders.conf.getDouble("typeform.lda.priorDocTopicDist")
  override var priorWordTopicDist  = folders.conf.getDouble("typeform.lda.priorWordTopicDist")
  override var thresholdTopicRelevance = folders.conf.getDouble("typeform.lda.thresholdTopicRelevance")
  var nOfWordPerTopic = folders.conf.getInt("typeform.lda.nOfWordPerTopic")
  var stats = folders.conf.getString("typeform.lda.stats")
  override var docTopicsDist  = folders.conf.getString("typeform.lda.docTopicsDist")
  var predictedDocTopicsDist = folders.conf.getString("typeform.lda.predictedDocTopicsDist")
  var predictedDocTopicsDistRedShift = folders.conf.getString("typeform.lda.predictedDocTopicsDistRedShift")
  var wordTopicsDist = folders.conf.getString("typeform.lda.wordTopicsDist")
  var wordTopicsDistWeighted = folders.conf.getString("typeform.lda.wordTopicsDistWeighted")
  override var docTopicsDistRedShift = folders.conf.getString("typeform.lda.docTopicsDistRedShift")
  override var serializedFile = folders.conf.getString("typeform.lda.serializedFile")
  var serializedFileInstancesLDAMallet = folders.conf.getString("typeform.lda.serializedFileInstancesLDAMallet")
  override var activeTrain : Boolean = folders.conf.getBoolean ("typeform.lda.activeTrain")
  override var trainPercent = folders.conf.getDouble ("typeform.lda.trainPercent")
  override var activeTest : Boolean = folders.conf.getBoolean ("typeform.lda.activeTest")
  /**
   * Derived, not read from config: trainPercent 0.8 gives about 0.2 (0.19999999999999996 as a
   * Double). It is computed once, so a later change to trainPercent does not update it.
   */
  override var testPercent  = 1 - trainPercent
  override var activePredict : Boolean = folders.conf.getBoolean ("typeform.lda.activePredict")
  override var iterations  = folders.conf.getInt("typeform.gibbsSampler.iterations")
  /**
   * Read as a Double from the burningPercent key.
   */
  override var burnIn  = folders.conf.getDouble ("typeform.gibbsSampler.burningPercent")
  override var configFolder: String = folders.configFolder
  override var configFileName:String = "MalletModel.log"
  override var trainVectorizationSuffix = folders.conf.getString("typeform.lda.trainVectorizationSuffix")
  override var predictVectorizationSuffix= folders.conf.getString("typeform.lda.predictVectorizationSuffix")

  /**
   * Stats, the weighted and predicted distribution names and the vectorization suffixes are not
   * logged.
   */
  def toLog : Unit = {
    logger.info("LDA parameters : ")
    logger.info(s"    Number of topics : ${numOfTopics}")
    logger.info(s"    Alpha : ${priorDocTopicDist}")
    logger.info(s"    Beta : ${priorWordTopicDist}")
    logger.info(s"    Threshold : ${thresholdTopicRelevance}")
    logger.info("LDA Gibbs Sampling Parameters : ")
    logger.info(s"    Epoch : ${iterations}")
    logger.info(s"    Epochs before Sampling : ${burnIn}")
    logger.info("Output files names : ")
    logger.info(s"    Theta Matrix : ${docTopicsDist}")
    logger.info(s"    Phi Matrix : ${wordTopicsDist}")
    logger.info(s"    Theta Matrix To Redshift : ${docTopicsDistRedShift}")
    logger.info(s"    Model Serialized : ${serializedFile}")
    logger.info("Algorithm stages  : ")
    logger.info(s"    Training: ${activeTrain}")
    logger.info(s"    % Of Samples used for training : ${trainPercent}")
    logger.info(s"    Testing : ${activeTest}")
    logger.info(s"    % Of Samples used for testing : ${testPercent}")
    logger.info(s"    Predicting : ${activePredict}")
    logger.info("Data :")
  }

  /**
   * Appends ten lines of numeric and stage settings; no output file names are written. A failed
   * directory creation skips the write.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"Topics:$numOfTopics")
        f.appendLine(s"Alpha:$priorDocTopicDist")
        f.appendLine(s"Beta:$priorWordTopicDist")
        f.appendLine(s"Threshold:$thresholdTopicRelevance")
        f.appendLine(s"Epoch:$iterations")
        f.appendLine(s"BurnIn:$burnIn")
        f.appendLine(s"Training:$activeTrain")
        f.appendLine(s"Testing:$activeTest")
        f.appendLine(s"PercentTraining:$trainPercent")
        f.appendLine(s"PercentTesting:$testPercent")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }

}

/**
 * Distance settings. distanceMatrix stays a raw config string even though toLog labels it as
 * whether the matrix is calculated; nothing here converts it.
 */
class DistanceConfig() extends ConfigObject with DistanceCalculation with Logging with ToConfigFiles {
  var folders = new FolderStructureConf()
  override var distanceMatrix: String = folders.conf.getString("typeform.distance.distanceMatrix")
  override var defaultDistance: String = folders.conf.getString("typeform.distance.defaultDistance")
  override var closestNDocs: Int = folders.conf.getInt("typeform.distance.closestNDocs")
  override var configFolder: String = folders.configFolder
  override var configFileName:String = "Distance.log"

  def toLog : Unit = {
    logger.info("Distnace matrix Config : ")
    logger.info(s"    Is the distance Matrix Calculated : ${distanceMatrix}")
    logger.info(s"    Distance : ${defaultDistance}")
    logger.info(s"    Number closest docs to collect : ${closestNDocs}")
  }

  /**
   * Appends three lines on success; a failed directory creation skips them and logs a warning.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"Distance:$distanceMatrix")
        f.appendLine(s"Type:$defaultDistance")
        f.appendLine(s"NumClosest:$closestNDocs")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }

}

/**
 * Template settings with the ELBO coefficient fixed to Double through Template[Double]. It also
 * builds a VocabularyRelatedConf, which parses the config file once more.
 */
class TemplateCreationconf() extends ConfigObject with Template[Double] with Logging with ToConfigFiles {
  var folders = new FolderStructureConf()
  override var coeffToELBO: Double = folders.conf.getDouble("typeform.templates.coeffToELBO")
  var useOrderinTemplatesName: Boolean = folders.conf.getBoolean("typeform.templates.useOrderinTemplatesName")
  var voc = new VocabularyRelatedConf()
  override var configFolder: String = folders.configFolder
  override var configFileName = "TemplateCreation.log"

  def toLog : Unit = {
    logger.info("Distnace matrix Config : ")
    logger.info(s"    ELBO: $coeffToELBO")
  }

  /**
   * useOrderinTemplatesName is written here but not logged by toLog.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"ELBO:$coeffToELBO")
        f.appendLine(s"Using Order to cretae the tags:$useOrderinTemplatesName")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }
}

/**
 * LDA output names and tag thresholds. It extends LDAOutput rather than ConfigObject, so it cannot
 * be passed where a ConfigObject is expected.
 */
class TagsAssingmentConfig() extends LDAOutput with Logging with ToConfigFiles {
  var folders = new FolderStructureConf()
  /**
   * Uses the same keys that MalletTopicModelConfig reads for its distribution names, so both
   * resolve to the same file names.
   */
  override var docTopicsDist: String = folders.conf.getString("typeform.lda.docTopicsDist")
  override var wordTopicsDist: String = folders.conf.getString("typeform.lda.wordTopicsDist")
  var wordTopicsDistWeights: String = folders.conf.getString("typeform.lda.wordTopicsDistWeighted")
  var tagsFile: String = folders.conf.getString("typeform.templates.outputFile")
  var maxJump: Double = folders.conf.getDouble("typeform.templates.maxAllowJump")
  var coeffWeightThreshold: Double = folders.conf.getDouble("typeform.templates.coeffWeightThreshold")
  override var configFolder: String = folders.configFolder
  override var configFileName = "TemplateAssigment.log"

  def toLog : Unit = {
    logger.info("Distnace matrix Config : ")
    logger.info(s"    MaxJump: $maxJump")
  }

  /**
   * Only maxJump is written; the file names and coeffWeightThreshold are not.
   */
  override def toConfigFile: Unit = {
    val con = folders.baseInputData + File.separator + configFolder
    Try(ScalaFile(con).createIfNotExists(asDirectory = true)) match {
      case Success(l) =>
        val f = ScalaFile(con + File.separator + configFileName)
        f.appendLine(s"MaxJump:$maxJump")
      case Failure(e) => logger.warn(s"Could not print to conf : ${e.getMessage}")
    }
  }
}

/**
 * Model-selection ranges, read as Int list and unit pairs for topics, alpha and beta. It also
 * builds a full MalletTopicModelConfig, which builds its own FolderStructureConf and
 * VocabularyRelatedConf.
 */
class ModelSelectionConfig() extends ConfigObject with ModelSelection with Logging {
  var folderConf = new FolderStructureConf()
  var modelConf = new MalletTopicModelConfig()

  override var weigtModelNum: Boolean = folderConf.conf.getBoolean("typeform.modelSelection.weightNumTopics")
  override var checkSample: Boolean = folderConf.conf.getBoolean("typeform.modelSelection.checkSample")
  var allowDifferenceInSamplesize: Double = folderConf.conf.getDouble("typeform.modelSelection.allowDifferenceInSamplesize")
  override var useColdStart: Boolean = folderConf.conf.getBoolean("typeform.modelSelection.useColdStart")
  override var topicsList : Int =  folderConf.conf.getInt("typeform.modelSelection.topicsList")
  override var topicUnit : Int = folderConf.conf.getInt("typeform.modelSelection.topicUnit")

  override var alphaList : Int = folderConf.conf.getInt("typeform.modelSelection.alphaList")
  override var alphaUnit : Int =  folderConf.conf.getInt("typeform.modelSelection.alphaUnit")

  override var betaList : Int =  folderConf.conf.getInt("typeform.modelSelection.betaList")
  override var betaUnit : Int = folderConf.conf.getInt("typeform.modelSelection.betaUnit")

  /**
   * Both values are fixed constants rather than read from config.
   */
  val XcludeBigFileFromUpload = true
  val bigfiles : String = "cleanFiles"
}

/**
 * DBDataProcessingConf fills all four fields from the typeform.datasource.dataBases.ProductionDWH
 * block.
 */
trait DBDataSource {
  var driver: String
  var db: String
  var user: String
  var password: String
}

/**
 * DBDataProcessingConf computes startDatePredictions and endDate as yyyy-MM-dd strings; startDate
 * is whatever string the config holds.
 */
trait DataDates {
  var startDatePredictions: String
  var startDate: String
  var endDate: String
}

trait DistanceCalculation {
  var distanceMatrix: String
  var defaultDistance: String
  var closestNDocs: Int
}

trait FileSource {
  var separator: String
  var location: String
}

/**
 * Declared as abstract vars, so an implementing class must define each one as a var.
 */
trait Folders {
  var root: String
  var data: String
  var cleanFiles: String
  var s3Bucket: String
  var currentModelLocation: String
  var suffixForOld: String
  var from: String
  var to: String
  var history: String
  var p0File: String
}

/**
 * Unlike SerializedModel, the model here is an immutable val of the type parameter.
 */
trait FunctionalModel[T] {
  val model: T
}

trait GibbsSampler {
  var iterations: Int
  var burnIn: Double
}

trait LDAObject {
  var numOfTopics: Int
  var priorDocTopicDist: Double
  var priorWordTopicDist: Double
  var thresholdTopicRelevance: Double
  var docTopicsDist: String
  var wordTopicsDist: String
  var docTopicsDistRedShift: String
  var serializedFile: String
  var trainVectorizationSuffix: String
  var predictVectorizationSuffix: String
}

/**
 * The two names shared with LDAObject; TagsAssingmentConfig implements only these.
 */
trait LDAOutput {
  var docTopicsDist: String
  var wordTopicsDist: String
}

trait ModelSelection {
  var weigtModelNum: Boolean
  var checkSample: Boolean
  var useColdStart: Boolean
  var topicsList: Int
  var topicUnit: Int
  var alphaList: Int
  var alphaUnit: Int
  var betaList: Int
  var betaUnit: Int
}

/**
 * testPercent is declared on its own, but MalletTopicModelConfig sets it to 1 - trainPercent.
 */
trait ModelSteps {
  var activeTrain: Boolean
  var trainPercent: Double
  var activeTest: Boolean
  var testPercent: Double
  var activePredict: Boolean
}

trait SerializedModel {
  var model: String
}

/**
 * In TextProcessingModelConfig, stopwordsList is None when stopwords is false or when the word
 * file could not be read.
 */
trait StopWords {
  var stopwords: Boolean
  var stopwordsList: Option[List[String]]
}

trait Template[T] {
  var coeffToELBO: T
}

trait TextParsing {
  var parser: Boolean
  var stemmer: Boolean
  var maxLength: Int
  var minLength: Int
  var rightLenguageIf: Double
  var plots: Boolean
}

/**
 * Every implementation here writes to baseInputData/configFolder/configFileName by appending.
 * Repeated runs against the same dated folder add entries instead of replacing them.
 */
trait ToConfigFiles {
  var configFolder: String
  var configFileName: String
  def toConfigFile: Unit
}

/**
 * Of these fields, VocabularyRelatedConf writes only minFreq to its log file.
 */
trait Vocabulary {
  var dictionaryLoc: String
  var indxToIdLoc: String
  var stemmedToWordLoc: String
  var minFreq: Int
}
