package typeform.topics.text.utils

import typeform.topics.utils._
import typeform.topics.utils.TypesFactory._
import scala.util._
import better.files._
import java.io.{File => JFile}
import grizzled.slf4j.Logging
import scala.collection.mutable.HashSet

final class ParseData(vocFiles: VocabularyRelatedConf) extends Etransform with Logging {
  type U = List[Try[tfTokenized]]
  type V = List[tfTokenized]
  /**
  * Loads the list of all accepted words
  * @return If possible the set of accepted stemmed words (first column of the dictionary file)
  */
  private def getDict: (Try[HashSet[String]]) = {
    val fname = Try(File(vocFiles.folders.root + JFile.separator + vocFiles.folders.data + JFile.separator + vocFiles.stemmedToWordLoc).lines)
    fname match {
      case Success(na) =>
        val dict = new HashSet[String]()
        // Only the text before the first comma is kept; a line without a comma is kept whole.
        na.foreach(line => dict += line.split(",")(0)) 
        Success(dict)
      case Failure(e)  => 
        logger.info(s"Dictionary located in : ${vocFiles.folders.root + JFile.separator + vocFiles.folders.data + JFile.separator + vocFiles.stemmedToWordLoc}")
        Failure(e)
    }
  }
  /**
  * So far we are taking the simple approach remove all those terms not into the dictionary
  * therefore all those document with no available terms will be removed too
  * @param data tokenized document to be cleaned
  * @param voc Dictionary conformed by those word accepted to conform the vocabulary
  */
  private def cleanAllNotInDict(data: Try[tfTokenized], voc: HashSet[String]): tfTokenized = {
    data match {
      case Success(Some(tf)) =>
          val goodTf = tf._2.filter(x => {voc.contains(x._1)} )
          // A document whose terms are all outside the dictionary becomes None, so it is removed
          // later.
          if (goodTf.isEmpty) None else Some(tf._1,goodTf,tf._3)
      case Success(None) =>
          None
      // Failed tokenizations are only logged and turned into None, so they vanish from the output.
      case Failure(e) =>
          logger.info(s"tf not created ${e.getMessage}")
          None
    }
  }
    /**
    * Saves the original location (original_file_location)  of the document and its index in the 
    * term-frequency matrix as a |fd file
    * @param documents List of documents conforming the corpus
    * @return Try with nothing if everything works fine some exception different if somethings goes wrong
    */
  private def indexToDoc(documents: V) = {
    val fname = Try(File(vocFiles.folders.baseOutputData + JFile.separator + vocFiles.indxToIdLoc))
      fname match {
          case Success(na) =>
            if (documents.isEmpty) logger.info("Couldn't write the index to I fd file in : No data"); 
            else documents.zipWithIndex.withFilter(_._1.isDefined).foreach( line => na.appendLine(line._2 + "," + line._1.get._1))
          case Failure(e)  => 
            logger.info("Couldn't write the index to I fd file in : " + vocFiles.folders.baseOutputData + JFile.separator + vocFiles.indxToIdLoc)
            Failure(e)
    }
  }
  private def savingToFileToLocal(data : V) = {
     val name = vocFiles.folders.baseOutputData + JFile.separator + vocFiles.folders.cleanFiles
  	 logger.info("Number of documents : " + data.size)
  	 logger.info("With some meaningful  text  : " + data.filter(x => x.isDefined).size)
  	 // Clearing an existing folder is needed because appendLine would otherwise add to .doc files
  	 // left by an earlier run.
  	 if(File(name).notExists)  File(name).createDirectory() else File(name).clear()
  	 data.zipWithIndex.foreach(typeform => if(typeform._1.isDefined) {
  	 	                                         Try(File(name + JFile.separator + typeform._2.toString + ".doc")) match {
  	 	                                           case Success(na) => 
  	 	                                              // Writes the id and term names and drops the counts.
  	 	                                              // For example ("a.txt", List(("cat",2),("dog",1)),
  	 	                                              // x) at index 3 gives 3.doc containing "a.txt,cat
  	 	                                              // dog".
  	 	                                              na.appendLine(typeform._1.get._1 + "," + typeform._1.get._2.map(x => x._1).mkString(" "))
  	                                             case Failure(e)  => logger.error(s"Not posible to create the file ${e.getMessage}")
                                              }})
  }
  private def savingToFileS3(data : V) = {
  }
 
  def |> : PartialFunction[U,Try[V]] = {
  	case (list: U) =>
         getDict match {
            case Success(v) =>
              // Dropping undefined entries before saving makes the file numbers count kept
              // documents only. The parallel map keeps list order, so number N is the N-th kept
              // document.
              val fdata = list.par.map(d => cleanAllNotInDict(d,v)).toList.filter(_.isDefined)
              savingToFileToLocal(fdata)
              Success(fdata)
            case Failure(e) =>  logger.info(s"Could'n load the vocabulary : ${e.getMessage}"); Failure(e)
         }
  }
}
