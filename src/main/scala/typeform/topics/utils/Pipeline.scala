package typeform.topics.utils

import grizzled.slf4j.Logging

import scala.util.Try

/**
 * A step that turns a U into a V.
 */
trait Etransform {
  type U
  type V
  def |> : PartialFunction[U, Try[V]]
}

abstract class Data(conf: ConfigObject) extends Logging

abstract class Model(conf: ConfigObject) extends Logging {
  def train(): Unit
}

trait Predict {
  def predict(): Unit
}

abstract class Publish[A, B](loc: A, parseConf: (A, A) => B) {
  def publish(): Unit
}

/** Constructing one trains the model. */
class TrainModel(model: Model) {
  model.train()
}

/** Constructing one makes the predictions. */
class PredictWithModel(predictor: Predict) {
  predictor.predict()
}
