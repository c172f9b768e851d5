/*
 * Runs the secured mode end to end. An Apache Kerby KDC on localhost issues keytabs for a client,
 * a stream and a broker principal, and a one-node broker accepts GSSAPI logins with the broker
 * keytab. A context switched to secured mode syncs one insert, and the topic is read back as the
 * client principal. The stored stream source definition must then carry the consumer's SASL
 * settings with the stream principal's keytab.
 */
package io.zennenex.sync;

import static io.zennenex.sync.schema.SyncOperation.INSERT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.sync.SyncExample.LineMessage;
import io.zennenex.sync.connection.KafkaConnection;
import io.zennenex.sync.schema.ArgoTargetInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;

/**
 * The Kerberos-secured mode, run with a real KDC (Apache Kerby) and a broker whose listener takes
 * SASL_PLAINTEXT with GSSAPI.
 */
class KerberosSyncTest {

  @Test
  void securedModeSyncsOverKerberos() throws Exception {
    File dir = Files.createTempDirectory("kdc").toFile();
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir);
    kdc.setKdcRealm("EXAMPLE.COM");
    kdc.setKdcHost("localhost");
    kdc.setAllowUdp(false);
    kdc.init();
    kdc.start();
    String clientKeytab = keytab(kdc, dir, "client@EXAMPLE.COM");
    String streamKeytab = keytab(kdc, dir, "stream@EXAMPLE.COM");
    // The broker logs in as kafka/localhost: its first part matches the service name "kafka" the
    // clients are given, and its host part matches the localhost address they connect to. Its JAAS
    // text uses double quotes, which JAAS accepts as well as the single quotes of genJaasConfig.
    String brokerJaas = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true"
        + " storeKey=true keyTab=\"" + keytab(kdc, dir, "kafka/localhost@EXAMPLE.COM") + "\""
        + " principal=\"kafka/localhost@EXAMPLE.COM\";";

    try (KafkaClusterTestKit broker = SyncFixture.startBroker(SecurityProtocol.SASL_PLAINTEXT,
        Map.of("sasl.enabled.mechanisms", "GSSAPI",
            "sasl.mechanism.inter.broker.protocol", "GSSAPI",
            "sasl.kerberos.service.name", "kafka",
            "listener.name.external.gssapi.sasl.jaas.config", brokerJaas,
            "super.users", "User:client;User:ANONYMOUS"))) {
      // One bucket, so the topic follows it with a single partition and the one record is easy to
      // read back.
      SyncFixture.describeTable("shop", "secured", "id", 1, "id int", "name string");
      SyncContext context = SyncExample.context(broker.bootstrapServers(), "secured",
          ArgoTargetInfo.Builder.buildArgoTargetTable("shop", "secured"));
      context.setKafkaSecuredMode(true);
      context.setSaslKerberosServiceName("kafka");
      context.setPrincipal("client@EXAMPLE.COM");
      context.setKeytabPath(clientKeytab);
      context.setPrincipalStream("stream@EXAMPLE.COM");
      context.setKeytabPathStream(streamKeytab);
      SyncHandler handler = new SyncHandler(context);
      handler.initForSync();
      handler.syncPut(new LineMessage("secured", INSERT, "1", "apple"));

      KafkaConnection consumer = new KafkaConnection(broker.bootstrapServers(), "kafka",
          "client@EXAMPLE.COM", clientKeytab, "stream@EXAMPLE.COM", streamKeytab);
      // The key is the id, and the value is the fields joined by commas, then the delete mark
      // false and a closing '|'.
      assertEquals(List.of("1=1,apple,false|"),
          SyncFixture.readRecords(consumer.getKafkaProperties(), "secured_topic"));
      String stream = SyncFixture.streams("definition").get("shop.secured_stream_source");
      assertTrue(stream.contains("\"zennenex.consumer.security.protocol\" = \"SASL_PLAINTEXT\""));
      assertTrue(stream.contains("\"zennenex.consumer.sasl.kerberos.service.name\" = \"kafka\""));
      // The consumer's JAAS text belongs to the stream principal, not the client, and is in single
      // quotes so it fits inside the double-quoted property value; on failure the assertion
      // message shows the whole definition.
      assertTrue(stream.contains("\"zennenex.consumer.sasl.jaas.config\" = \"com.sun.security.auth"
          + ".module.Krb5LoginModule required useKeyTab=true storeKey=true keyTab='" + streamKeytab
          + "' principal='stream@EXAMPLE.COM';\""), stream);
    } finally {
      // Runs even when starting the broker or an assertion fails, so the KDC does not outlive the
      // test.
      kdc.stop();
    }
  }

  static String keytab(SimpleKdcServer kdc, File dir, String principal) throws Exception {
    File keytab = new File(dir, principal.replaceAll("[/@]", "_") + ".keytab");
    kdc.createPrincipal(principal);
    kdc.exportPrincipal(principal, keytab);
    return keytab.getPath();
  }
}
