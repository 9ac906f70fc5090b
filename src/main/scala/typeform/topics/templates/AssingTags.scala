package typeform.topics.templates

import typeform.topics.utils.TypesFactory.tag
import typeform.topics.utils.{Etransform, TagsAssingmentConfig}

import scala.util.Try

/**
  * This module takes the topics and try to assign one of the tags in tree to this.
  * For the assingment first we take the more relevant from the topic with a fixed criteria.
  * Second we search in the three to check what is the most specific tag that is in the three to
  * match with one of this words. The tags that do not have a word that represent them are not taking in to account
  * (example if the more relevant word for a topic is 'dog' we ill take a tag as animals and not the other, because
  * this is not match with the selected word. After that, we define as well the depth of the tree to access (the more
  * specific tag that surround a word) and take all the path to the root.
  * After this process we can have a selection of tags that we want for all the relevent words in a topic but
  * with this we can choose a lot of tags with a lot of intersection. To select the most representative path in the three
  * We take the relative difference of this in the specificity of the tags (NODES) in the three and set a configured
  * threshold for the first of this drops, keeping the tags of the paths up to that point and dropping the others
  * */
final class AssingTags(mod: TagsAssingmentConfig) extends Etransform {

  type U = (Array[(String, Int)], List[tag])
  type V = Option[List[String]]

  /*calculate the diference relative in the components of an array*/
  private def minFreqInTopWords(weights: Array[Int]): Int = {
    // Each entry is the relative drop to the next weight; a non-positive weight gives 0.0 so there
    // is no division by zero. E.g. [10, 9, 3] gives [0.1, 0.667].
    val auxweights = weights.drop(1)
    val diffs = (weights zip auxweights).map { case (t, tPlus1) => if(t>0) (t - tPlus1).toDouble / t.toDouble else 0.0 }
    diffs.find(_ > mod.coeffWeightThreshold) match {
      // Returns how many leading words to keep: up to and including the first drop above the
      // threshold. With a threshold of 0.5, [10, 9, 3] keeps 2 words; if no drop passes it, every
      // word is kept.
      case Some(n) => diffs.indexOf(n) + 1
      case None => weights.length
    }
  }
  private def weight(allWords: Array[(String,Int)]) = {
                      val cutValue = minFreqInTopWords(allWords.map(_._2))
                      val acceptedWords = allWords.take(cutValue).map(_._1)
                      (s: String) => acceptedWords.indexOf(s) >= 0
  }

  private def score(l: List[Int]): List[Double] = l.map(_.toDouble)
  private def calcDifs(scores: List[Double]): List[Double] = {
    // Each gap is weighted by its upper score, then the gaps are normalized to sum 1. E.g. [3, 2,
    // 1] gives [3, 2] and then [0.6, 0.4].
    val calc1 = scores.zip(scores.tail).map{case(a,b) => (a - b) * a}
    calc1.map(_ / calc1.sum)
  }
  
  private def selectIndex(scores: List[Double]): Int = {
    if(scores.length == 1) 1
    else {
         val difs = calcDifs(scores)
         // The result is used as take(index + 1). Without a jump of at least maxJump, every
         // defined subtree but the last is kept.
         if(difs.max >= mod.maxJump) difs.indexOf(difs.max) else difs.length-1
    }
  }
  private def cut(f: List[Int] => List[Double])(g: List[Double] => Int)
         (d: Array[Option[List[String]]]) = {
                 // Scores run from d.length down to 0, so earlier words score higher. The zip
                 // drops the trailing 0.
                 val scoreN = f((0 to d.length).toList.reverse)
                 val filteredScoreN = d.zip(scoreN).filter(_._1.isDefined).map(_._2).toList
                 val index = g(filteredScoreN)
                 d.filter(_.isDefined).map(_.get).take(index + 1).flatten.distinct.toList
  }

  /* create the subTree that pass for the word*/
  private def upDownTree: PartialFunction[(String,List[String]),Option[List[String]]] = {
  case(word, words) =>
    /* take all the tags that have at least one ocurrence of the word that define then*/
    val toKeep = words.filter(_.split(" ").contains(word))
    if(toKeep.isEmpty) None
    else {
      // Depth is the word count of a tag. All tags no deeper than the shallowest tag containing
      // the word are kept.
      val maxLevel = toKeep.map(_.split(" ").length).min
      Some(words.filter(_.split(" ").length <= maxLevel))
    }
  case _ => None
  }

  private def assingTagsToTopic: PartialFunction[U,V] = {
      case (allWords,tags) =>
                  val mapWeigths = weight(allWords)
                  val goodPosible = allWords.map(_._1).map{ word =>
                     /* we take the subTree for the word in the three of tags that define this*/
                     val pos = tags.map(c => c match {
                                               // Words outside the accepted top set get no subtree
                                               // from any tag.
                                               case Some(t) => if(mapWeigths(word)) upDownTree(word, t) else None
                                               case None => None
                                                    })
                     /* subTree for one word*/
                     if(pos.exists(_.isDefined)) Some(pos.filter(_.isDefined).flatMap(_.get)) else None
                    }
                  /* create the sub tree with one lineage of tags for the set of words as a top*/
                  if(goodPosible.exists(_.isDefined)) Some(cut(score)(selectIndex)(goodPosible)) else None
  }

  override def |> : PartialFunction[U, Try[V]] = {
    case x: U =>
      /* the assignment is evaluated before being wrapped, so its failures are not captured */
      val o = assingTagsToTopic(x)
      Try(o)
  }
}
