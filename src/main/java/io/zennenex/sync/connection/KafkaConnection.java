package io.zennenex.sync.connection;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Kafka集群的连接配置，安全模式下使用Kerberos(SASL_PLAINTEXT/GSSAPI)认证
 */
public class KafkaConnection {
  private static Logger LOG = LoggerFactory.getLogger(KafkaConnection.class);

  /**
   * getKafkaProperties hands out this same object, so a caller's changes show up here too.
   */
  private Properties kafkaProperties = new Properties();

  public KafkaConnection(String bootstrapServerAddress) {
    kafkaProperties.put("bootstrap.servers", bootstrapServerAddress);
  }

  /**
   * "sasl.jaas.config.stream" is no Kafka setting: it carries the JAAS config of the stream
   * principal, which ArgoDB's consumer uses, into the stream table's properties.
   */
  public KafkaConnection(String bootstrapServerAddress, String saslKerberosServiceName,
      String principal, String keytabPath, String principalStream, String keytabPathStream) {
    this(bootstrapServerAddress);
    // this(...) has already set bootstrap.servers; the SASL settings are added on top of it.
    kafkaProperties.put("security.protocol", "SASL_PLAINTEXT");
    kafkaProperties.put("sasl.mechanism", "GSSAPI");
    kafkaProperties.put("sasl.kerberos.service.name", saslKerberosServiceName);
    kafkaProperties.put("sasl.jaas.config", genJaasConfig(principal, keytabPath));
    kafkaProperties.put("sasl.jaas.config.stream", genJaasConfig(principalStream, keytabPathStream));
  }

  /**
   * The values are single-quoted, so the text can stand inside a double-quoted SQL string.
   */
  private static String genJaasConfig(String principal, String keytabPath) {
    // For example, principal a@R and keytab /k.keytab give "... keyTab='/k.keytab'
    // principal='a@R';".
    return "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true "
        + "keyTab='" + keytabPath + "' principal='" + principal + "';";
  }

  public Properties getKafkaProperties() {
    return kafkaProperties;
  }

  /**
   * An existing topic is left as it is, whatever its partition count.
   */
  public void createTopicIfNotExists(String topic, int partitionNum, short replicationFactor)
      throws Exception {
    // The Admin client is closed when the try ends, so each call opens and closes its own client.
    try (Admin admin = Admin.create(kafkaProperties)) {
      // get() blocks until the broker answers; a failure arrives wrapped in an ExecutionException.
      admin.createTopics(Collections.singleton(new NewTopic(topic, partitionNum, replicationFactor)))
          .all().get();
    } catch (ExecutionException e) {
      // Any other cause is rethrown as the ExecutionException itself.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
      LOG.info("Kafka topic {} already exists", topic);
    }
  }
}
