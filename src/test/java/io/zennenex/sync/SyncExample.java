package io.zennenex.sync;

import io.zennenex.sync.schema.ArgoTargetInfo;
import io.zennenex.sync.schema.SyncMessage;
import io.zennenex.sync.schema.SyncOperation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;

/**
 * The caller's part, as a change-data-capture program plays it: each change line
 * "OPERATION,id,name,amount" read from standard input is synced through a real Kafka broker into
 * the table shop.fruit of the ArgoDB stand-in; then the records on the topic and the streams are
 * printed.
 */
public class SyncExample {

  public static void main(String[] args) throws Exception {
    // A plain-text listener, so the context below sets no Kerberos settings.
    try (KafkaClusterTestKit broker = SyncFixture.startBroker(SecurityProtocol.PLAINTEXT, Map.of())) {
      // Rowkey id and 3 buckets; with repartition 0 the topic gets 3 partitions.
      SyncFixture.describeTable("shop", "fruit", "id", 3, "id int", "name string", "amount int");
      SyncHandler handler = new SyncHandler(context(broker.bootstrapServers(), "fruit",
          ArgoTargetInfo.Builder.buildArgoTargetTable("shop", "fruit")));
      handler.initForSync();

      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // A failing line, such as one with an unknown operation, is printed with its reason, and
        // the loop goes on with the next line.
        try {
          handler.syncPut(LineMessage.parse("fruit", line));
        } catch (Exception e) {
          System.out.println("rejected " + line + ": " + e.getMessage());
        }
      }
      // Flushed before stopping and before the topic is read back below.
      handler.flush();
      handler.stopSync();

      // A plain client, since this broker takes no SASL settings.
      Properties client = new Properties();
      client.put("bootstrap.servers", broker.bootstrapServers());
      for (String record : SyncFixture.readRecords(client, "fruit_topic")) {
        System.out.println("record " + record);
      }
      // The kinds are read first so each status line can name its kind; both maps are keyed by
      // stream name.
      Map<String, String> kinds = SyncFixture.streams("kind");
      SyncFixture.streams("status").forEach((name, status) ->
          System.out.println(kinds.get(name) + " " + name + " " + status));
    }
  }

  /**
   * One source table synced to one ArgoDB target, on the topic "sourceTable_topic", whose
   * partition count follows the table's bucket number. The throughput log is left off.
   */
  static SyncContext context(String bootstrapServers, String sourceTable, ArgoTargetInfo target) {
    SyncContext context = new SyncContext();
    context.setArgodbUrl("jdbc:hive2://localhost:10000/" + target.dbName);
    context.setBootstrapServerAddress(bootstrapServers);
    // The maps must stay mutable: Map.of is not, and SyncHandlerTest.addTable adds tables to them
    // after this returns.
    context.setTableMap(new HashMap<>(Map.of(sourceTable, target)));
    context.setTopicMap(new HashMap<>(Map.of(sourceTable, sourceTable + "_topic")));
    context.setColumnsMap(new HashMap<>());
    // 0 makes the partition count follow the buckets: 3 buckets give 3 partitions, and 64 give
    // SyncClient.MAX_KAFKA_PARTITION.
    context.setSourceRepartitionMap(new HashMap<>(Map.of(sourceTable, 0)));
    context.setKafkaRefactor((short) 1);
    context.setStartThroughputCalculate(false);
    return context;
  }

  /**
   * A change as the caller hands it on: its table, operation and fields.
   */
  static class LineMessage implements SyncMessage {
    private final String sourceTable;
    private final SyncOperation operation;
    private final String[] fields;
    /**
     * Taken when the message is built, not when it is sent.
     */
    private final Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

    LineMessage(String sourceTable, SyncOperation operation, String... fields) {
      this.sourceTable = sourceTable;
      this.operation = operation;
      this.fields = fields;
    }

    static LineMessage parse(String sourceTable, String line) {
      // Limit -1 keeps trailing empty fields: "INSERT,1,," gives the fields "1", "" and "".
      String[] parts = line.split(",", -1);
      // valueOf throws IllegalArgumentException for an unknown operation; a line with no comma
      // gives no fields.
      return new LineMessage(sourceTable, SyncOperation.valueOf(parts[0].trim()),
          Arrays.copyOfRange(parts, 1, parts.length));
    }

    public String getSourceTable() {
      return sourceTable;
    }

    public SyncOperation getOperation() {
      return operation;
    }

    public String getTransactionid() {
      // No transaction id is carried.
      return null;
    }

    public Timestamp getTimeStamp() {
      return timeStamp;
    }

    public String[] getMessage() {
      // Returns the array itself, not a copy.
      return fields;
    }

    public String displayString() {
      return operation + " " + sourceTable + " " + Arrays.toString(fields);
    }
  }
}
