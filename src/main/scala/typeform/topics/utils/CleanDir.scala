package typeform.topics.utils

import java.io.File

import better.files.{File => ScalaFile}
import grizzled.slf4j.Logging

/**
 * Run before a stage: creates its output folder when missing and deletes the files that the stage
 * appends to, so that a second run on the same folder does not add to the first one's output.
 */
object CleanDir extends Logging {

  private def clean(folder: String, files: String*): Unit = {
    ScalaFile(folder).createDirectories()
    files.map(name => ScalaFile(folder + File.separator + name)).filter(_.exists).foreach { f =>
      logger.info(s"Deleting $f")
      f.delete()
    }
  }

  def apply(conf: VocabularyRelatedConf): Unit =
    clean(conf.folders.baseOutputData, conf.dictionaryLoc, conf.stemmedToWordLoc, conf.indxToIdLoc)

  def apply(conf: MalletTopicModelConfig): Unit =
    clean(conf.folders.baseOutputData, conf.stats, conf.docTopicsDist, conf.docTopicsDistRedShift, conf.wordTopicsDist)

  def apply(vocabularyConf: VocabularyRelatedConf, conf: MalletTopicModelConfig): Unit = {
    clean(vocabularyConf.folders.baseOutputData)
    clean(conf.folders.baseInputData, conf.predictedDocTopicsDist, conf.predictedDocTopicsDistRedShift)
  }

  def apply(conf: TagsAssingmentConfig): Unit =
    clean(conf.folders.baseOutputData, conf.tagsFile)

  def apply(conf: ModelSelectionConfig): Unit =
    clean(conf.folderConf.baseInputData, conf.folderConf.p0File)
}
