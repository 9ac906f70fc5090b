/*
 * Calls PredictionsOnLine.predict directly on the model, instances and vocabulary of the
 * once-trained folder, and reads the TopicsDstribution array of the JSON it returns.
 */
import cc.mallet.topics.ParallelTopicModel
import cc.mallet.types.InstanceList
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsArray
import typeform.topics.lda.PredictionsOnLine
import Warehouse._

class PredictionsOnLineTest {

  private lazy val model = ParallelTopicModel.read((trained / "model.mallet").toJava)
  private lazy val instances = InstanceList.load((trained / "instances.mallet").toJava)
  private lazy val words = (trained / "stemmedToWord.csv").lines.map(_.split(",")(0)).map(w => w -> w).toMap
  private val labels = Map(0 -> "zero", 1 -> "one", 2 -> "two", 3 -> "three", 4 -> "four")

  private def distribution(sentence: String) =
    (PredictionsOnLine.predict(sentence, words, labels, instances, model, 0.0, 3, "[^a-z]").get \ "TopicsDstribution").as[JsArray].value

  @Test def aSentenceOfKnownWordsGetsItsTopicDistribution(): Unit = {
    val topics = distribution("which product would you like to order for express delivery")
    assertEquals(5, topics.size)
    // Each entry is probability, topic index, label. The five probabilities sum to one, and each
    // label matches its index.
    assertEquals(1.0, topics.map(t => t(0).as[Double]).sum, 1e-6)
    topics.foreach(t => assertEquals(labels(t(1).as[Int]), t(2).as[String]))
  }

  @Test def tooFewKnownWordsGiveNoDistribution(): Unit =
    // No entries at all come back for this sentence.
    assertTrue(distribution("order the product by zeppelin delivery").isEmpty)
}
