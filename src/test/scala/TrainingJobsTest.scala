
/*
 * Runs the training stages against the warehouse rows and the once-trained folder: preprocessing,
 * model training, tag assignment and the whole chain. The checks read back the vocabulary, clean
 * documents, stats, top words and tags, and confirm that a second run or a bad option adds
 * nothing.
 */
import better.files.File
import org.junit.Assert._
import org.junit.Test
import Warehouse._
import typeform.topics.utils.FolderStructureConf

class TrainingJobsTest {

  private def lines(f: File) = f.lines.toList

  @Test def preprocessingWritesTheVocabularyAndOneCleanDocumentPerForm(): Unit = {
    // Touching the lazy value inserts the training forms, once for the whole test run.
    trainingForms
    val root = tempDir()
    RunDataPreProcessing.main(Array("--root", root.toString, "--data", "d") ++ span)
    val folder = root / "d"
    val vocabulary = lines(folder / "vocabulary.csv").map(_.split(","))
    // The second column of vocabulary.csv counts 0, 1, 2 and so on in file order.
    assertEquals(vocabulary.indices.map(_.toString), vocabulary.map(_(1)))
    assertEquals(vocabulary.map(_(0)), lines(folder / "stemmedToWord.csv").map(_.split(",")(0)))
    // Each word is written with the stem of its first occurrence, here registration with registr.
    assertTrue(lines(folder / "stemmedToWord.csv").contains("registration,registr"))
    val docs = (folder / "cleanFiles").list.toList.map(d => lines(d).head.split(","))
    // Four forms for each of the three themes plus form 1099: 13 documents.
    assertEquals(13, docs.size)
    val words = docs.flatMap(_(1).split(" "))
    // minFreq = 2: the words of the question seen once are in no file, the others stay
    Seq("zeppelin", "ride", "included").foreach { w =>
      assertFalse(vocabulary.exists(_(0) == w))
      assertFalse(words.contains(w))
    }
    // Every kept word appears at least twice across the documents.
    vocabulary.foreach(w => assertTrue(words.count(_ == w(0)) >= 2))
    assertTrue(docs.map(_(0)).contains("1099"))
  }

  @Test def modelWritesStatsTopWordsAndTheModel(): Unit = {
    val folder = trained
    val stats = lines(folder / "stats.txt")
    assertEquals(6, stats.size)
    assertEquals("Number of topics : 5", stats.head)
    // The stats value after the topic count is negative.
    assertTrue(stats(1).split(":")(1).trim.toDouble < 0)
    assertEquals(List("Alpha : 0.5", "Beta : 0.1"), stats.drop(4))
    // five topics on three themes: a topic may get no word
    val topWords = lines(folder / "topWords.csv").map(_.split("\\|", -1))
    assertEquals((0 until 5).map(_.toString), topWords.map(_(0)))
    assertEquals(List.fill(5)(today), topWords.map(_(1)))
    // Some topic has ten top words. The -1 split keeps the empty last column of a topic that got
    // none.
    assertEquals(10, topWords.map(_(2).split(",").length).max)
    // each topic's top words with their weights, word:weight
    val weighted = lines(folder / "topWordsWeights.csv").map(_.split("\\|")(2).split(",").map(_.split(":")(0)))
    assertEquals(5, weighted.size)
    weighted.zip(topWords).foreach { case (w, t) =>
      val words = t(2).split(",").filter(_.nonEmpty)
      // A topic's weighted list starts with its top words in the same order, which tag assignment
      // relies on when it takes that many.
      assertEquals(words.toList, w.take(words.length).toList)
    }
    assertTrue((folder / "model.mallet").size > 0)
    // one line a topic for each training document
    assertEquals(stats(2).split(":")(1).trim.toInt * 5, lines(folder / "docTopicsRedshift.csv").size)
  }

  @Test def anEmptyCleanFileIsSkipped(): Unit = {
    val root = tempDir()
    val folder = copyOfTrained(root, "t")
    (folder / "cleanFiles" / "empty.doc").touch()
    // The empty file touched into cleanFiles adds no document, so training and testing sizes still
    // add up to 13.
    RunModel.main(Array("--root", root.toString, "--data", "t"))
    // training and testing sizes: the 13 documents of the forms only
    assertEquals(13, lines(folder / "stats.txt").slice(2, 4).map(_.split(":")(1).trim.toInt).sum)
  }

  @Test def tagsAreWrittenForTheTopics(): Unit = {
    val root = tempDir()
    copyOfTrained(root, "t")
    RunTagsAssignment.main(Array("--root", root.toString, "--data", "t"))
    val tags = lines(root / "t" / "tags.csv").map(_.split("\\|"))
    assertTrue(tags.nonEmpty)
    tags.foreach { case Array(topic, _, level, tag) =>
      assertTrue((0 until 5).contains(topic.toInt))
      // The level column is the tag's word count.
      assertEquals(tag.split(" ").length, level.toInt)
    }
    // The template Event Registration yields the path registration, event registration, and its
    // head noun names a topic.
    assertTrue(tags.exists(_(3) == "registration"))
  }

  @Test def secondRunOnTheSameFolderDoesNotAddToTheFirst(): Unit = {
    val root = tempDir()
    copyOfTrained(root, "t")
    def run(): List[Int] = {
      RunDataPreProcessing.main(Array("--root", root.toString, "--data", "t") ++ span)
      RunModel.main(Array("--root", root.toString, "--data", "t"))
      RunTagsAssignment.main(Array("--root", root.toString, "--data", "t"))
      // Both runs give the same line counts, because the appended files are deleted before each
      // stage writes them again.
      List("vocabulary.csv", "stemmedToWord.csv", "stats.txt", "docTopics.csv", "topWords.csv", "tags.csv").map(f => lines(root / "t" / f).size)
    }
    assertEquals(run(), run())
  }

  @Test def wrongOptionDoesNothing(): Unit = {
    val root = tempDir()
    RunDataPreProcessing.main(Array("--root", root.toString, "--data", "d", "--min-length", "x"))
    RunModel.main(Array("--root", root.toString, "--data", "d", "--topics", "x"))
    // An option value that can't be parsed stops each run before any folder is created.
    assertTrue(root.isEmpty)
  }

  @Test def allTrainingFillsTodaysFolder(): Unit = {
    val folder = File(new FolderStructureConf().baseOutputData)
    val existed = folder.exists
    try {
      // Writes into the default output folder, which is removed afterwards only if the test
      // created it.
      RunAllTraining.main(Array())
      Seq("vocabulary.csv", "stats.txt", "topWords.csv", "model.mallet", "tags.csv").foreach(f => assertTrue(f, (folder / f).nonEmpty))
      assertTrue((folder / "cleanFiles").nonEmpty)
    } finally if (!existed) folder.delete(swallowIOExceptions = true)
  }
}
