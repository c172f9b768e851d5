package io.zennenex.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.sync.schema.ArgoTargetInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SyncHandlerTest {

  static SyncContext context(String bootstrapServers, String sourceTable, ArgoTargetInfo target) {
    SyncContext context = new SyncContext();
    context.setArgodbUrl("jdbc:hive2://localhost:10000/" + target.dbName);
    context.setBootstrapServerAddress(bootstrapServers);
    context.setTableMap(new HashMap<>(Map.of(sourceTable, target)));
    context.setTopicMap(new HashMap<>(Map.of(sourceTable, sourceTable + "_topic")));
    context.setColumnsMap(new HashMap<>());
    context.setSourceRepartitionMap(new HashMap<>(Map.of(sourceTable, 0)));
    context.setKafkaRefactor((short) 1);
    return context;
  }

  @Test
  void openSyncReadsTheTableAndDefaultsMessageColumnsToItsColumns() throws Exception {
    SyncFixture.describeTable("shop", "j1_fruit", "ID", 4, "id int", "name string", "amount int");
    SyncHandler handler = new SyncHandler(context("localhost:9092", "fruit",
        ArgoTargetInfo.Builder.buildArgoTargetTable("shop", "J1_FRUIT")));

    assertTrue(handler.ifSyncClientExist("fruit"));
    assertEquals(List.of("id", "name", "amount"), handler.getClientMessageColNames("fruit"));

    SyncFixture.describeTable("shop", "j1_norowkey", null, 4, "id int");
    RuntimeException e = assertThrows(RuntimeException.class, () -> new SyncHandler(context(
        "localhost:9092", "other", ArgoTargetInfo.Builder.buildArgoTargetTable("shop", "j1_norowkey"))));
    assertTrue(e.getMessage().contains("rowkey"), e.getMessage());
  }
}
