/*
 * Creates the topic-score and topic-tag tables when an instance is constructed, using the
 * connection settings from the given config.
 */
package typeform.topics.databases.tables

import scalikejdbc._
import typeform.topics.utils.DBDataProcessingConf
import grizzled.slf4j.Logging

class CreateTables(val config : DBDataProcessingConf) extends Logging {

  // Loads the JDBC driver class so the pool below can open connections.
  Class.forName(config.driver)
  ConnectionPool.singleton(config.db, config.user, config.password)
  /**
   * Each statement below runs during construction, and IF NOT EXISTS leaves existing tables and
   * their rows untouched.
   */
  implicit val session = AutoSession

  /*creates the table with the scores per form*/
   sql"""
       CREATE TABLE
       IF NOT EXISTS public.temp_tf_topics(
          form_id int not null,
          model_date  varchar(255) not null,
          creation_type varchar(255) not null,
          topic_id integer not null,
          prob decimal(8,2) encode delta32k,
          primary key(form_id)
     )
""".execute.apply()

  /*creates the table with the tags per topic*/
  sql"""
        CREATE TABLE
        IF NOT EXISTS public.temp_tf_tags(
          topic_id int not null,
          model_date varchar(255) not null,
          tag_level integer not null,
          tag_description varchar(255) not null,
          primary key(topic_id)
         )
""".execute.apply()

}
