/*
 * Reads English forms created within the config's date range from the warehouse. For each form it
 * returns the id, the name and the early questions joined into space-separated text. The query
 * runs once, on first access to the lazy value, after the driver is loaded and the singleton pool
 * is registered. Any failure is logged and returned as None instead of being thrown.
 */
package typeform.topics.databases.tables

import scalikejdbc._
import typeform.topics.utils.DBDataProcessingConf
import grizzled.slf4j.Logging
import typeform.topics.utils.TypesFactory.TypeForm

import scala.util.{Failure, Success, Try}

class ReadDataFromDb(val config : DBDataProcessingConf) extends Logging {

  /**
   * Because the value is lazy, the database is queried only on first access, and the result, even
   * a None, is cached for later reads.
   */
  lazy val readformDb: Option[List[TypeForm]] = config match {
   case conf: DBDataProcessingConf =>

    Class.forName(conf.driver)
    ConnectionPool.singleton(conf.db, conf.user, conf.password)
    implicit val session = AutoSession

      // Try turns any driver, connection or SQL exception into a Failure, which the match below
      // handles.
      val readingData = Try(DB.readOnly { implicit session =>
        // Keeps forms with more than zero fields and at least five summed unique submissions. It
        // joins their questions at positions below 20 and keeps only forms that have some question
        // past position 3. Each column is read as an Option, so SQL nulls become None.
        sql"""
               SELECT r.form_id,
                                r.titleList,
                               r.qList
                                FROM (
                                        SELECT
                                          f.form_id,
                                          listagg(trim(' ' FROM f.form_name),' ')  titleList,
                                          --listagg(q."position",' ')  posList,
                                          --listagg(q.type,' ')  typeList,
                                          listagg(trim(' ' FROM q.question),' ')  qList
                                       FROM
                                          dwh.rpt.form_questions q
                                       JOIN
                                       (
                                         select
                                           f.form_id,
                                           ff.form_name
                                         from
                                           dwh.rpt.form_metrics_daily f
                                        join
                                          dwh.dwh.dim_form ff
                                        on	f.form_id = ff.form_id
                                        and ff.created_at between ${conf.startDate} and ${conf.endDate}
                                        and ff."language" = 'EN'
                                        and ff.fields_count > 0
                                        group by
                                          f.form_id,
                                          ff.form_name
                                        having
                                          sum(f.met_tot_unique_submissions) >= 5
                                      ) f
                                      ON 	q.form_id = f.form_id
                                      AND q.position < 20
                                      GROUP BY f.form_id
                                      ) r
                             JOIN
                                (select distinct form_id  from    dwh.rpt.form_questions where position > 3) h
                                on r.form_id = h.form_id
                        --limit 10000
              """.map(rs => (rs.intOpt("form_id"),
          rs.stringOpt("titleList"),
          rs.stringOpt("qList")))
          .list.apply()
      })

   readingData match {
     // An empty result still yields Some(Nil), so None only signals a failed read.
     case Success(v) => logger.info(s"Number of typeforms read ${v.size} from ${conf.startDate} to ${conf.endDate}" ); Some(v)
     case Failure(e) => logger.info(s"Error Reading the Data From DB ${e.getMessage}"); None
   }
  }
}
