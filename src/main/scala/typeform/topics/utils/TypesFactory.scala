package typeform.topics.utils

import typeform.topics.lda.StatsObject

/**
 * Type aliases shared by the stages of the pipeline.
 */
object TypesFactory {
  /** (form id, title, questions) */
  type TypeForm = (Option[Int], Option[String], Option[String])
  /** (form id, (parsed word, stem) pairs, share of stop words) */
  type tfTokenized = Option[(Int, Array[(String, String)], Double)]
  /** path of a template name in the tags tree, from its head noun to the whole name */
  type tag = Option[List[String]]
  /** (model folder, its stats) */
  type selectionStats = (String, StatsObject)
  /** (parameter name, values) to start the next training from */
  type p0 = Option[List[(String, List[Double])]]
}
