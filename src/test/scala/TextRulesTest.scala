import org.junit.Assert._
import org.junit.Test
import typeform.topics.templates.AssingTags
import typeform.topics.text.utils.DataToToken
import typeform.topics.utils.{TagsAssingmentConfig, TextProcessingModelConfig}

class TextRulesTest {

  private def tokens(conf: TextProcessingModelConfig, title: String, questions: String) =
    (new DataToToken(conf) |> ((Some(7), Some(title), Some(questions)))).get

  @Test def dataToTokenParsesStemsDropsStopWordsAndShortOrLongWords(): Unit = {
    val conf = new TextProcessingModelConfig
    val Some((id, pairs, share)) = tokens(conf, "Customer Feedback", "How <b>satisfied</b> are you with the e-mail and internationalization?")
    assertEquals(7, id)
    // "e-mail" gives "e" and "mail": "e" is shorter than minLength 3; the 20 letters reach maxLength
    assertEquals(List("customer" -> "custom", "feedback" -> "feedback", "satisfied" -> "satisfi", "mail" -> "mail"), pairs.toList)
    // are, you, with, the, and: the share is taken on the raw words, so "How" is not one
    assertEquals(5.0 / 11, share, 1e-9)

    conf.stemmer = false
    conf.stopwords = false
    assertEquals(List("customer", "feedback", "how", "satisfied", "are", "you", "with", "the", "mail", "and"),
      tokens(conf, "Customer Feedback", "How <b>satisfied</b> are you with the e-mail and internationalization?").get._2.map(_._2).toList)
  }

  @Test def dataToTokenKeepsOnlyDocumentsWithEnoughStopWords(): Unit = {
    val conf = new TextProcessingModelConfig
    assertEquals(None, tokens(conf, "Encuesta de clientes", "Cuál es su nombre completo?"))
    assertEquals(None, tokens(conf, "", ""))
    assertEquals(None, (new DataToToken(conf) |> ((None, Some("An order"), Some("What is the order?")))).get)
    conf.rightLenguageIf = 0.0
    assertTrue(tokens(conf, "Encuesta de clientes", "Cuál es su nombre completo?").isDefined)
    // without a stop-word list the language is not checked, with stop words on or off
    val noList = new TextProcessingModelConfig
    noList.stopwordsList = None
    assertTrue(tokens(noList, "Encuesta de clientes", "Cuál es su nombre completo?").isDefined)
    noList.stopwords = false
    assertTrue(tokens(noList, "Encuesta de clientes", "Cuál es su nombre completo?").isDefined)
  }

  private def tags(threshold: Double, jump: Double) = {
    val conf = new TagsAssingmentConfig
    conf.coeffWeightThreshold = threshold
    conf.maxJump = jump
    val topWords = Array("order" -> 10, "product" -> 9, "wedding" -> 8, "job" -> 2)
    val tree = List(Some(List("order", "product order")), Some(List("rsvp", "wedding rsvp")), None,
      Some(List("application", "job application")))
    (new AssingTags(conf) |> ((topWords, tree))).get
  }

  @Test def assingTagsCutsTheWeakWordsAndStopsAtTheJump(): Unit = {
    // "job" falls 75% under "wedding": past the 0.5 cut, it names nothing
    assertEquals(Some(List("order")), tags(0.5, 0.5))
    assertEquals(Some(List("order", "product order")), tags(0.5, 0.6))
    assertEquals(Some(List("order", "product order", "rsvp", "wedding rsvp")), tags(0.8, 0.6))
    // a drop of 10% already cuts after the first word
    assertEquals(Some(List("order")), tags(0.05, 0.6))
    val conf = new TagsAssingmentConfig
    assertEquals(None, (new AssingTags(conf) |> ((Array("zeppelin" -> 3), List(Some(List("order")))))).get)
  }
}
