package io.zennenex.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.hive.jdbc.HiveDataSource;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * For the tests and the example: a real one-node Kafka broker, ArgoDB tables described in the
 * catalog of the ArgoDB stand-in (stubs/), and what came back on a topic and in the stand-in.
 */
public class SyncFixture {

  /**
   * Starts a one-node KRaft broker with Kafka's own test kit; close it when done.
   */
  public static KafkaClusterTestKit startBroker(SecurityProtocol protocol,
      Map<String, String> settings) throws Exception {
    KafkaClusterTestKit.Builder builder = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1)
        .setBrokerSecurityProtocol(protocol).build())
        .setConfigProp("offsets.topic.replication.factor", "1");
    // The caller's settings are applied after this one, so they can override it.
    settings.forEach(builder::setConfigProp);
    KafkaClusterTestKit broker = builder.build();
    // KRaft storage must be formatted before startup.
    broker.format();
    broker.startup();
    // Returns only once the broker is ready, so callers can create topics at once.
    broker.waitForReadyBrokers();
    return broker;
  }

  /**
   * Every record on the topic, "key=value", in the order of each partition.
   */
  public static List<String> readRecords(Properties client, String topic) {
    Properties properties = new Properties();
    properties.putAll(client);
    properties.put("key.deserializer", StringDeserializer.class.getName());
    properties.put("value.deserializer", StringDeserializer.class.getName());
    List<String> records = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
      List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
          .map(info -> new TopicPartition(topic, info.partition())).toList();
      // assign, not subscribe: no consumer group is used, so no group.id is needed and every
      // partition is read.
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      // End offsets are taken once, so records written after this point are not read.
      Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
      // There is no timeout: the loop ends only when every position reaches its end offset. An
      // empty topic returns an empty list at once.
      while (ends.entrySet().stream().anyMatch(e -> consumer.position(e.getKey()) < e.getValue())) {
        consumer.poll(Duration.ofMillis(200)).forEach(r -> records.add(r.key() + "=" + r.value()));
      }
    }
    return records;
  }

  /**
   * Each stream and stream job that ArgoDB was asked to create, by name, with the given column of
   * the stand-in's table: kind, definition or status.
   */
  public static Map<String, String> streams(String column) throws SQLException {
    // A TreeMap, so the names come out sorted.
    Map<String, String> streams = new TreeMap<>();
    try (Connection connection = new HiveDataSource().getConnection();
        ResultSet rs = connection.createStatement()
            .executeQuery("SELECT name, " + column + " FROM stand_in_streams")) {
      while (rs.next()) {
        streams.put(rs.getString(1), rs.getString(2));
      }
    }
    return streams;
  }

  /**
   * A table with its rowkey (none when null), bucket number and columns, each "name type", in
   * column order.
   */
  public static void describeTable(String db, String table, String rowKey, int buckets,
      String... columns) throws SQLException {
    // Without a rowkey row the handler refuses the table, as the norowkey case in SyncHandlerTest
    // shows.
    if (rowKey != null) {
      update("INSERT INTO system.table_parameters_v VALUES (?, ?, 'holodesk.rowkey', ?)", db, table,
          rowKey);
    }
    update("INSERT INTO system.buckets_v VALUES (?, ?, ?)", db, table, buckets);
    for (int i = 0; i < columns.length; i++) {
      // Split on one space, so "name string" gives name and string; a column type must hold no
      // space.
      String[] column = columns[i].split(" ");
      // column_id counts from 1, in the order given.
      update("INSERT INTO system.columns_v VALUES (?, ?, ?, ?, ?)", db, table, column[0],
          column[1], i + 1);
    }
  }

  static void update(String sql, Object... values) throws SQLException {
    try (Connection connection = new HiveDataSource().getConnection();
        PreparedStatement st = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        // Values are bound by position: the first value goes to the first ?.
        st.setObject(i + 1, values[i]);
      }
      st.executeUpdate();
    }
  }
}
