/*
 * Checks the periodic throughput log. With a 500 ms interval, five records sent and flushed must
 * show up in log lines on standard error. The test reads the captured stream for up to 5 s, and
 * the rates in those lines must add up to 10 records per second.
 */
package io.zennenex.sync;

import static io.zennenex.sync.schema.SyncOperation.INSERT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.sync.SyncExample.LineMessage;
import io.zennenex.sync.schema.ArgoTargetInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.junit.jupiter.api.Test;

class ThroughputCalculateTest {

  @Test
  void throughputIsLoggedInRecordsPerSecond() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    try (KafkaClusterTestKit broker = SyncFixture.startBroker(SecurityProtocol.PLAINTEXT, Map.of())) {
      SyncFixture.describeTable("shop", "counted", "id", 1, "id int");
      SyncContext context = SyncExample.context(broker.bootstrapServers(), "counted",
          ArgoTargetInfo.Builder.buildArgoTargetTable("shop", "counted"));
      context.setStartThroughputCalculate(true);
      context.setThroughputCalculateInterval(500);
      SyncHandler handler = new SyncHandler(context);
      // Captured from here so the throughput lines logged after initForSync land in the buffer;
      // the old stream is restored in the finally block.
      System.setErr(new PrintStream(log, true));
      handler.initForSync();
      for (int i = 0; i < 5; i++) {
        handler.asyncPut(new LineMessage("counted", INSERT, "" + i));
      }
      handler.flush();

      // 5 records over windows of 0.5 s: the logged rates add up to 10 records per second
      double rates = 0;
      // Each record falls in one 0.5 s window, so the rates add up to 5 / 0.5 = 10, however the
      // records spread over the windows.
      long end = System.currentTimeMillis() + 5000;
      while (rates < 10 && System.currentTimeMillis() < end) {
        Thread.sleep(500);
        // The whole log is rescanned each round, so the sum restarts from zero instead of counting
        // lines twice.
        rates = 0;
        Matcher m = Pattern.compile("Throughput in 500ms = ([0-9.]+)").matcher(log.toString());
        while (m.find()) {
          rates += Double.parseDouble(m.group(1));
        }
      }
      assertEquals(10.0, rates, 1e-9);
    } finally {
      System.setErr(err);
    }
  }
}
