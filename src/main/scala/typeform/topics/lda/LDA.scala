package typeform.topics.lda

import java.util.Calendar

import better.files._
import cc.mallet.topics._
import cc.mallet.types.InstanceList
import typeform.topics.utils.{MalletTopicModelConfig, Model}

import scala.util.{Failure, Success}

case class StatsObject(NumberOfTopics: Int, testMarginalProb: Double, trainingSize: Int, testSize: Int, ModelDocTopicPrior: Double, ModelWordTopicPrior: Double)

final class LDAMalletModel(modelConf: MalletTopicModelConfig) extends Model(
  modelConf) {

  /**
   * The date is taken once at construction, so every row this instance writes carries the same
   * date however long training runs.
   */
  val dateInstance = Calendar.getInstance()
  /**
   * Calendar.MONTH is zero-based, hence the +1; day and month are not zero-padded.
   */
  val date = dateInstance.get(Calendar.DAY_OF_MONTH).toString + "-" + (dateInstance.get(Calendar.MONTH) + 1).toString + "-" + dateInstance.get(Calendar.YEAR).toString

  //Points the java.util.logging config file property to a file in the output folder
  System.setProperty("java.util.logging.config.file", modelConf.folders.baseOutputData + "/userCaseSegmentationLog.log")

  //Create a Mallet Topic Model
  val malletModel = new ParallelTopicModel(this.modelConf.numOfTopics, this.modelConf.priorDocTopicDist, this.modelConf.priorWordTopicDist)
  malletModel.setNumThreads(Runtime.getRuntime.availableProcessors())
  malletModel.setNumIterations(this.modelConf.iterations)
  // burnIn is a fraction of the iteration count, e.g. 0.1 with 1000 iterations gives 100; ceil
  // turns any positive fraction into at least one iteration.
  malletModel.setBurninPeriod(math.ceil(this.modelConf.burnIn * this.modelConf.iterations).toInt) // burn-in period before sampling

  this.modelConf.folders.toConfigFile
  this.modelConf.toConfigFile

  //Helper function to print the probabilities of the topics per document
  /**
    * @param inst Instances of Mallet object
    **/
  private def print(inst: InstanceList) = {
    // Try only covers building the path; errors while appending are not caught here.
    val fLocal = scala.util.Try(File(modelConf.folders.baseOutputData + java.io.File.separator + modelConf.docTopicsDist))
    val fRedshift = scala.util.Try(File(modelConf.folders.baseOutputData + java.io.File.separator + modelConf.docTopicsDistRedShift))
    val fTopWords = scala.util.Try(File(modelConf.folders.baseOutputData + java.io.File.separator + modelConf.wordTopicsDist))
    val fWeightedTopWords = scala.util.Try(File(modelConf.folders.baseOutputData + java.io.File.separator + modelConf.wordTopicsDistWeighted))

    //Saving the document topic distribution to a path
    fLocal match {
      case Success(fil) =>
        (0 until inst.size()).foreach { ind =>
          // The index refers to the model's own documents, so it only matches inst because inst is
          // the list added in train().
          val prob = malletModel.getTopicProbabilities(ind).mkString(",")
          // adding the target and the topic probabilities
          fil.appendLine(inst.get(ind).getTarget.toString + "|" + prob)
        }
      case Failure(e) => logger.error(s"Couldn't save the document topic distribution => ${e.getMessage}")
    }

    //Saving the document topic distribution to a path with RedShift format
    fRedshift match {
      case Success(fil) =>
        (0 to inst.size() - 1).foreach { ind =>
          val prob = malletModel.getTopicProbabilities(ind)
          // one line per topic: target, date, suffix, topic index and probability
          prob.zipWithIndex.foreach { case (p, i) => fil.appendLine(inst.get(ind).getTarget + "|" + date + "|" + modelConf.trainVectorizationSuffix + "|" + i + "|" + p) }
        }
      case Failure(e) => logger.error(s"Couldn't save the document topic distribution as per Redshift Format=> ${e.getMessage}")
    }

    //Saving the top words of each topic
    fTopWords match {
      case Success(fil) =>
        val topWords = malletModel.getTopWords(modelConf.nOfWordPerTopic)
        topWords.zipWithIndex.foreach { case (topic, ind) =>
          fil.appendLine(ind + "|" + date + "|" + topic.mkString(","))
        }
      case Failure(e) => logger.error(s"Couldn't save the document top ${modelConf.nOfWordPerTopic} per topic=> ${e.getMessage}")
    }

    //Saving the top weighted words of each topic
    fWeightedTopWords match {
      case Success(fil) =>
        malletModel.printTopicWordWeights(fil.toJava)
        // The whole file is read into an array before clear() below, so the rewrite cannot lose
        // rows it still has to read.
        val df = fil.lines.map(s => {
          // Mallet writes one tab-separated line per topic and word: topic index, word, weight.
          val splitted = s.split("\\t")
          (splitted(0).toInt, (splitted(1), splitted(2).toDouble))
        }).toArray
        val topWeightedWords = df.groupBy(_._1).map(x => (x._1, x._2.map(_._2))).toArray
        // Per topic, the largest weights come first and only nOfWordPerTopic are kept; groupBy
        // yields no order, so rows are sorted by topic index.
        val toFileTopWeightedWords = topWeightedWords.map(x => (x._1, x._2.sortBy(_._2).reverse.take(modelConf.nOfWordPerTopic))).sortBy(r => r._1)
        fil.clear()
        // Each word is written as word:weight; toInt truncates each weight toward zero, e.g. 3.9 becomes 3.
        toFileTopWeightedWords.foreach(row => fil.appendLine(row._1 + "|" + date + "|" + row._2.map(w => w._1 + ":" + w._2.toInt).mkString(",")))
      case Failure(e) => logger.error(s"Couldn't save the document top ${modelConf.nOfWordPerTopic} per topic=> ${e.getMessage}")
    }
  }

  /**
    * Appends the stats of the model to the stats file
    *
    * @param statsLDA  Object of type stats to print the stats of the model
    */
  private def print(statsLDA: StatsObject) = {
    val stats = scala.util.Try(File(this.modelConf.folders.baseOutputData + java.io.File.separator + this.modelConf.stats))
    stats match {
      case Success(fil) =>
        //Saving the stats of the model
        fil.appendLine("Number of topics : " + statsLDA.NumberOfTopics.toString)
        fil.appendLine("Prob of the model : " + statsLDA.testMarginalProb.toString)
        fil.appendLine("Trainning Size : " + statsLDA.trainingSize.toString)
        fil.appendLine("Testing Size : " + statsLDA.testSize.toString)
        fil.appendLine("Alpha : " + statsLDA.ModelDocTopicPrior.toString)
        fil.appendLine("Beta : " + statsLDA.ModelWordTopicPrior.toString)
    }
  }

  /** saves the mallet trained model into a file */
  private def save(model: ParallelTopicModel) = {
    // The model is written under the input folder, not the output folder.
    val fname = File(modelConf.folders.baseInputData + java.io.File.separator + modelConf.serializedFile)
    scala.util.Try(model.write(fname.toJava))
  }

  /** saves the training data of the model into a different file than the trained model */
  private def saveInstances(instances: InstanceList) = {
    val fname = File(modelConf.folders.baseInputData + java.io.File.separator + modelConf.serializedFileInstancesLDAMallet)
    scala.util.Try(instances.save(fname.toJava))
  }

  /** Training function to train the topic segmentation Model
    * The out put of this function is all the files saved at the baseoutputdata folder in config
    **/
  override def train() = {
    val data = new MalletPreProcessing(modelConf).dataInstances
    data match {
      case Success((Some(training), Some(test))) =>
        //Run the model
        logger.info("Adding the instances to the model.")
        // Instances must be added before estimate so the sampler has documents to work on.
        malletModel.addInstances(training)
        logger.info("Training Started with " + training.size().toString + " records.")
        malletModel.estimate
        logger.info("End Of Training")

        //Evaluate and print
        val tester = malletModel.getProbEstimator
        // The test-set total is divided by the number of test documents to get a per-document
        // average; an empty test set gives NaN or infinity.
        val testValue = tester.evaluateLeftToRight(test, 10, true, null) / test.size().toDouble
        logger.info("Model Accuracy with Left To Right methodology : " + testValue)
        // The files are appended to, so a rerun adds lines to existing output instead of replacing
        // it.
        this.print(training)
        this.print(StatsObject(NumberOfTopics = malletModel.numTopics, testMarginalProb = testValue, trainingSize = training.size(), testSize = test.size(), ModelDocTopicPrior = modelConf.priorDocTopicDist, ModelWordTopicPrior = modelConf.priorWordTopicDist))

        //Save the trained instances and the model
        saveInstances(training) match {
          case Success(a) => logger.info("Instances Saved Saved")
          case Failure(e) => logger.error(s"Onstances couldn't be saved ${e.getMessage}")
        }
        save(malletModel) match {
          case Success(a) => logger.info("Model Saved")
          case Failure(e) => logger.error(s"Model couldn't be saved ${e.getMessage}")
        }
      // Without a test set, the stats record 0 for both probability and test size, and the
      // instances are not saved.
      case Success((Some(training), None)) =>
        //Run the model
        malletModel.addInstances(training)
        malletModel.estimate
        logger.info("End Of Training")

        //Print
        this.print(training)
        this.print(StatsObject(NumberOfTopics = malletModel.numTopics, testMarginalProb = 0, trainingSize = training.size(), testSize = 0, ModelDocTopicPrior = modelConf.priorDocTopicDist, ModelWordTopicPrior = modelConf.priorWordTopicDist))

        //Save the trained model
        save(malletModel) match {
          case Success(a) => logger.info("Model Saved")
          case Failure(e) => logger.error(s"Model couldn't be saved ${e.getMessage}")
        }
      case Success((None, None)) => logger.info("No data to process")
      case Failure(e) => logger.error(s"Couldn't get data ${e.getMessage}")
    }
  }

}
