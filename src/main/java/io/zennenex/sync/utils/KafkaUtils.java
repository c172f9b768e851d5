package io.zennenex.sync.utils;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 创建写入kafka的producer
 */
public class KafkaUtils {

  /**
   * The caller owns the returned producer and must close it.
   */
  public static KafkaProducer<String, String> createProducer(Properties properties) {
    return new KafkaProducer<>(properties);
  }

  /**
   * The connection's properties (servers and, in secured mode, SASL settings) with String
   * serializers for key and value.
   */
  public static Properties getDefaultProducerProperties(Properties kafkaProperties) {
    Properties properties = new Properties();
    // Copied first, so the serializers below replace any set in the connection's properties, and
    // the connection's own object stays unchanged.
    properties.putAll(kafkaProperties);
    properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return properties;
  }

  /**
   * The default properties with the caller's set on top, so a caller's value wins.
   */
  public static Properties getCustomProducerProperties(Properties kafkaProperties,
      Properties customProperties) {
    Properties properties = getDefaultProducerProperties(kafkaProperties);
    // Applied last, so a custom serializer replaces the String ones.
    properties.putAll(customProperties);
    return properties;
  }
}
