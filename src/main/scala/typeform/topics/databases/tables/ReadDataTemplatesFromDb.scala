/*
 * Loads English form templates from the warehouse once, on first access to readformDb. It
 * registers the JDBC driver, sets the global connection pool, and runs a read-only query. Each row
 * becomes a tuple of optional id, optional name and None. Query errors are logged and give None;
 * driver or pool setup errors are thrown instead.
 */
package typeform.topics.databases.tables

import grizzled.slf4j.Logging
import scalikejdbc._
import typeform.topics.utils.DBDataProcessingConf
import scala.util.{Failure, Success, Try}
import typeform.topics.utils.TypesFactory.TypeForm

class ReadDataTemplatesFromDb(val config: DBDataProcessingConf) extends Logging {

  /**
   * The lazy val caches its first outcome, None included, for later reads.
   */
  lazy val readformDb: Option[List[TypeForm]] = {
    // Load the Driver
    Class.forName(config.driver)
    // Setup the connection pool
    ConnectionPool.singleton(config.db, config.user, config.password)

    implicit val session = AutoSession
    //Test the SQL connection and extract the forms
    val readingData = Try(
    DB.readOnly { implicit session =>
      // Keeps names with fewer than three spaces after trimming, so "Job Application Form" passes;
      // GROUP BY drops duplicate id-name pairs.
      sql"""SELECT
               f.template_form_id,
               ff.form_name
              FROM
               dwh.dim_template f
              JOIN
               dwh.dim_form ff
              ON	f.template_form_id = ff.form_id
              AND ff."language" = 'EN'
              where regexp_count(trim(ff.form_name),'[ ]') < 3
              GROUP BY
               f.template_form_id,
               ff.form_name
              ORDER BY f.template_form_id
              """
        .map(rs =>
          (rs.intOpt("template_form_id"),
          rs.stringOpt("form_name"),
          None)
        ).list
        .apply()
    })
    readingData match {
      // A query with no rows still yields Some(Nil).
      case Success(v) =>
        logger.info(s"Number of tem=lates read ${v.size}")
        Some(v)
      case Failure(e) =>
        logger.info(s"Error Reading the Data From DB ${e.getMessage}")
        None
    }
  }
}
