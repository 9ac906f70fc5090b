/*
 * Turns cleaned text files into MALLET instances for topic modelling. Construction eagerly builds
 * dataInstances: it loads the vocabulary and wires a pipe that maps tokens to features. It then
 * converts each input file into an Instance through |> and splits the results into train and
 * optional test lists. Failing to read the vocabulary or list the input folder yields a Failure. A
 * file that cannot become an instance is logged and skipped.
 */
package typeform.topics.lda

import java.util

import better.files.File
import cc.mallet.types._
import cc.mallet.pipe._

import scala.util.{Failure, Success, Try}
import typeform.topics.utils.{Data, Etransform, MalletTopicModelConfig}

final class MalletPreProcessing(private[this] val modelConf: MalletTopicModelConfig) extends Data(modelConf) with Etransform {
  type U = List[String]
  type V = Instance

  var testing: Boolean = modelConf.activeTest
  var perTesting: Double = modelConf.testPercent
  var data: String = modelConf.folders.baseInputData + java.io.File.separator + modelConf.folders.cleanFiles

  val vocabularyFile = modelConf.folders.baseOutputData + java.io.File.separator + modelConf.vocabulary.dictionaryLoc

  /**
   * Loads the word and target dictionaries from a vocabulary file of "word,index" lines.
   */
  private def buildMalletDict(from: String): Try[(Alphabet, Alphabet)] = Try {
    val dict: Alphabet = new Alphabet
    val targetDict: Alphabet = new Alphabet
    File(from).lines.foreach { elem =>
      // A line without exactly two comma fields raises a MatchError, which the Try turns into a
      // Failure for the whole load.
      elem.split(",") match {
        case Array(word, index) =>
          dict.lookupIndex(word, true)
          targetDict.lookupIndex(index, true)
      }
    }
    (dict, targetDict)
  }

  private def ttSplit(i: InstanceList): (Option[InstanceList], Option[InstanceList]) = {
    if (testing) {
      // With perTesting 0.2 the proportions are 0.8 and 0.2, roughly an 80/20 train/test split.
      val Array(train, test) = i.split(Array(1 - perTesting, perTesting))
      (Some(train), Some(test))
    } else
      (Some(i), None)
  }

  override def |> : PartialFunction[U, Try[V]] = {
    case x: U =>
      // The first field becomes the target, and the second is split on spaces into tokens. Fewer
      // than two fields throws inside the Try, giving a Failure.
      val textToTokens = Try(new TokenSequence(x.tail(0).split(" ").map(new Token(_))))
      textToTokens.map(new Instance(_, x.head, x.toString, x.mkString(" ")))
  }

  /**
   * Declared after the config-derived fields, so they are already set when this runs during
   * construction.
   */
  val dataInstances: Try[(Option[InstanceList], Option[InstanceList])] = {
    buildMalletDict(vocabularyFile) match {
      case Success(dicts) =>
        val pipeList = new util.ArrayList[Pipe]
        pipeList.add(new TokenSequence2FeatureSequence(dicts._1))

        val instances = new InstanceList(new SerialPipes(pipeList))
        Try(File(data).list) match {
          case Success(iF) =>
            iF.foreach { contents =>
              // Only each file's first line is used; an empty file gives an empty list, which |>
              // fails on.
              val text = contents.lines.map(_.split(",")).toList.headOption.toList.flatten
              |>(text) match {
                case Success(i) =>
                  instances.addThruPipe(i)
                case Failure(e)                    => logger.error(s"Couldn't create a instance ${ e.getMessage }")
              }
            }
            Success(ttSplit(instances))
          case Failure(e)                    =>
            logger.error(s"Couldn't get the data ${ e.getMessage }")
            Failure(e)
        }
      case Failure(e)                    =>
        logger.error(s"Error Reading File ${ e.getMessage }")
        Failure(e)
    }
  }
}
