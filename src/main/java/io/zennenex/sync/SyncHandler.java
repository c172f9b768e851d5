/*
 * Builds one SyncClient per configured source table and routes each outgoing SyncMessage to its
 * table's client, which turns it into a Kafka record. All clients share one ArgoDBConnection and
 * one KafkaConnection, and records go out through a single shared KafkaProducer. The constructor
 * creates the clients and runs initForArgoDB on each. initForSync must then be called to start
 * them, before syncPut or asyncPut sends messages. addNewSync does the whole sequence for one
 * table at runtime, and stopSync stops each client in the order the clients were added.
 */
package io.zennenex.sync;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;
import io.zennenex.sync.connection.ArgoDBConnection;
import io.zennenex.sync.connection.KafkaConnection;
import io.zennenex.sync.schema.ArgoTargetInfo;
import io.zennenex.sync.schema.SyncMessage;
import io.zennenex.sync.utils.KafkaUtils;
import io.zennenex.sync.utils.StringUtils;
import io.zennenex.sync.utils.performance.ThroughputCalculate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SyncHandler {

  private static Logger LOG = LoggerFactory.getLogger(SyncHandler.class);

  /**
   * Keyed by source table name; the LinkedHashMap keeps insertion order, so initForSync and
   * stopSync visit tables in the order the clients were created.
   */
  public Map<String, SyncClient> clientMap;
  private String bootstrapServerAddress;
  private String zkAddress;
  private boolean kafkaSecuredMode;
  private String saslKerberosServiceName;
  private String principal;
  private String keytabPath;
  private String principalStream;
  private String keytabPathStream;
  private String argodbUrl;
  private String guardianToken;
  private short kafkaRefactor;
  private int kafkaConsumerTimeOut;
  private int intervalFlushTime;
  /**
   * Drives client creation: every key here is also looked up in columnsMap, topicMap and
   * sourceRepartitionMap.
   */
  private Map<String, ArgoTargetInfo> tableMap;
  private Map<String, List<String>> columnsMap;
  private Map<String, String> topicMap;
  private Map<String, Integer> sourceRepartitionMap;
  private Properties kafkaProducerProperties;

  private ArgoDBConnection argoConnection;
  private KafkaConnection kafkaConnection;

  /**
   * Single producer shared by every client, created as the last step of the constructor.
   */
  private KafkaProducer<String, String> kafkaProducer;

  /**
   * These four settings are boxed so the constructor can tell an unset context value (null) from
   * an explicit one.
   */
  private Boolean ignoreEmptyData;
  private Boolean startThroughputCalculate;
  private Integer throughputCalculateInterval;

  private Boolean startPerformanceCalculate;
  private Integer calculatePerformanceInterval;


  public SyncHandler(SyncContext syncContext) {
    this.bootstrapServerAddress = syncContext.getBootstrapServerAddress();
    this.zkAddress = syncContext.getZkAddress();
    this.kafkaSecuredMode = syncContext.isKafkaSecuredMode();
    this.saslKerberosServiceName = syncContext.getSaslKerberosServiceName();
    this.principal = syncContext.getPrincipal();
    this.keytabPath = syncContext.getKeytabPath();
    this.principalStream = syncContext.getPrincipalStream();
    this.keytabPathStream = syncContext.getKeytabPathStream();
    if (StringUtils.isBlank(syncContext.getArgodbUrl())) {
      new Exception("ArgodbUrl can not be empty").printStackTrace();
    }
    this.argodbUrl = syncContext.getArgodbUrl();
    this.guardianToken = syncContext.getGuardianToken();
    this.kafkaRefactor = syncContext.getKafkaRefactor();
    this.kafkaConsumerTimeOut = syncContext.getKafkaConsumerTimeOut();
    this.intervalFlushTime = syncContext.getIntervalFlushTime();
    this.tableMap = syncContext.getTableMap();
    this.columnsMap = syncContext.getColumnsMap();
    this.topicMap = syncContext.getTopicMap();
    this.kafkaProducerProperties = syncContext.getKafkaProducerProperties();
    this.sourceRepartitionMap = syncContext.getSourceRepartitionMap();


    // Unset context values fall back to these defaults: ignore empty data true, throughput
    // interval 5000, throughput calculation on, performance calculation on, performance interval
    // 10000.
    if (null == syncContext.getIgnoreEmptyData()) {
      this.ignoreEmptyData = true;
    } else {
      this.ignoreEmptyData = syncContext.getIgnoreEmptyData();
    }

    if (null == syncContext.getThroughputCalculateInterval()) {
      this.throughputCalculateInterval = 5000;
    } else {
      this.throughputCalculateInterval = syncContext.getThroughputCalculateInterval();
    }

    if (null == syncContext.getStartThroughputCalculate()) {
      this.startThroughputCalculate = true;
    } else {
      this.startThroughputCalculate = syncContext.getStartThroughputCalculate();
    }

    if (null == syncContext.getStartPerformanceCalculate()) {
      this.startPerformanceCalculate = true;
    } else {
      this.startPerformanceCalculate = syncContext.getStartPerformanceCalculate();
    }

    if (null == syncContext.getCalculatePerformanceInterval()) {
      this.calculatePerformanceInterval = 10000;
    } else {
      this.calculatePerformanceInterval = syncContext.getCalculatePerformanceInterval();
    }

    this.clientMap = new LinkedHashMap<>();
    this.argoConnection = new ArgoDBConnection(argodbUrl, guardianToken);
    LOG.info("Init for argodb successfully, argodbUrl:" + argodbUrl);
    // Secured mode passes the Kerberos service name and both principal/keytab pairs; otherwise
    // only the bootstrap servers are given.
    this.kafkaConnection = kafkaSecuredMode ?
        new KafkaConnection(bootstrapServerAddress, saslKerberosServiceName, principal, keytabPath,
            principalStream, keytabPathStream)
        : new KafkaConnection(bootstrapServerAddress);

    // A null or empty tableMap leaves clientMap empty; tables can still be added later through
    // addNewSync.
    if (tableMap != null && tableMap.size() > 0) {
      for (Entry<String, ArgoTargetInfo> entry : tableMap.entrySet()) {

        // Unboxing to int means each tableMap key must have an entry in sourceRepartitionMap, or
        // this line throws NullPointerException.
        int kafkaPartitionNum = sourceRepartitionMap.get(entry.getKey());
        String targetTopic = topicMap.get(entry.getKey());
        List<String> messageColNames = columnsMap.get(entry.getKey());
        SyncClient client = new SyncClient(argoConnection, kafkaConnection, bootstrapServerAddress
            , zkAddress, entry.getValue(), messageColNames, targetTopic, kafkaPartitionNum,
            kafkaRefactor, kafkaConsumerTimeOut, intervalFlushTime, kafkaSecuredMode,
            startPerformanceCalculate, calculatePerformanceInterval
        );
        // Runs before the client is stored, so a failure here leaves no entry in clientMap.
        client.initForArgoDB();
        clientMap.put(entry.getKey(), client);
        LOG.info("Create sync client successfully, source table name:" + entry.getValue());
      }
    }
    // Producer settings start from the connection's Kafka properties; external properties, when
    // given, are merged in by getCustomProducerProperties. Checked failures are wrapped so the
    // constructor declares no exceptions.
    try {
      if (kafkaProducerProperties == null) {
        kafkaProducer = KafkaUtils.createProducer(
            KafkaUtils.getDefaultProducerProperties(kafkaConnection.getKafkaProperties()));
        LOG.info("Init default kafka producer successfully");
      } else {
        kafkaProducer = KafkaUtils.createProducer(
            KafkaUtils
                .getCustomProducerProperties(kafkaConnection.getKafkaProperties(),
                    kafkaProducerProperties));
        LOG.info("Init custom kafka producer successfully, external properties: "
            + kafkaProducerProperties);

      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null both for a null table name and for a table with no client.
   */
  public List<String> getClientMessageColNames(String tableName) {
    if (tableName == null) {
      return null;
    }
    SyncClient syncClient = clientMap.get(tableName);
    if (syncClient == null) {
      return null;
    }

    return syncClient.getMessageColNames();
  }

  /**
   * Same null rules as the getter; otherwise the result comes from the client.
   */
  public Boolean setClientMessageColNames(String tableName, List<String> colNames) {
    if (tableName == null) {
      return null;
    }
    SyncClient syncClient = clientMap.get(tableName);
    if (syncClient == null) {
      return null;
    }
    return syncClient.setMessageColNames(colNames);
  }


  /**
   * For each client in insertion order, initForSync runs before startSync; with throughput
   * calculation on, one new ThroughputCalculate thread is started per client.
   */
  public void initForSync() throws Exception {
    LOG.info("Init for kafka successfully, bootstrapServerAddress:" + bootstrapServerAddress);
    for (Entry<String, SyncClient> entry : clientMap.entrySet()) {

      SyncClient client = entry.getValue();
      client.initForSync();
      client.startSync();

      if (this.startThroughputCalculate) {
        ThroughputCalculate throughputCalculate = new ThroughputCalculate(throughputCalculateInterval);
        Thread throughputThread = new Thread(throughputCalculate);
        throughputThread.start();
      }

      LOG.info("Init for client successfully, source table name:" + entry.getValue());
    }

  }

  /**
   * ThroughputCalculate.stop() is static and is invoked once per client.
   */
  public void stopSync() throws Exception {
    for (Entry<String, SyncClient> entry : clientMap.entrySet()) {

      entry.getValue().stopSync();

      ThroughputCalculate.stop();

      LOG.info("Stop sync for table " + entry.getKey());
    }
  }

  /**
   * Combines the constructor's per-table setup with initForSync/startSync for a single table; an
   * existing entry for the same source table is replaced in clientMap.
   */
  public void addNewSync(String sourceTable, ArgoTargetInfo targetInfo, String targetTopic,
      int kafkaPartitionNum, List<String> messageColNames) throws Exception {

    SyncClient client = new SyncClient(argoConnection, kafkaConnection, bootstrapServerAddress
        , zkAddress, targetInfo, messageColNames, targetTopic, kafkaPartitionNum,
        kafkaRefactor, kafkaConsumerTimeOut, intervalFlushTime, kafkaSecuredMode,
        startPerformanceCalculate, calculatePerformanceInterval);
    client.initForArgoDB();
    clientMap.put(sourceTable, client);
    LOG.info("Create client successfully, source table name:" + sourceTable);
    client.initForSync();
    client.startSync();
  }

  /**
   * Blocking send: get() waits for the broker's result and throws ExecutionException if the send
   * fails.
   */
  public void syncPut(SyncMessage message) throws Exception {
    // An empty or null payload is dropped with an error log when ignoreEmptyData is set, otherwise
    // rejected.
    if (message.getMessage() == null || message.getMessage().length == 0) {
      if (ignoreEmptyData) {
        LOG.error("message can not be empty, source table name:" + message.getSourceTable());
        return;
      } else {
        throw new Exception("message can not be empty");
      }
    }

    String sourceTable = message.getSourceTable();
    // The source table must already have a client (see ifSyncClientExist), or client is null and
    // genRecord throws NullPointerException.
    SyncClient client = clientMap.get(sourceTable);
    ProducerRecord record = client.genRecord(message);

    // Counted before the send, so the throughput figure includes records that later fail.
    if (this.startThroughputCalculate) {
      ThroughputCalculate.add();
    }

    kafkaProducer.send(record).get();

  }

  /**
   * Same checks as syncPut, but the send returns at once and its outcome is reported only through
   * the callback.
   */
  public void asyncPut(SyncMessage message) throws Exception {
    if (message.getMessage() == null || message.getMessage().length == 0) {
      if (ignoreEmptyData) {
        LOG.error("message can not be empty, source table name:" + message.getSourceTable());
        return;
      } else {
        // Unlike syncPut, the exception message has the source table name appended.
        throw new Exception("message can not be empty" + message.getSourceTable());
      }
    }

    String sourceTable = message.getSourceTable();
    SyncClient client = clientMap.get(sourceTable);
    ProducerRecord record = client.genRecord(message);

    if (this.startThroughputCalculate) {
      ThroughputCalculate.add();
    }

    // The callback runs when the producer completes the record; a failure is logged there and does
    // not reach this method's caller.
    kafkaProducer.send(record, new Callback() {
      public void onCompletion(RecordMetadata metadata, Exception e) {
        if (e != null) {
          LOG.error("producer failed. Exception [{}].", e);
          throw new RuntimeException("producer failed.", e);
        }
      }
    });

  }

  /**
   * Blocks until every record handed to the shared producer, including those from asyncPut, has
   * completed.
   */
  public void flush() {
    kafkaProducer.flush();
  }

  /**
   * Lets callers check for a client before calling syncPut, asyncPut or addNewSync.
   */
  public boolean ifSyncClientExist(String sourceTable) {
    return clientMap.containsKey(sourceTable);
  }
}
