/*
 * Infers topics for one sentence with a trained MALLET topic model and returns the result as JSON.
 * predict reduces the sentence to distinct vocabulary words and runs the model's inferencer only
 * when enough remain. It then packs the input, cleaned text, thresholds and kept topics into
 * TopicEncoding, which predictionWrites serializes.
 */
package typeform.topics.lda

import cc.mallet.topics.ParallelTopicModel

import scala.collection.JavaConversions._
import cc.mallet.types.{Instance, InstanceList, Token, TokenSequence}
import play.api.libs.json.{JsValue, Json, Writes}

object PredictionsOnLine {

  case class TopicEncoding(minTolerance: Double, minNumOfWords: Int, parser: String, text: String, cleanText: String, encoding: Array[(Double, Int, String)])

  implicit val predictionWrites = new Writes[TopicEncoding] {

    def writes(encode: TopicEncoding) = Json.obj(
      "parser used " -> encode.parser,
      "text " -> encode.text,
      "clean Text" -> encode.cleanText,
      "minimum length when clean" -> encode.minNumOfWords,
      "minimum probability of topic" -> encode.minTolerance,
      "TopicsDstribution" -> encode.encoding)
    }

  /**
   * Always returns Some, and short input still yields JSON with an empty distribution.
   */
  def predict(sentence: String, mappingWordVocabulary:Map[String,String], mostImportantWords:Map[Int,String],
              instanceList: InstanceList, inferenceModel: ParallelTopicModel, minTolerance: Double, minNumOfGoodWords: Int,
              patternParser: String, numOfIteratios: Int = 500, thinin: Int = 5, burn: Int = 300): Option[JsValue] = {

    // keep only distinct words known to the vocabulary, mapped to their vocabulary form
    val cleanThrougDict = sentence.split(" ").map(w => mappingWordVocabulary.getOrElse(w,"")).distinct.filter(_.length != 0)

    // Strictly greater: with minNumOfGoodWords 2, three clean words run inference, while two give
    // an empty distribution.
    if(cleanThrougDict.length > minNumOfGoodWords ) {
      // Reuses the given list's pipe so the new instance passes through the same processing.
      val newText = new InstanceList(instanceList.getPipe)
      val textToTokens = new TokenSequence(cleanThrougDict.map(new Token(_)))
      newText.addThruPipe(new Instance(textToTokens, null, cleanThrougDict.toString(), cleanThrougDict.mkString(" ")))

      // Each probability is paired with its topic index, and only those at or above minTolerance
      // are kept, labelled from mostImportantWords or with an empty string.
      val probs = inferenceModel.getInferencer.
        getSampledDistribution(newText.get(0), numOfIteratios, thinin, burn).
        zipWithIndex.filter(_._1 >= minTolerance).map(elem => (elem._1, elem._2, mostImportantWords.getOrElse(elem._2, "")))

      Some(Json.toJson(TopicEncoding(minTolerance, minNumOfGoodWords,  patternParser, sentence, cleanThrougDict.mkString(" "), probs)))
    }
    else Some(Json.toJson(TopicEncoding( minTolerance, minNumOfGoodWords,  patternParser, sentence, cleanThrougDict.mkString(" "), Array[(Double, Int, String)]())))
  }

}
