/*
 * Sets up and runs a stream sync that carries messages through a Kafka topic into an ArgoDB table.
 * initForArgoDB reads the table's row key, bucket count, columns and partition columns into
 * fields. initForSync, startSync and genRecord all read those fields, so initForArgoDB has to run
 * before them. initForSync creates the topic and issues SQL that builds a stream table and a
 * stream job over that topic. startSync and stopSync start and stop that job. genRecord turns each
 * SyncMessage into a ProducerRecord for the topic.
 */
package io.zennenex.sync;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;
import io.zennenex.sync.connection.ArgoDBConnection;
import io.zennenex.sync.connection.KafkaConnection;
import io.zennenex.sync.schema.ArgoColumnInfo;
import io.zennenex.sync.schema.ArgoTargetInfo;
import io.zennenex.sync.schema.PartitionColumn;
import io.zennenex.sync.schema.SyncMessage;
import io.zennenex.sync.utils.KafkaMessageUtils;
import io.zennenex.sync.utils.SqlUtils;
import io.zennenex.sync.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.ProducerRecord;

public class SyncClient {

  private static Logger LOG = LoggerFactory.getLogger(SyncClient.class);

  /**
   * Caps the topic's partition count only when no positive partition count was requested.
   */
  public static final int MAX_KAFKA_PARTITION = 50;

  private String bootstrapServerAddress;
  private String zkAddress;
  private Boolean kafkaSecuredMode;
  private int kafkaPartitionNum;
  private String saslKerberosServiceName;
  private String saslJaasConfigStream;

  private ArgoTargetInfo targetInfo; // The argodb target table info, such as database name and table name.
  private String targetTopic; // The kafka target topic.

  /**
   * Passed unchanged, along with the topic name and partition count, to createTopicIfNotExists.
   */
  private short kafkaRefactor;
  private int kafkaConsumerTimeOut;
  private int intervalFlushTime;

  /**
   * When this is empty, initForArgoDB fills it with the table's column names in column order.
   */
  private List<String> messageColNames; // The column names of kafka message in string format.
  private ArgoDBConnection argoConnection; // The connection for ArgoDB server.
  private KafkaConnection kafkaConnection; // The connection for Kafka server.

  private String rowKey;
  private int bucketNumber;
  private ArrayList<ArgoColumnInfo> cols;

  private ArrayList<PartitionColumn> partitionsColumn;

  /**
   * Static, so the message count is shared by every SyncClient in the JVM, not kept per instance.
   */
  private static AtomicInteger indexOfMess = new AtomicInteger(0);

  private boolean startPerformanceCalculate;

  private int calculatePerformanceInterval;

  public SyncClient(ArgoDBConnection argoConnection,
                    KafkaConnection kafkaConnection,
                    String bootstrapServerAddress,
                    String zkAddress,
                    ArgoTargetInfo argoTargetInfo,
                    List<String> messageColNames,
                    String targetTopic,
                    int kafkaPartitionNum,
                    short kafkaRefactor,
                    int kafkaConsumerTimeOut,
                    int intervalFlushTime,
                    boolean kafkaSecuredMode,
                    boolean startPerformanceCalculate,
                    int calculatePerformanceInterval) {
    this.argoConnection = argoConnection;
    this.kafkaConnection = kafkaConnection;
    this.bootstrapServerAddress = bootstrapServerAddress;
    this.zkAddress = zkAddress;
    this.targetInfo = argoTargetInfo;
    this.messageColNames = messageColNames;
    this.targetTopic = targetTopic;
    this.kafkaPartitionNum = kafkaPartitionNum;
    this.kafkaRefactor = kafkaRefactor;
    this.kafkaConsumerTimeOut = kafkaConsumerTimeOut;
    this.intervalFlushTime = intervalFlushTime;
    this.kafkaSecuredMode = kafkaSecuredMode;
    this.startPerformanceCalculate = startPerformanceCalculate;
    this.calculatePerformanceInterval = calculatePerformanceInterval;
    // Both SASL values are read once here from the Kafka connection's properties, so later changes
    // to those properties are not picked up; the constructor needs a non-null kafkaConnection.
    this.saslKerberosServiceName = kafkaConnection.getKafkaProperties().getProperty("sasl.kerberos.service.name");
    this.saslJaasConfigStream = kafkaConnection.getKafkaProperties().getProperty("sasl.jaas.config.stream");
  }

  public List<String> getMessageColNames() {
    return messageColNames;
  }

  /**
   * Returns false and keeps the current names when the new list is null or empty.
   */
  public Boolean setMessageColNames(List<String> colNames) {
    if (null == colNames || colNames.size() == 0) {
      return false;
    }

    messageColNames = colNames;
    return true;
  }

  public void initForArgoDB() {
    // A blank row key, a bucket count of -1 or an empty column list each stop the setup with a
    // RuntimeException that names the target table.
    this.rowKey = argoConnection.getRowKey(targetInfo);
    if (StringUtils.isBlank(rowKey)) {
      throw new RuntimeException("未获取到holodesk表[" + targetInfo + "]的rowkey");
    }

    bucketNumber = argoConnection.getBucketNumber(targetInfo);
    if (-1 == bucketNumber) {
      throw new RuntimeException("未获取到holodesk表[" + targetInfo + "]的bucketNumber");
    }

    cols = argoConnection.getTableColumnInfo(targetInfo);
    // Explicit column names set before this call are kept; only a null or empty list is replaced.
    if (null == messageColNames || messageColNames.size() == 0) {
      List<String> colNamesList = new ArrayList<>();
      for (ArgoColumnInfo col : cols) {
        colNamesList.add(col.colName);
      }
      messageColNames = colNamesList;
    }

    this.partitionsColumn = argoConnection.genPartitionsColumn(targetInfo);

    if (null == cols || cols.size() == 0) {
      throw new RuntimeException("未获取到holodesk表[" + targetInfo + "]的column info");
    }

    LOG.info(String.format("Init for argodb successfully, get rowkey: %s, bucketNum: %s, column info: %s " +
        "for target: %s", rowKey, bucketNumber, cols.toString(), targetInfo));
  }

  public void initForSync() throws Exception {
    int partitionNum = getLegalKafkaPartitionNum(MAX_KAFKA_PARTITION, kafkaPartitionNum, bucketNumber);
    kafkaConnection.createTopicIfNotExists(targetTopic, partitionNum, kafkaRefactor);
    LOG.info(String.format("create kafka topic: %s successfully, partition Num: %s, refactor: %s", targetTopic,
        partitionNum, kafkaRefactor));

    // When the partition count differs from the bucket count, the config statement is generated
    // with shuffle enabled. For example, 50 partitions over 80 buckets needs a shuffle, while 30
    // partitions over 30 buckets does not.
    boolean needShuffle = partitionNum != bucketNumber;

    String[] sqls = new String[2];

    sqls[0] = SqlUtils.genStreamConfig(needShuffle);

    LOG.info("genStreamConfigSql are:" + sqls[0]);
    // The secured variant also passes the Kerberos service name and JAAS settings taken from the
    // Kafka properties.
    sqls[1] = kafkaSecuredMode ?
        SqlUtils.genSecuredStreamTableSQL(cols, targetTopic, bootstrapServerAddress, zkAddress, targetInfo,
            saslKerberosServiceName, saslJaasConfigStream, partitionsColumn, kafkaConsumerTimeOut)
        :SqlUtils.genStreamTableSQL(cols, targetTopic, bootstrapServerAddress, zkAddress, targetInfo, partitionsColumn,
        kafkaConsumerTimeOut);

    LOG.info("genStreamTable are:" + sqls[1]);
    // Each execute sends the config statement in slot 0 first. The stream table must exist before
    // the job SQL that reads from it is run.
    argoConnection.execute(sqls);

    // Slot 1 is overwritten so the same config statement comes before the job creation.
    sqls[1] = SqlUtils.genStreamJobSql(cols, targetInfo, intervalFlushTime, partitionsColumn);
    LOG.info(" config = " + sqls[0] + "streamJobSql = " + sqls[1]);

    argoConnection.execute(sqls);
    LOG.info("Created stream table and stream job");
    LOG.info("genStreamJobSql are:" + sqls[1]);
  }

  public void startSync() throws Exception {
    // The partition count and shuffle flag are worked out exactly as in initForSync, so the job
    // starts under the same config it was created with.
    int partitionNum = getLegalKafkaPartitionNum(MAX_KAFKA_PARTITION, kafkaPartitionNum, bucketNumber);
    boolean needShuffle = partitionNum != bucketNumber;
    String[] sqls = new String[2];
    sqls[0] = SqlUtils.genStreamConfig(needShuffle);
    sqls[1] = SqlUtils.genStartStreamJobSql(targetInfo);
    LOG.info("startSyncSql = " + sqls[1]);
    argoConnection.execute(sqls);
    LOG.info(String.format("Start stream sync job for table: %s", targetInfo.toString()));
  }

  public void stopSync() throws Exception {
    // Stopping sends only the stop statement, with no config statement before it.
    String[] sqls = new String[1];
    sqls[0] = SqlUtils.genStopStreamJobSql(targetInfo);
    argoConnection.execute(sqls);
    LOG.info(String.format("Stop stream sync job for table: %s", targetInfo.toString()));
  }

  public ProducerRecord genRecord(SyncMessage message) {
    // Row key, columns and partition columns come from initForArgoDB; messageColNames sets which
    // message fields are used.
    ProducerRecord record = KafkaMessageUtils.genKafkaRecord(targetTopic, message, rowKey, cols, messageColNames, partitionsColumn, startPerformanceCalculate, calculatePerformanceInterval);
    indexOfMess.getAndIncrement();
    // Logs one sample record out of every 100000 generated across all instances, which keeps the
    // log small at high throughput.
    if (indexOfMess.get() % 100000 == 0) {
      LOG.info("Gen kafka producer record: " + record);
    }
    return record;
  }

  // Uses the required partition count if positive, otherwise the bucket number capped at maxPartition.
  private int getLegalKafkaPartitionNum(int maxPartition, int requiredPartition, int bucketNumber) {
    // A positive request is returned as is, even above the cap. For example, with request 0 and 30
    // buckets the result is 30; with request 0 and 80 buckets it is 50; with request 120 it is
    // 120.
    if (requiredPartition > 0) {
      return requiredPartition;
    }
    if (bucketNumber < maxPartition) {
      return bucketNumber;
    }
    return maxPartition;
  }
}
