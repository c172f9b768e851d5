/*
 * Carries a sync job's settings in one mutable bean: Kafka cluster and Kerberos login values,
 * ArgoDB connection values, consumer and flush timing, table, column and topic mappings, producer
 * properties and statistics switches; Lombok generates its getters, setters, equals, hashCode and
 * toString.
 */
package io.zennenex.sync;

import io.zennenex.sync.schema.ArgoTargetInfo;
import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.Properties;

@Data
public class SyncContext {
  // kafka集群相关配置
  private String bootstrapServerAddress;
  private String zkAddress;
  private boolean kafkaSecuredMode;
  private String saslKerberosServiceName;
  private String principal;
  private String principalStream;
  private String keytabPath;
  private String keytabPathStream;

  // argodb相关配置
  private String argodbUrl;
  private String guardianToken;
  private short kafkaRefactor;

  // job控制相关配置
  private int kafkaConsumerTimeOut;
  private int intervalFlushTime;

  // 库表对应关系
  private Map<String, ArgoTargetInfo> tableMap;
  private Map<String, List<String>> columnsMap;
  private Map<String, String> topicMap;
  private Map<String, Integer> sourceRepartitionMap;

  // kafka 写数据相关配置
  private Properties kafkaProducerProperties;
  /**
   * These settings are wrapper types, so they stay null until set, and unboxing a null one throws
   * NullPointerException.
   */
  private Boolean ignoreEmptyData;

  // 数据量、性能统计相关配置
  private Boolean startThroughputCalculate;
  private Integer throughputCalculateInterval;
  private Boolean startPerformanceCalculate;
  private Integer calculatePerformanceInterval;
}
