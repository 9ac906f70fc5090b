/*
 * Runs model selection on temporary folders whose candidates under cands are either trained from
 * the warehouse rows or copies of the trained folder with a rewritten stats file. Each test calls
 * RunSelectModel, then checks which folders were moved, the published stats and p0.params, and the
 * bucket files under S3_STUB_DIR.
 */
import better.files.File
import org.junit.Assert._
import org.junit.Test
import typeform.topics.utils.{MalletTopicModelConfig, ModelSelectionConfig, ModelSelectionsWorkFlow}
import Warehouse._

class ModelSelectionTest {

  /**
   * Keeps the text after the last colon of each stats line: index 0 is the topic count, 1 the
   * probability, 2 the training size.
   */
  private def stats(folder: File) = (folder / "stats.txt").lines.toList.map(_.split(":").last.trim)

  /** A copy of the trained model whose stats say: topics, probability, training size. */
  private def candidate(root: File, name: String, prob: Double, size: Int): File = {
    val folder = copyOfTrained(root, name)
    (folder / "stats.txt").overwrite(s"Number of topics : 5\nProb of the model : $prob\nTrainning Size : $size\nTesting Size : 3\nAlpha : 0.5\nBeta : 0.1\n")
    folder
  }

  private def select(root: File, options: String*): Unit =
    RunSelectModel.main(Array("--root", root.toString, "--data", "cands", "--current-model", "current") ++ options)

  @Test def theBestTrainedModelIsPublished(): Unit = {
    val root = tempDir()
    for (topics <- Seq(2, 4)) {
      RunDataPreProcessing.main(Array("--root", (root / "cands").toString, "--data", s"m$topics") ++ span)
      RunModel.main(Array("--root", (root / "cands").toString, "--data", s"m$topics", "--topics", topics.toString))
    }
    // Sorts the two candidates by probability, highest first, so the first name is the one the
    // selection must publish.
    val (best, other) = Seq(2, 4).sortBy(t => -stats(root / "cands" / s"m$t")(1).toDouble).map(t => s"m$t") match { case Seq(b, o) => (b, o) }
    val bestTopics = stats(root / "cands" / best).head
    select(root)
    val current = root / "current"
    assertFalse((root / "cands" / best).exists)
    assertTrue((root / "cands" / other).exists)
    assertEquals(bestTopics, stats(current).head)
    assertTrue((current / "model.mallet").nonEmpty && (current / "tags.csv").nonEmpty)
    val t = bestTopics.toDouble
    // Two steps on each side of the picked value, keeping only values above zero: alpha 0.5 in
    // steps of 0.1, beta 0.1 in steps of 0.05, where 0.0 is dropped and double addition gives
    // 0.15000000000000002.
    assertEquals(List(s"topics:${(-2 to 2).map(t + _).filter(_ > 0).mkString(" ")}", "alpha:0.3 0.4 0.5 0.6 0.7",
      "beta:0.05 0.1 0.15000000000000002 0.2"), (current / "p0.params").lines.toList)
  }

  @Test def theSampleCheckLeavesOutACandidateTrainedOnOtherData(): Unit = {
    val root = tempDir()
    // With no current model the reference is the largest size, 100. Small is 10% off, above the
    // allowed 5%, so big is published despite its lower probability.
    candidate(root / "cands", "big", -80, 100)
    candidate(root / "cands", "small", -50, 90)
    select(root, "--sample-check", "true", "--diff-allow", "5")
    assertTrue((root / "cands" / "small").exists)
    assertFalse((root / "cands" / "big").exists)
  }

  @Test def aBetterCurrentModelStays(): Unit = {
    val root = tempDir()
    // The current probability, -50, is at least the candidate's -80, so the candidate is not
    // published.
    candidate(root, "current", -50, 10)
    candidate(root / "cands", "new", -80, 10)
    select(root, "--weights", "true")
    assertTrue((root / "cands" / "new").exists)
    assertEquals("-50.0", stats(root / "current")(1))
  }

  @Test def anEmptyFolderPublishesNothing(): Unit = {
    val root = tempDir()
    (root / "cands").createDirectories()
    select(root)
    assertEquals(List("cands"), root.list.map(_.name).toList)
  }

  @Test def theLastValueOfAKeyIsRead(): Unit = {
    val file = tempDir() / "MalletModel.log"
    file.overwrite("Topics:3\nAlpha:0.5\nBeta:0.1\nThreshold:0.1\nEpoch:100\nBurnIn:0.1\nTraining:true\nTesting:true\n" +
      "PercentTraining:0.8\nPercentTesting:0.2\nTopics:7\nAlpha:0.25\n")
    val conf = new ModelSelectionConfig
    val model = ModelSelectionsWorkFlow.parseConf(conf)(file.parent.toString, file.toString).get.asInstanceOf[MalletTopicModelConfig]
    // toMap keeps the last pair of a repeated key, so Topics 7 and Alpha 0.25 win over 3 and 0.5.
    assertEquals((7, 0.25, 100), (model.numOfTopics, model.priorDocTopicDist, model.iterations))
    assertSame(conf.folderConf, model.folders)
    // An unreadable file gives None instead of an exception.
    assertEquals(None, ModelSelectionsWorkFlow.parseConf(conf)("x", (file.parent / "none").toString))
  }

  @Test def aFailedMoveOrUploadStopsThePublishing(): Unit = {
    val root = tempDir()
    candidate(root / "cands", "new", -80, 10)
    // The current model's parent folder is missing, so the move fails and the candidate stays.
    RunSelectModel.main(Array("--root", root.toString, "--data", "cands", "--current-model", "missing/current"))
    assertTrue((root / "cands" / "new").exists)
    // a file stands where the bucket's current folder would go, so its upload fails
    val bucket = File(sys.env("S3_STUB_DIR")) / "topics-models"
    (bucket / "blocked").createIfNotExists(createParents = true)
    val history = (bucket / "history" / s"model${new ModelSelectionConfig().folderConf.date}" / "earlier").createIfNotExists(createParents = true)
    (root / "blocked").createDirectories()
    // This time the move can succeed, but the upload fails on the file named blocked in the
    // bucket, and the earlier history entry must survive that failure.
    RunSelectModel.main(Array("--root", root.toString, "--data", "cands", "--current-model", "blocked/current", "--To", "s3"))
    assertTrue(history.exists)
  }

  @Test def thePublishedModelIsCopiedToTheBucket(): Unit = {
    val root = tempDir()
    candidate(root / "cands", "new", -80, 10)
    RunSelectModel.main(Array("--root", root.toString, "--data", "cands", "--current-model", "current-s3", "--To", "s3"))
    val bucket = File(sys.env("S3_STUB_DIR")) / "topics-models"
    assertTrue((bucket / "current-s3" / "model.mallet").nonEmpty && (bucket / "current-s3" / "cleanFiles").nonEmpty)
    val history = bucket / "history" / s"model${new ModelSelectionConfig().folderConf.date}"
    assertTrue((history / "model.mallet").exists)
    // The history copy holds the model but not the clean documents.
    assertFalse((history / "cleanFiles").exists)
  }
}
