/*
 * Gathers training statistics for LDA models kept as subfolders of a data directory, plus,
 * optionally, the statistics of the model under currentModelLocation. The lazy values chain in
 * order: the data folder is resolved, its non-empty children are listed, and each child path is
 * passed to readStats. Only children whose stats file parses are kept. candidates then pairs that
 * list with the current model's stats when weigtModelNum is set.
 */
package typeform.topics.lda
import java.io.File

import better.files.Files
import grizzled.slf4j.Logging
import typeform.topics.utils.ModelSelectionConfig
import typeform.topics.utils.TypesFactory._

import scala.util.{Failure, Success, Try}

final class LDAModelSelectionXtractData(selectConfig: ModelSelectionConfig) extends Logging {

  /**
   * Values are taken by line position: topics, probability, training size, test size, alpha, beta.
   * The test size may fail to parse without harm, since it is stored as 0. A missing line or an
   * unparsable required value gives None, so one bad model never stops the others.
   */
  private def readStats: PartialFunction[String, Option[selectionStats]] = {
    case (s1: String) =>
      val fil = better.files.File(s1 + File.separator + selectConfig.modelConf.stats)
      // each stats line holds "label: value"; keep only the value
      val reading = Try {
        fil.lines.toList.map { e =>
          // The value is the last colon-separated piece, so "topics : 20" gives "20". A line with
          // no colon keeps its whole trimmed text.
          e.split(":").map(_.trim).last
        }
      }
      reading match {
        case Success(elems) =>
          val topics = Try(elems.head.toInt)
          val prob = Try(elems(1).toDouble)
          val trainingSize = Try(elems(2).toInt)
          val testSize = Try(elems(3).toInt)
          val alpha = Try(elems(4).toDouble)
          val beta  = Try(elems(5).toDouble)
          (topics, prob, trainingSize, testSize , alpha , beta) match {
            case (Success(t), Success(p), Success(q), _ , Success(r) , Success(u)) =>
              val out = (s1,StatsObject(t, p, q, 0, r, u))
              logger.info(s"Stats from : $s1 : ${out._2.toString}")
              Some(out)
            case _ => None
          }
        case Failure(e) =>
          logger.error(s"Couldn't find models in folder : ${e.getMessage}")
          None
      }
  }

  lazy val allModelsFolder: Try[better.files.File] = Try(better.files.File(selectConfig.folderConf.root + File.separator + selectConfig.folderConf.data))
  lazy val models: Option[Files] = allModelsFolder match {
    case Success(dir) =>
      if (dir.isDirectory()) {
        Some(dir.children)
      } else {
        logger.error(s"Couldn't find models in folder : ${selectConfig.folderConf.root}${File.separator}${selectConfig.folderConf.data}")
        None
      }
    case Failure(e) =>
      logger.error(s"Error , couldn't find folder : ${e.getMessage}")
      None
  }
  lazy val objectsStats: Option[List[selectionStats]] = models match {
    case Some(e) =>
      // Empty files and empty directories are dropped before parsing, so folders holding nothing
      // are never read.
      val eFiltered = e.toList.filter(p => !p.isEmpty)
      if (eFiltered.isEmpty) {
        logger.error(s"No Models found in ${selectConfig.folderConf.data}")
        None
      } else {
        val statsFound = eFiltered.map(f => f.toString)
          .map(e => readStats(e)).filter(_.isDefined)
        if (statsFound.nonEmpty) {
          logger.info(s"Models found in ${selectConfig.folderConf.data} : ${statsFound.map(_.get).map(_._1).mkString(",")}")
          Some(statsFound.map(_.get))
        } else {
          logger.error("Not model stats found in any of the following folders:")
          logger.error(eFiltered.map(f => f.toString).mkString("-"))
          None
        }
      }
    case None => None

  }
  lazy val candidates: (Option[List[selectionStats]], Option[selectionStats]) = {
    if(selectConfig.weigtModelNum){
      val actName = selectConfig.folderConf.root + File.separator + selectConfig.folderConf.currentModelLocation
      logger.info(s"Actual model folder $actName")
      // The same parser reads the current model's folder, so a missing or malformed stats file
      // there gives None.
      val actual = readStats(actName)
      (objectsStats , actual)
    }else {
      (objectsStats, None)
    }
  }

}
