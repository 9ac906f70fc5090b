/**
 * Runs preprocessing, the model, then tag assignment in order, each with empty arguments.
 */
object RunAllTraining {
  def main(args: Array[String]): Unit = {

    RunDataPreProcessing.main(Array[String]())

    RunModel.main(Array[String]())

    RunTagsAssignment.main(Array[String]())

    println("end")
  }
}
