/*
 * Builds SQL text for streaming loads: a dialect prefix with CREATE STREAM over a Kafka topic, a
 * SASL/Kerberos variant, a CREATE STREAMJOB that inserts from that stream into the target table,
 * session SET statements, and START/STOP commands. Stream and job names come from the
 * ArgoTargetInfo, so create, start and stop calls need equal targets to address the same objects.
 * Column order in the stream DDL and in the job's SELECT matches the value line built by
 * KafkaMessageUtils.
 */
package io.zennenex.sync.utils;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;
import io.zennenex.sync.SyncHandler;
import io.zennenex.sync.schema.ArgoColumnInfo;
import io.zennenex.sync.schema.ArgoTargetInfo;
import io.zennenex.sync.schema.PartitionColumn;

import java.util.ArrayList;

/**
 * 生成argo执行sql语句
 * 消息流建表、消息流同步数据至argoDB的流任务及其启停
 */
public class SqlUtils {
  private static Logger LOG = LoggerFactory.getLogger(SyncHandler.class);


  /**
   * Builds a template with %s placeholders, filled at the end in this order: db name, stream name,
   * topic, timeout, broker list, ZooKeeper list. Columns "id int,DB2" and "name string" with
   * partition p string give "id\tint,\nname\tstring,\np\tstring,\ndelete_mark string" after a DB2
   * dialect prefix.
   */
  public static String genStreamTableSQL(
          ArrayList<ArgoColumnInfo> columnInfos,
          String sourceTopic,
          String brokerList,
          String zookeeperList,
          ArgoTargetInfo targetInfo,
          ArrayList<PartitionColumn> partitionsColumn,
          int timeout) {
    String streamName = genStreamName(targetInfo);
    StringBuilder sql = new StringBuilder();
    sql.append(genDialectSql(columnInfos));
    sql.append("CREATE STREAM %s.%s");
    sql.append("( ");
    for (int i = 0; i < columnInfos.size(); ++i) {
      sql.append(columnInfos.get(i).colName);
      sql.append("\t");
      sql.append(columnInfos.get(i).getNormalColumnType()); // 删除数据库方言后缀
      if (i != columnInfos.size() - 1) {
        sql.append(",\n");
      }
    }
    // Every partition column ends with ",\n", so delete_mark follows the last one directly.
    if(partitionsColumn.size() > 0){
      sql.append(",\n");
      for (int i = 0; i < partitionsColumn.size(); ++i) {
        sql.append(partitionsColumn.get(i).getName());
        sql.append("\t");
        sql.append(partitionsColumn.get(i).getType());
        sql.append(",\n");
      }
    }
    //无分区列时补上delete_mark前的分隔符
    if(partitionsColumn.size() == 0){
      sql.append(",\n");
    }
    sql.append("delete_mark string");
    sql.append(")");
    // The comma delimiter matches the comma-joined Kafka values. The property list must end with
    // ");" because genSecuredStreamTableSQL cuts those two characters to append more properties.
    sql.append("ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' \n");
    sql.append("TBLPROPERTIES( \n");
    sql.append("\"zennenex.consumer.auto.offset.reset\"=\"earliest\",\n");
    sql.append("\"topic\" = \"%s\",\n");
    sql.append("\"zennenex.consumer.session.timeout.ms\" = \"%s\",\n");
    sql.append("\"kafka.broker.list\" = \"%s\",\n");
    sql.append("\"kafka.zookeeper\" = \"%s\");");
    return String.format(sql.toString(),
            targetInfo.dbName,
            streamName,
            sourceTopic,
            timeout,
            brokerList,
            zookeeperList);
  }

  public static String genSecuredStreamTableSQL(
          ArrayList<ArgoColumnInfo> columnInfos,
          String sourceTopic,
          String brokerList,
          String zookeeperList,
          ArgoTargetInfo targetInfo,
          String saslKerberosServiceName,
          String saslJaasConfig,
          ArrayList<PartitionColumn> partitionsColumn,
          int timeout ) {
    String unsafeString = genStreamTableSQL(columnInfos, sourceTopic, brokerList, zookeeperList, targetInfo, partitionsColumn,timeout);
    LOG.info("unsafeStreamTableSQL = "+unsafeString);
    // Drops the trailing ");" to leave the property list open, so ..."kafka.zookeeper" = "zk");
    // becomes ..."kafka.zookeeper" = "zk", ready for the SASL entries.
    StringBuilder safeStringBuilder = new StringBuilder(unsafeString.substring(0,unsafeString.length()-2));
    safeStringBuilder.append(",\n");
    safeStringBuilder.append("\"zennenex.consumer.security.protocol\" = \"%s\",\n");
    safeStringBuilder.append("\"zennenex.consumer.sasl.kerberos.service.name\" = \"%s\",\n");
    safeStringBuilder.append("\"zennenex.consumer.sasl.jaas.config\" = \"%s\");");
    // The protocol is fixed to SASL_PLAINTEXT; only the service name and JAAS config come from the
    // caller.
    String createStreamSQL = String.format(safeStringBuilder.toString(),
            "SASL_PLAINTEXT",
            saslKerberosServiceName,
            saslJaasConfig);
    // jaas配置可能包含凭据，日志中屏蔽
    LOG.info("StreamTableSQL = "+String.format(safeStringBuilder.toString(),
            "SASL_PLAINTEXT",
            saslKerberosServiceName,
            "******"));
    return createStreamSQL;
  }

  /**
   * Returns the dialect of the first column whose type contains ORACLE, DB2 or TD, checked in that
   * order for each column; an empty list or no match gives ORACLE.
   */
  private static String getDialect(ArrayList<ArgoColumnInfo> columnInfos) {
    for (ArgoColumnInfo columnInfo : columnInfos) {
      if (columnInfo.coltype.contains("ORACLE")) {
        return "ORACLE";
      } else if (columnInfo.coltype.contains("DB2")) {
        return "DB2";
      } else if (columnInfo.coltype.contains("TD")) {
        return "TD";
      }
    }
    return "ORACLE";
  }


  /**
   * Sets the client and server dialect to the same value, each as its own statement ahead of
   * CREATE STREAM.
   */
  private static String genDialectSql(ArrayList<ArgoColumnInfo> columnInfos) {
    String dialect = getDialect(columnInfos);
    return String.format("set plsql.client.dialect=%s;\n" +
            "set plsql.server.dialect=%s;\n",
            dialect, dialect);
  }


  /**
   * Fills seven placeholders: job name, target db and table, the partition clause or "", stream db
   * and name, and flush interval. With partition p the quoted text reads "INSERT ... INTO d.t
   * partition (p) SELECT id,\nname,\np,\ndelete_mark FROM d.<stream name>".
   */
  public static String genStreamJobSql(ArrayList<ArgoColumnInfo> columnInfos,
                                       ArgoTargetInfo targetInfo,
                                       int intervalMs, ArrayList<PartitionColumn> partitionsColumn
                                       ) {
    String streamName = genStreamName(targetInfo);
    String streamJobName = genStreamJobName(targetInfo);
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE STREAMJOB %s AS(\n\"");
    sql.append("INSERT /*+USE_DELETE_MARK*/ INTO %s.%s %s SELECT \n");
    for (int i = 0; i < columnInfos.size(); ++i) {
      sql.append(columnInfos.get(i).colName);
      if (i != columnInfos.size() - 1) {
        sql.append(",\n");
      }
    }
    //增加分区信息
    if(partitionsColumn.size() > 0){
      sql.append(",\n");
      for (int i = 0; i < partitionsColumn.size(); ++i) {
        sql.append(partitionsColumn.get(i).getName());
        sql.append(",\n");
      }
    }
    //无分区列时补上delete_mark前的分隔符
    if(partitionsColumn.size() == 0){
      sql.append(",\n");
    }
    sql.append("delete_mark");

    sql.append(" FROM %s.%s\")\n");
    sql.append("JOBPROPERTIES(\"morphling.hdfs.flush.interval.ms\"= \"%s\");");
    String createStreamJobSql = null;
    if(partitionsColumn.size() > 0){
      // 动态分区插入，只列出分区列名
      createStreamJobSql = String.format(sql.toString(),
              streamJobName,
              targetInfo.dbName,
              targetInfo.tblName,
              targetInfo.getPartitionString(partitionsColumn),
              targetInfo.dbName,
              streamName,
              intervalMs);
    }else{
      createStreamJobSql = String.format(sql.toString(),
              streamJobName,
              targetInfo.dbName,
              targetInfo.tblName,
              "",
              targetInfo.dbName,
              streamName,
              intervalMs);
    }
    LOG.info(createStreamJobSql);
    return createStreamJobSql;
  }

  /**
   * Returns fixed SET statements, each ended by ';' with no other separator, which among other
   * engine options turn on Hive dynamic partitioning in nonstrict mode.
   */
  public static String genStreamConfig(boolean enforceBucketing) {
    StringBuilder sb = new StringBuilder();
    sb.append("SET ngmr.windrunner.enabled=false;");
    sb.append("SET hive.exec.dynamic.partition=true;");
    sb.append("SET hive.exec.dynamic.partition.mode=nonstrict;");
    sb.append("SET stargate.dynamic.partition.enabled=true;");
    sb.append("SET ngmr.optimization.remove.dup.reducesink=true;");
    sb.append("SET ngmr.optimization.insert.single.file=true;");
    sb.append("SET hive.crud.dynamic.partition=true;");
    sb.append("SET hive.optimize.constant.propagation=false;");
    sb.append("SET hive.enforce.bucketing=true;");
    sb.append("SET ngmr.optimization.insert.single.file.skip.select=true;");
    return sb.toString();
  }

  /**
   * Uses the same name rule as genStreamJobSql, so start and stop reach the job only when given an
   * equal target.
   */
  public static String genStartStreamJobSql(ArgoTargetInfo targetInfo) {
    String jobName = genStreamJobName(targetInfo);
    return String.format("START STREAMJOB %s;", jobName);
  }

  public static String genStopStreamJobSql(ArgoTargetInfo targetInfo) {
    String jobName = genStreamJobName(targetInfo);
    return String.format("STOP STREAMJOB %s;", jobName);
  }

  /**
   * A plain target "t" gives "t_stream_source", and list partition p=1 gives
   * "t_p_1_stream_source"; callers add dbName themselves.
   */
  private static String genStreamName(ArgoTargetInfo targetInfo) {
    if(targetInfo.isPartition){
      return targetInfo.tblName + "_" + targetInfo.getStreamPartitionString() + "_stream_source";
    }else{
      return targetInfo.tblName + "_stream_source";
    }
  }

  /**
   * Unlike the stream name, the job name includes the db: "d_t_stream_load", or
   * "d_t_p_1_stream_load" for partition p=1.
   */
  private static String genStreamJobName(ArgoTargetInfo targetInfo) {
    if(targetInfo.isPartition){
      return targetInfo.dbName + "_" + targetInfo.tblName + "_" + targetInfo.getStreamPartitionString() + "_stream_load";
    }else{
      return targetInfo.dbName + "_" + targetInfo.tblName  + "_stream_load";
    }
  }



}
