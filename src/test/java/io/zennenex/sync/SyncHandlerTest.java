/*
 * Checks SyncHandler against one shared one-node broker and the H2-backed catalog of
 * HiveDataSource. Each test describes a table in the catalog, builds a context naming its target
 * and topic, and lets initForSync create topics and stream objects. Puts are then read back from
 * the topic, and stream rows from the catalog. Catalog rows and topics last for the whole run, so
 * every test uses its own table and topic names.
 */
package io.zennenex.sync;

import static io.zennenex.sync.schema.SyncOperation.DELETE;
import static io.zennenex.sync.schema.SyncOperation.INSERT;
import static io.zennenex.sync.schema.SyncOperation.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.sync.SyncExample.LineMessage;
import io.zennenex.sync.connection.ArgoDBConnection;
import io.zennenex.sync.schema.ArgoSinglePartValue;
import io.zennenex.sync.schema.ArgoTargetInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyncHandlerTest {

  static KafkaClusterTestKit broker;
  /**
   * Holds only the bootstrap servers, which is enough for SyncFixture.readRecords on the plaintext
   * broker.
   */
  static Properties client = new Properties();

  @BeforeAll
  static void startBroker() throws Exception {
    broker = SyncFixture.startBroker(SecurityProtocol.PLAINTEXT, Map.of());
    client.put("bootstrap.servers", broker.bootstrapServers());
  }

  @AfterAll
  static void stopBroker() throws Exception {
    broker.close();
  }

  static ArgoTargetInfo table(String tblName) {
    return ArgoTargetInfo.Builder.buildArgoTargetTable("shop", tblName);
  }

  /**
   * A context for the source table "tblName", described in the catalog with a rowkey id.
   */
  static SyncContext context(String tblName, int buckets, String... columns) throws Exception {
    // describeTable only inserts rows, so each table name must be described once per run or its
    // catalog rows would be doubled.
    SyncFixture.describeTable("shop", tblName, "id", buckets, columns);
    return SyncExample.context(broker.bootstrapServers(), tblName, table(tblName));
  }

  /**
   * A partitions value of 0 lets the topic's partition count follow the bucket number; any other
   * value is used as it is, as initForSyncCreatesTopicsAndStartsStreamJobs shows.
   */
  static void addTable(SyncContext context, String tblName, int buckets, int partitions)
      throws Exception {
    SyncFixture.describeTable("shop", tblName, "id", buckets, "id int");
    context.getTableMap().put(tblName, table(tblName));
    context.getTopicMap().put(tblName, tblName + "_topic");
    context.getSourceRepartitionMap().put(tblName, partitions);
  }

  /**
   * The topic's partition count, once the broker's metadata knows the new topic.
   */
  static int partitions(String topic) throws Exception {
    try (Admin admin = broker.admin()) {
      // Retries up to 50 times, 100 ms apart, about 5 s in all, because a new topic can be missing
      // from the broker's metadata for a moment; the 50th failure is rethrown.
      for (int tries = 1; ; tries++) {
        try {
          return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic)
              .partitions().size();
        } catch (ExecutionException e) {
          if (tries == 50) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
    }
  }

  @Test
  void openSyncReadsTheTableAndDefaultsMessageColumnsToItsColumns() throws Exception {
    // The catalog holds fruit with rowkey ID, while the target is named FRUIT, so the assertions
    // below expect the table to be found whatever the case.
    SyncFixture.describeTable("shop", "fruit", "ID", 4, "id int", "name string", "amount int");
    SyncHandler handler = new SyncHandler(
        SyncExample.context(broker.bootstrapServers(), "fruit", table("FRUIT")));

    assertTrue(handler.ifSyncClientExist("fruit"));
    // With no entry in the columns map, the message columns default to the catalog's columns,
    // ordered by column id.
    assertEquals(List.of("id", "name", "amount"), handler.getClientMessageColNames("fruit"));

    SyncFixture.describeTable("shop", "norowkey", null, 4, "id int");
    // norowkey has no holodesk.rowkey row, so building the handler must fail with a message naming
    // the rowkey.
    RuntimeException e = assertThrows(RuntimeException.class, () -> new SyncHandler(
        SyncExample.context(broker.bootstrapServers(), "other", table("norowkey"))));
    assertTrue(e.getMessage().contains("rowkey"), e.getMessage());

    // the caller's producer settings are laid over the defaults
    SyncContext custom = SyncExample.context(broker.bootstrapServers(), "fruit", table("fruit"));
    custom.setKafkaProducerProperties(new Properties());
    custom.getKafkaProducerProperties().put("acks", "none of them");
    // An invalid acks value can only fail once the custom properties reach the producer, so the
    // constructor is expected to throw.
    assertThrows(RuntimeException.class, () -> new SyncHandler(custom));
  }

  @Test
  void initForSyncCreatesTopicsAndStartsStreamJobs() throws Exception {
    // Worked cases: small has 3 buckets and 0, giving 3 partitions; large has 64 buckets and 0,
    // capped at SyncClient.MAX_KAFKA_PARTITION; fixed has 2, giving 2 whatever its 64 buckets.
    SyncContext context = context("small", 3, "id int", "name string");
    addTable(context, "large", 64, 0);
    addTable(context, "fixed", 64, 2);
    new SyncHandler(context).initForSync();

    assertEquals(3, partitions("small_topic"));
    assertEquals(SyncClient.MAX_KAFKA_PARTITION, partitions("large_topic"));
    assertEquals(2, partitions("fixed_topic"));
    // The stream is named db.table_stream_source and the job db_table_stream_load, as
    // HiveDataSource stores them.
    assertEquals("STREAM", SyncFixture.streams("kind").get("shop.small_stream_source"));
    assertTrue(SyncFixture.streams("definition").get("shop.small_stream_source")
        .contains("\"topic\" = \"small_topic\""));
    assertEquals("RUNNING", SyncFixture.streams("status").get("shop_small_stream_load"));

    // the streams exist and run already: a second start is tolerated
    new SyncHandler(context).initForSync();
    // and a statement that exists already leaves the rest of its batch to run
    new ArgoDBConnection(context.getArgodbUrl(), null).execute(new String[] {
        "CREATE STREAM shop.small_stream_source(id int)", "CREATE STREAM shop.later(id int)"});
    // shop.small_stream_source already exists, so the first statement fails, yet shop.later is
    // still expected to be created.
    assertEquals("STREAM", SyncFixture.streams("kind").get("shop.later"));
  }

  @Test
  void syncPutWritesTheTableColumnsInTableOrderAndTheDeleteMark() throws Exception {
    SyncContext context = context("goods", 1, "id int", "Name string", "amount int");
    // matched exactly (id), in upper case (AMOUNT) and in lower case (name)
    context.getColumnsMap().put("goods", List.of("AMOUNT", "note", "name", "id"));
    // The message fields are AMOUNT, note, name and id; note has no table column and is dropped,
    // and the rest are written in table order id, Name, amount.
    SyncHandler handler = new SyncHandler(context);
    handler.initForSync();

    // Fields 3, x, apple, 1 give id 1, Name apple and amount 3, so the record is
    // 1=1,apple,3,false| keyed by the id.
    handler.syncPut(new LineMessage("goods", INSERT, "3", "x", "apple", "1"));
    // A null field is written as \N and DELETE sets the delete mark to true, giving
    // 2=2,\N,5,true|.
    handler.syncPut(new LineMessage("goods", DELETE, "5", "y", null, "2"));
    // A put with no fields at all writes nothing under the default context, since only two records
    // come back.
    handler.syncPut(new LineMessage("goods", INSERT));
    Exception update = assertThrows(RuntimeException.class,
        () -> handler.syncPut(new LineMessage("goods", UPDATE, "3", "x", "apple", "1")));
    assertTrue(update.getMessage().startsWith("Unsupported Operation: UPDATE"));
    assertEquals(List.of("1=1,apple,3,false|", "2=2,\\N,5,true|"),
        SyncFixture.readRecords(client, "goods_topic"));

    context.setIgnoreEmptyData(false);
    SyncHandler strict = new SyncHandler(context);
    // With ignoreEmptyData off, the same empty put must throw, here without initForSync having
    // run.
    Exception empty = assertThrows(Exception.class,
        () -> strict.syncPut(new LineMessage("goods", INSERT)));
    assertEquals("message can not be empty", empty.getMessage());
  }

  @Test
  void asyncPutThenFlushDeliversEveryRecord() throws Exception {
    SyncContext context = context("queued", 1, "id int", "name string");
    SyncHandler handler = new SyncHandler(context);
    handler.initForSync();
    for (int i = 0; i < 5; i++) {
      handler.asyncPut(new LineMessage("queued", INSERT, "" + i, "n" + i));
    }
    // flush must run before reading so that all five queued records reach the topic; the single
    // partition keeps them in put order.
    handler.flush();

    assertEquals(List.of("0=0,n0,false|", "1=1,n1,false|", "2=2,n2,false|", "3=3,n3,false|",
        "4=4,n4,false|"), SyncFixture.readRecords(client, "queued_topic"));
  }

  @Test
  void addNewSyncRegistersAndStartsTheTable() throws Exception {
    SyncHandler handler = new SyncHandler(context("first", 1, "id int"));
    handler.initForSync();
    SyncFixture.describeTable("shop", "added", "id", 2, "id int", "name string");

    // Repartition 0 and null columns, so the put below is read in the table's column order, id
    // then name.
    handler.addNewSync("added", table("added"), "added_topic", 0, null);

    assertTrue(handler.ifSyncClientExist("added"));
    assertEquals("RUNNING", SyncFixture.streams("status").get("shop_added_stream_load"));
    handler.syncPut(new LineMessage("added", INSERT, "7", "kiwi"));
    assertEquals(List.of("7=7,kiwi,false|"), SyncFixture.readRecords(client, "added_topic"));
  }

  @Test
  void stopSyncStopsEveryStreamJob() throws Exception {
    SyncContext context = context("stop_a", 1, "id int");
    addTable(context, "stop_b", 1, 0);
    SyncHandler handler = new SyncHandler(context);
    handler.initForSync();

    // Every stream job of the context, one per table, must end up STOPPED.
    handler.stopSync();

    Map<String, String> status = SyncFixture.streams("status");
    assertEquals("STOPPED", status.get("shop_stop_a_stream_load"));
    assertEquals("STOPPED", status.get("shop_stop_b_stream_load"));
  }

  @Test
  void messageColumnNamesAreReplacedButNeverByAnEmptyList() throws Exception {
    SyncHandler handler = new SyncHandler(context("renamed", 1, "id int", "name string"));
    handler.initForSync();
    assertEquals(List.of("id", "name"), handler.getClientMessageColNames("renamed"));

    // A non-empty list replaces the columns and returns true; an empty one is refused with false
    // and the old list stays; an unknown table gives null.
    assertTrue(handler.setClientMessageColNames("renamed", List.of("name", "id")));
    assertEquals(false, handler.setClientMessageColNames("renamed", List.of()));
    assertEquals(List.of("name", "id"), handler.getClientMessageColNames("renamed"));
    assertNull(handler.getClientMessageColNames("unknown"));
    // The fields now mean name then id, so pear, 8 become id 8 and name pear: 8=8,pear,false|.
    handler.syncPut(new LineMessage("renamed", INSERT, "pear", "8"));
    assertEquals(List.of("8=8,pear,false|"), SyncFixture.readRecords(client, "renamed_topic"));
  }

  @Test
  void partitionedTargetsCarryThePartitionInNamesSqlAndRecords() throws Exception {
    SyncFixture.describeTable("shop", "daily", "id", 1, "id int", "name string");
    // Declares dt, a string, as the partition key of shop.daily; false marks it as not
    // range-partitioned.
    SyncFixture.update("INSERT INTO system.partition_keys_v VALUES ('shop', 'daily', 'dt', 'string',"
        + " 1, false)");
    ArrayList<ArgoSinglePartValue> day = new ArrayList<>(List.of(
        new ArgoSinglePartValue("dt", "20240101")));
    // Two sources share shop.daily: single writes into the partition dt=20240101 and range into
    // the range partition p2024, and both list dt among their message columns.
    SyncContext context = SyncExample.context(broker.bootstrapServers(), "single",
        ArgoTargetInfo.Builder.buildArgoTargetSinglePartition("shop", "daily", day));
    context.getTableMap().put("range",
        ArgoTargetInfo.Builder.buildArgoTargetRangePartition("shop", "daily", "p2024"));
    context.getTopicMap().put("range", "range_topic");
    context.getSourceRepartitionMap().put("range", 0);
    context.getColumnsMap().put("single", List.of("id", "name", "dt"));
    context.getColumnsMap().put("range", List.of("id", "name", "dt"));
    SyncHandler handler = new SyncHandler(context);
    handler.initForSync();

    Map<String, String> definitions = SyncFixture.streams("definition");
    // Stream names carry the partition: dt_20240101 for the single value, and the partition name
    // p2024 for the range.
    for (String partition : List.of("dt_20240101", "p2024")) {
      assertTrue(definitions.get("shop.daily_" + partition + "_stream_source")
          .contains("name\tstring,\ndt\tstring,\ndelete_mark string"));
      // The load job inserts into the dt partition, selecting the columns in table order plus the
      // delete mark from that partition's source stream.
      assertTrue(definitions.get("shop_daily_" + partition + "_stream_load")
          .contains("INTO shop.daily partition (dt) SELECT \nid,\nname,\ndt,\ndelete_mark FROM"
              + " shop.daily_" + partition + "_stream_source"));
    }
    handler.syncPut(new LineMessage("single", INSERT, "1", "apple", "20240101"));
    // The record carries the message's dt, 20240315, as it is, even though the target is the range
    // partition p2024.
    handler.syncPut(new LineMessage("range", DELETE, "2", "pear", "20240315"));
    assertEquals(List.of("1=1,apple,20240101,false|"),
        SyncFixture.readRecords(client, "single_topic"));
    assertEquals(List.of("2=2,pear,20240315,true|"),
        SyncFixture.readRecords(client, "range_topic"));
  }
}
