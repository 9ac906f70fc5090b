package typeform.topics.utils

import java.io.File

import better.files.{File => ScalaFile}
import grizzled.slf4j.Logging
import typeform.topics.databases.tables.{ReadDataFromDb, ReadDataTemplatesFromDb}
import typeform.topics.lda.{LDAModelSelectionXtractData, StatsObject}
import typeform.topics.templates.AssingTags
import typeform.topics.text.utils.{DataToToken, ParseData}
import typeform.topics.utils.TypesFactory._

import scala.util.{Failure, Success, Try}

/**
 * Forms of the warehouse to tokens, the first steps of training and of predicting.
 */
private[utils] object FormsToTokens extends Logging {
  def apply(dataConf: DBDataProcessingConf, textConf: TextProcessingModelConfig): Option[List[Try[tfTokenized]]] =
    new ReadDataFromDb(dataConf).readformDb match {
      case Some(forms) =>
        val tokenizer = new DataToToken(textConf)
        Some(forms.map(tokenizer |> _))
      case None =>
        logger.error("No forms could be read from the warehouse, nothing to process.")
        None
    }
}

/**
 * Reads the forms, tokenizes them, builds the vocabulary files and writes one clean document per
 * kept form.
 */
object TrainingDataPreProcessingWorkFlow {
  def apply(dataConf: DBDataProcessingConf, textConf: TextProcessingModelConfig, vocabularyConf: VocabularyRelatedConf): Unit =
    FormsToTokens(dataConf, textConf).foreach { tokens =>
      // (parsed word, stem) pairs of every kept document, grouped by the parsed word
      val counts = tokens.collect { case Success(Some(tf)) => tf._2.toList }.flatten.groupBy(_._1)
      val vocabulary = counts.filter(_._2.size >= vocabularyConf.minFreq).keys.toList.sorted
      val folder = vocabularyConf.folders.baseOutputData + File.separator
      ScalaFile(folder + vocabularyConf.dictionaryLoc).createIfNotExists()
        .appendLines(vocabulary.zipWithIndex.map { case (word, index) => s"$word,$index" }: _*)
      ScalaFile(folder + vocabularyConf.stemmedToWordLoc).createIfNotExists()
        .appendLines(vocabulary.map(word => s"$word,${counts(word).head._2}"): _*)
      new ParseData(vocabularyConf) |> tokens
    }
}

/**
 * Cleans new forms with the vocabulary of the model folder.
 */
object PredictingDataPreProcessingWorkFlow {
  def apply(dataConf: DBDataProcessingConf, textConf: TextProcessingModelConfig, vocabularyConf: VocabularyRelatedConf): Unit =
    FormsToTokens(dataConf, textConf).foreach(new ParseData(vocabularyConf) |> _)
}

/**
 * Names each topic with the tags made from the template names.
 */
object LabelAssingmentsWorkFlow extends Logging {
  def apply(sourceConf: DBDataProcessingConf, textConf: TextProcessingModelConfig, templatesConf: TemplateCreationconf, tagsConf: TagsAssingmentConfig): Unit =
    new ReadDataTemplatesFromDb(sourceConf).readformDb match {
      case Some(templates) =>
        val tokenizer = new DataToToken(textConf)
        // "w1 w2 w3" gives the path w3, "w2 w3", "w1 w2 w3": from the head noun to the whole name
        val tags: List[tag] = templates.map(tokenizer |> _).map {
          case Success(Some(tf)) =>
            val words = tf._2.map(_._1).toList
            Some((1 to words.length).map(n => words.takeRight(n).mkString(" ")).toList)
          case _ => None
        }
        val input = tagsConf.folders.baseInputData + File.separator
        Try {
          val weights = ScalaFile(input + tagsConf.wordTopicsDistWeights).lines.map(_.split("\\|"))
            .map(row => row(0) -> row(2).split(",").map(_.split(":")).map(w => w(0) -> w(1).toInt)).toMap
          // a topic that got no word has an empty last column: it keeps as many weighted words as it has words
          ScalaFile(input + tagsConf.wordTopicsDist).lines.map(_.split("\\|", -1)).toList
            .map(row => (row(0), row(1), weights(row(0)).take(row(2).split(",").count(_.nonEmpty))))
        } match {
          case Success(topics) =>
            val tagsFile = ScalaFile(tagsConf.folders.baseOutputData + File.separator + tagsConf.tagsFile)
            val assingTags = new AssingTags(tagsConf)
            topics.foreach { case (topic, date, words) =>
              assingTags |> ((words, tags)) match {
                case Success(Some(chosen)) =>
                  tagsFile.appendLines(chosen.map(t => s"$topic|$date|${t.split(" ").length}|$t"): _*)
                case _ => logger.warn(s"No tag found for topic $topic")
              }
            }
          case Failure(e) => logger.error(s"Couldn't read the top words of the topics : ${e.getMessage}")
        }
      case None => logger.error("No templates could be read from the warehouse, no tags assigned.")
    }
}

/**
 * Picks the best trained model among the candidates and publishes it.
 */
object ModelSelectionsWorkFlow extends Logging {

  private def grid(value: Double, steps: Int, unit: Double): List[Double] =
    (-steps to steps).map(value + _ * unit).filter(_ > 0).toList

  /** Where the next training starts from, around the picked model. */
  def initNextTrain(conf: ModelSelectionConfig, picked: StatsObject): p0 =
    if (conf.useColdStart) None
    else Some(List(
      "topics" -> grid(picked.NumberOfTopics, conf.topicsList, conf.topicUnit),
      "alpha" -> grid(picked.ModelDocTopicPrior, conf.alphaList, conf.alphaUnit / 100.0),
      "beta" -> grid(picked.ModelWordTopicPrior, conf.betaList, conf.betaUnit / 100.0)))

  /** Reads the Key:value lines that MalletTopicModelConfig.toConfigFile wrote; the last value of a key wins. */
  def parseConf(conf: ModelSelectionConfig)(loc: String, file: String): Option[ConfigObject] = Try {
    val values = ScalaFile(file).lines.map(_.split(":", 2)).collect { case Array(k, v) => k -> v.trim }.toMap
    val model = new MalletTopicModelConfig
    model.folders = conf.folderConf
    model.numOfTopics = values("Topics").toInt
    model.priorDocTopicDist = values("Alpha").toDouble
    model.priorWordTopicDist = values("Beta").toDouble
    model.thresholdTopicRelevance = values("Threshold").toDouble
    model.iterations = values("Epoch").toInt
    model.burnIn = values("BurnIn").toDouble
    model.activeTrain = values("Training").toBoolean
    model.activeTest = values("Testing").toBoolean
    model.trainPercent = values("PercentTraining").toDouble
    model.testPercent = values("PercentTesting").toDouble
    model
  } match {
    case Success(model) => Some(model)
    case Failure(e) =>
      logger.error(s"Couldn't read the model configuration of $loc in $file : ${e.getMessage}")
      None
  }

  def apply(conf: ModelSelectionConfig): Unit = new LDAModelSelectionXtractData(conf).candidates match {
    case (Some(models), current) =>
      val reference = current.map(_._2.trainingSize).getOrElse(models.map(_._2.trainingSize).max)
      val kept =
        if (conf.checkSample) models.filter(m => math.abs(m._2.trainingSize - reference) * 100.0 / reference <= conf.allowDifferenceInSamplesize)
        else models
      if (kept.isEmpty) logger.warn(s"No model has a training size within ${conf.allowDifferenceInSamplesize}% of $reference, nothing published.")
      else {
        val (folder, picked) = kept.maxBy(_._2.testMarginalProb)
        current match {
          case Some((actual, stats)) if stats.testMarginalProb >= picked.testMarginalProb =>
            logger.info(s"The current model $actual is as good as $folder, it stays.")
          case _ =>
            logger.info(s"Publishing $folder")
            new PublishModels(conf, folder, initNextTrain(conf, picked), parseConf(conf)).publish()
        }
      }
    case (None, _) => logger.warn(s"No model found in ${conf.folderConf.root}${File.separator}${conf.folderConf.data}, nothing published.")
  }
}
