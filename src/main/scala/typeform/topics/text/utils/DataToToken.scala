/*
 * Turns a TypeForm record into a list of word and stem pairs. The `|>` entry point takes only
 * records whose first field is set. It uses three config flags to choose whether words are cleaned
 * by `parsingNew`, filtered against stop words and stemmed, then passes those choices to
 * `TypeFormClean` with `clean` as the per-word step. `TypeFormClean` joins the record's second and
 * third fields and checks that enough of the words are stop words before cleaning each
 * space-separated word. A record with no text, a failed check or no surviving words yields None.
 */
package typeform.topics.text.utils

import grizzled.slf4j.Logging
import opennlp.tools.stemmer.PorterStemmer
import typeform.topics.utils.{Etransform, TextProcessingModelConfig, TypesFactory}
import scala.util.Try

final class DataToToken (config: TextProcessingModelConfig)  extends Etransform with Logging{
  import TypesFactory._
  type U = TypeForm
  type V = tfTokenized
  /**
   * Holds the cleaned word and its stem, or the cleaned word twice when stemming is off.
   */
  type R = (String,String)

  // share of words found in the stopword list, and whether it reaches the language threshold
  private def choosingLanguage(s:String, stopwordFile:Option[List[String]]):Option[(Double,Boolean)] =  stopwordFile match {
        case Some(lista) =>  {
          val l = s.split(" ")
          // Matching is exact and case-sensitive on raw words. For example, "the cat and dog" with
          // "the" and "and" listed gives 2/4 = 0.5. Text made only of spaces splits into no words,
          // so 0/0 gives NaN, which fails the threshold.
          val stp = l.map(w => {lista.contains(w)}).map(if(_) 1 else 0).sum.toDouble / l.length
          Some((stp, stp >= config.rightLenguageIf))
        }
    // Without a list, as when stop words are off, no word is a stop word and the language is not
    // checked.
    case None => Some((0.0, true))
  }

  private def parsingNew(word: String): Option[String] = {
    // Tags are blanked before non-letters, so letters inside a tag never survive as words.
    val cleaningA = word.toLowerCase.replaceAll("\\<[^>]*>"," ")
      .replaceAll("[^a-z]"," ").split(" ").map(_.replace(" ",""))
    val cleaningB = cleaningA.map( w => {
      if (w.length >= config.minLength && w.length < config.maxLength) {
        Some(w)
      } else {
        None
      }
    }
    )
    // Keeps fragments whose length lies in [minLength, maxLength) and joins them with "_". With
    // minLength 2, "Don't<br>Go" becomes "don t  go", which keeps "don" and "go" and returns
    // "don_go". If no fragment fits, the word is dropped.
    val cleaningC = cleaningB.filter(_.isDefined)
    cleaningC.length match {
      case 0 => None
      case _ =>
        Some(cleaningC.map(_.get).mkString("_"))
    }
  }

  private def clean(
                     word:String,
                     parser:Option[(String) =>  Option[String]],
                     stemmer:Option[PorterStemmer],
                     stopWords:Option[List[String]],
                     minLength:Int,
                     maxLength:Int ):Option[R] = {

    val afterParsing = parser match {
      case Some(parser) => parser(word)
      case None => Some(word)
    }

    // Stop words are compared with the parsed form, so a joined result such as "don_go" is looked
    // up as a whole. A word the parser rejected stays None.
    val afterStopWords = stopWords match {
      case Some(stop) => {
        afterParsing match {
          case Some(parser) => {
            if (stop.contains(parser)) {
              None
            } else {
              Some(parser)
            }
          }
          case _ => None
        }}
      case None => {
        afterParsing
      }
    }

    val afterStemming  = stemmer match {
      case Some(stemming) => {
        afterStopWords match {
          // The unstemmed word comes first so the original form stays next to its stem.
          case Some(parser) => Some((parser,stemming.stem(parser)))
          case None => None
        }
      }
      case None => {
        afterStopWords match {
          case Some(parser) => Some((parser,parser))
          case None => None
        }
      }
    }

    afterStemming

  }

  private def TypeFormClean(
                             document:TypeForm,
                             parser:Option[(String) => Option[String]],
                             stemmer:Option[PorterStemmer],
                             stopwords:Option[List[String]],
                             maxlength:Int,
                             minlength:Int,
                             parserFunction: (
                               String,
                                 Option[String => Option[String]],
                                 Option[PorterStemmer],
                                 Option[List[String]],
                               Int,
                               Int) => Option[R]
                           ):tfTokenized={

    // When both fields exist they are joined with a space even if one is empty, which can leave an
    // empty leading or trailing word for `clean` to handle.
    val doc = (document._2,document._3) match {
      case (Some(t),Some(d)) => {
        if(t.length > 0 || d.length > 0) {
          Some(t + " " + d)
        }
        else {
          None
        }
      }
      case (Some(t),None)  => {
        if(t.length > 0) {
          Some(t)
        }else None
      }
      case (None,Some(d))  => {
        if(d.length > 0){

          Some(d)
        }
        else {
          None
        }}
      case (None,None)  =>  None
    }

    doc match {
      case Some(s) =>
           choosingLanguage(s,config.stopwordsList) match {
             case Some(answer) => {
               if (answer._2) {
                 // The record's first field is read with get, which holds because `|>` calls this
                 // only when that field is defined. The third value of the result is the stop-word
                 // share.
                 val e = s.split(" ")
                   .map(w => parserFunction(w,parser,stemmer,stopwords,maxlength,minlength)).filter(_.isDefined)
                 e.isEmpty match {
                   case true => None
                   case false => Some((document._1.get, e.map(_.get),answer._1))
                 }

               } else None
             }
           }

      case None => None
    }

  }

  /**
   * A single stemmer instance is reused by every call on this transform.
   */
  val stemmer = new PorterStemmer

  override def |> : PartialFunction[U, Try[V]] = {
    case document: U if document._1.isDefined =>
      (config.parser, config.stemmer, config.stopwords) match {
        case (true,true,true) =>
          val tokenizeTf = TypeFormClean(document,Some(parsingNew),Some(stemmer),config.stopwordsList,config.maxLength,config.minLength,clean )
          Try{ tokenizeTf }
        case (false,true,true) =>
          val tokenizeTf = TypeFormClean(document, None, Some(stemmer), config.stopwordsList, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (true,false,true) =>
          val tokenizeTf = TypeFormClean(document, Some(parsingNew), None, config.stopwordsList, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (true,true,false) =>
          val tokenizeTf = TypeFormClean(document, Some(parsingNew), Some(stemmer), None, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (true,false,false) =>
          val tokenizeTf = TypeFormClean(document, Some(parsingNew), None, None, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (false,true,false) =>
          val tokenizeTf = TypeFormClean(document, None, Some(stemmer), None, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (false,false,true) =>
          val tokenizeTf = TypeFormClean(document, None, None, config.stopwordsList, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
        case (false,false,false) =>
          val tokenizeTf = TypeFormClean(document, None, None, None, config.maxLength, config.minLength, clean)
          Try { tokenizeTf }
      }
    // A record without its first field gives a successful Try holding None instead of a failure.
    case document: U if !document._1.isDefined =>  Try { None }
  }

}
