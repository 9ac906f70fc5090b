/*
 * Predicts topics for forms inserted inside the newForms span, using a copy of the trained folder.
 * It then checks the two prediction files, and their upload to the bucket folder under
 * S3_STUB_DIR.
 */
import better.files.File
import org.junit.Assert._
import org.junit.Test
import Warehouse._

class PredictionsTest {

  private val newForms = Array("--db-start-date", "2002-01-01", "--db-end-date", "2002-01-31")

  private def predict(options: String*): File = {
    // Forms 2000 to 2002 get the three themes' questions; form 2009 is in Spanish and is expected
    // to be dropped.
    insertForms("2002-01-10", themes.zipWithIndex.map { case (theme, t) => (2000 + t) -> theme } :+
      (2009 -> ("Encuesta de clientes", Seq("Cuál es su nombre completo?", "Dónde vive usted?", "Qué producto compró?", "Cuándo lo compró?", "Volvería?"))))
    val root = tempDir()
    copyOfTrained(root, "m")
    RunPredictions.main(Array("--root", root.toString, "--data", "m") ++ newForms ++ options)
    root / "m"
  }

  @Test def predictionsOfTheNewFormsAreWrittenOnceEach(): Unit = {
    val folder = predict()
    def lines(name: String) = (folder / name).lines.toList.map(_.split("\\|"))
    val probabilities = lines("predictedDocTopics.csv")
    // the Spanish form is not kept
    assertEquals(List("2000", "2001", "2002"), probabilities.map(_(0)).sorted)
    probabilities.foreach(p => assertEquals(1.0, p(1).split(",").map(_.toDouble).sum, 1e-6))
    val rows = lines("predictedDocTopicsRedshift.csv")
    // One row for each kept form and each of the five topics: 3 * 5.
    assertEquals(3 * 5, rows.size)
    assertTrue(rows.forall(_(2) == "predict"))
    assertTrue(rows.forall(_(1) == today))

    // A second run over the same folder still leaves 3 and 15 lines, so earlier predictions are
    // replaced rather than appended to.
    RunPredictions.main(Array("--root", folder.parent.toString, "--data", "m") ++ newForms)
    assertEquals(3, lines("predictedDocTopics.csv").size)
    assertEquals(3 * 5, lines("predictedDocTopicsRedshift.csv").size)
  }

  @Test def aMissingModelOrVocabularyIsLoggedAndNothingIsPredicted(): Unit =
    // Each file is removed in its own fresh copy of the trained folder.
    Seq("model.mallet", "vocabulary.csv").foreach { missing =>
      val root = tempDir()
      (copyOfTrained(root, "m") / missing).delete()
      RunPredictions.main(Array("--root", root.toString, "--data", "m") ++ newForms)
      assertFalse((root / "m" / "predictedDocTopics.csv").exists)
    }

  @Test def predictionsAreUploadedToTheBucket(): Unit = {
    val bucket = File(sys.env("S3_STUB_DIR"))
    val folder = predict("--To", "s3", "--bucket", "s3://predictions/local")
    assertEquals((folder / "predictedDocTopicsRedshift.csv").contentAsString,
      (bucket / "predictions" / "local" / "predictedDocTopicsRedshift.csv").contentAsString)
    // A fresh copy again predicts the three forms, so 15 rows reach the bucket.
    predict("--From", "ec2", "--To", "s3", "--bucket", "s3://predictions/ec2")
    assertEquals(15, (bucket / "predictions" / "ec2" / "predictedDocTopicsRedshift.csv").lines.size)
  }
}
