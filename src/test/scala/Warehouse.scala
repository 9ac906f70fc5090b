
import java.nio.file.Files

import better.files.File
import typeform.topics.utils.DBDataProcessingConf

/**
 * Test rows in the warehouse stand-in, and a model folder trained once on them.
 */
object Warehouse {

  val themes = Seq(
    "Event Registration" -> Seq("Which event session will you attend at the conference?",
      "Do you need a parking ticket for the event?", "Which workshop of the conference would you join?",
      "Would you like the event schedule by email?", "Do you have dietary needs for the event lunch?"),
    "Customer Feedback" -> Seq("How satisfied are you with our customer service?",
      "Would you recommend our service to a friend?", "What did you like about our support team?",
      "What should we improve in our customer service?", "Please rate the quality of our support."),
    "Product Order" -> Seq("Which product would you like to order?", "How many items of the product do you want?",
      "What is the shipping address for the delivery?", "Which payment method do you prefer for your order?",
      "Do you want express delivery for this order?"))

  private def execute(sql: String, values: Any*): Unit = {
    val conf = new DBDataProcessingConf
    val connection = java.sql.DriverManager.getConnection(conf.db, conf.user, conf.password)
    try {
      val statement = connection.prepareStatement(sql)
      values.zipWithIndex.foreach { case (v, i) => statement.setObject(i + 1, v) }
      statement.execute()
    } finally connection.close()
  }

  /** Puts the forms (id -> (name, questions)) created on the date into the warehouse, replacing earlier ones. */
  def insertForms(date: String, forms: Seq[(Int, (String, Seq[String]))]): Unit = forms.foreach { case (id, (name, questions)) =>
    Seq("rpt.form_questions", "rpt.form_metrics_daily", "dwh.dim_form").foreach(t => execute(s"DELETE FROM $t WHERE form_id = ?", id))
    execute("INSERT INTO dwh.dim_form VALUES (?, ?, ?::date, 'EN', ?)", id, name, date, questions.size)
    execute("INSERT INTO rpt.form_metrics_daily VALUES (?, 10)", id)
    questions.zipWithIndex.foreach { case (q, p) => execute("INSERT INTO rpt.form_questions VALUES (?, ?, ?)", id, p + 1, q) }
  }

  def insertTemplate(id: Int, name: String): Unit = {
    insertForms("2001-01-01", Seq(id -> (name, Nil)))
    execute("DELETE FROM dwh.dim_template WHERE template_form_id = ?", id)
    execute("INSERT INTO dwh.dim_template VALUES (?)", id)
  }

  /** Four forms a theme, each with the theme's questions but one, created in 2001. */
  lazy val trainingForms: Unit = {
    insertForms("2001-06-01", for ((theme, t) <- themes.zipWithIndex; n <- 0 until 4)
      yield (1000 + 10 * t + n) -> (theme._1, theme._2.patch(n, Nil, 1)))
    // the words of its last question are seen once only
    insertForms("2001-06-02", Seq(1099 -> (themes.head._1, themes.head._2 :+ "Is a zeppelin ride included?")))
    themes.zipWithIndex.foreach { case ((name, _), t) => insertTemplate(1090 + t, name) }
  }

  val span = Array("--db-start-date", "2001-01-01", "--db-end-date", "2001-12-31")

  /** Today as the output files' date column writes it: day-month-year, month from 1, no padding. */
  def today: String = { val d = java.time.LocalDate.now; s"${d.getDayOfMonth}-${d.getMonthValue}-${d.getYear}" }

  def tempDir(): File = File(Files.createTempDirectory("topics").toString)

  /** A folder that RunDataPreProcessing and RunModel filled from the training forms, made once. */
  lazy val trained: File = {
    trainingForms
    val root = tempDir()
    RunDataPreProcessing.main(Array("--root", root.toString, "--data", "model") ++ span)
    RunModel.main(Array("--root", root.toString, "--data", "model", "--testing", "true"))
    root / "model"
  }

  /** A copy of the trained folder under root/name. */
  def copyOfTrained(root: File, name: String): File = trained.copyTo(root / name)
}
