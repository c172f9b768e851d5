/*
 * Turns one sync message into a Kafka record. The key is the row-key column's value, and the value
 * is a comma-joined line in stream-table order: target columns, then partition columns, then a
 * delete mark. Column names are looked up in the source column list exactly, then upper-case, then
 * lower-case, and any miss throws. A static counter shared by all calls decides which records also
 * carry a wall-clock timestamp for latency measurement.
 */
package io.zennenex.sync.utils;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;
import io.zennenex.sync.common.constant;
import io.zennenex.sync.schema.ArgoColumnInfo;
import io.zennenex.sync.schema.PartitionColumn;
import io.zennenex.sync.schema.SyncMessage;
import io.zennenex.sync.schema.SyncOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaMessageUtils {
    private static Logger LOG = LoggerFactory.getLogger(KafkaMessageUtils.class);
    /**
     * Counts records since the last timestamped one; it is shared by every call in the JVM, not
     * kept per topic.
     */
    private static int indexOfCalculatePer = 0;


    public static ProducerRecord genKafkaRecord(
            String targetTopic,
            SyncMessage message,
            String rk,
            ArrayList<ArgoColumnInfo> argoCols,
            List<String> sourceCols,
            List<PartitionColumn> partitionColumns,
            boolean startPerformanceCalculate,
            int calculatePerformanceInterval
    ) {
        String[] sourceRecord = message.getMessage();
        // The key is read at the rk column's position, so sourceCols must list names in the same
        // order as the fields of getMessage().
        int rkIndex = calColumnIndex(rk, sourceCols);
        if (rkIndex == -1) {
            throw new RuntimeException("Can not get the rk from message: " + message);
        }

        String k = sourceRecord[rkIndex];
        String v = parseKafkaValue(sourceRecord,argoCols, sourceCols, message.getOperation(),partitionColumns,startPerformanceCalculate,calculatePerformanceInterval);
        return new ProducerRecord(targetTopic, k, v);
    }


    private static String parseKafkaValue(
            String[] sourceRecord,
            ArrayList<ArgoColumnInfo> argoCols,
            List<String> sourceCols,
            SyncOperation op,
            List<PartitionColumn> partitionColumns,
            boolean startPerformanceCalculate,
            int calculatePerformanceInterval
    ) {
        List<String> values = new ArrayList<>();
        for (ArgoColumnInfo argoCol : argoCols) {
            int index = calColumnIndex(argoCol.colName, sourceCols);
            if (index == -1) {
                throw new RuntimeException("Can not get value for column :" +
                        argoCol.colName + " from message: " + sourceCols);
            }
            // Values follow argoCols order, not source order, so the line matches the stream
            // table's column order.
            values.add(sourceRecord[index]);
        }

        // 并非所有的表带有分区，先判断下
        if(partitionColumns != null){
          // Partition values come after the regular columns, as in the stream DDL, where partition
          // columns precede delete_mark.
          for (PartitionColumn partitionColumn : partitionColumns) {
            int index = calColumnIndex(partitionColumn.getName(), sourceCols);
            if (index == -1) {
              throw new RuntimeException("Can not get value for column :" +
                      partitionColumn.getName() + " from message: " + sourceCols);
            }
            values.add(sourceRecord[index]);
          }
        }

        // 记录是否是删除, 以及本条记录产生的时间
        // 只支持insert和delete两种操作
        String isDeleteAndTime = "";
        // The mark is "false" or "true" followed by constant.SPLIT_SYMBOL; UPDATE, BEFORE, AFTER
        // and OTHER reach the throw, so no record is built.
        if (op == SyncOperation.INSERT) {
          isDeleteAndTime = "false" + constant.SPLIT_SYMBOL;
        } else if (op == SyncOperation.DELETE) {
          isDeleteAndTime = "true" + constant.SPLIT_SYMBOL;
        } else {
          throw new RuntimeException("Unsupported Operation: " + op +  " Record: " + Arrays.toString(sourceRecord));
        }


        // 如果开启计算性能，则每隔一定条数取一条数据，附加当前时间用于计算延时
        if (startPerformanceCalculate) {
          // With interval 2 the counter runs 0, 1, 2; the third call matches, appends
          // currentTimeMillis after the split symbol and resets, so every third record is stamped.
          if (indexOfCalculatePer == calculatePerformanceInterval) {
            isDeleteAndTime += System.currentTimeMillis();
            indexOfCalculatePer = 0;
          } else {
            indexOfCalculatePer++;
          }
        }
        values.add(isDeleteAndTime);
        // handleNull runs first, so null fields reach StringUtils.zip as \N, the usual Hive null
        // marker.
        return StringUtils.zip(handleNull(values), ",");
    }

    private static List<String> handleNull(List<String> values) {
        return values.stream().map(value -> {
            if (value == null) {
                return "\\N";
            } else {
                return value;
            }
        }).collect(Collectors.toList());
    }

    private static int calColumnIndex(String columnInArgo, List<String> sourceCols) {
        // Tries the name as given, then upper-case, then lower-case, and the first hit wins, so a
        // mixed-case source name like "Id" matches only exactly. Returns -1 when none match.
        int columnIndex = sourceCols.indexOf(columnInArgo);
        if (columnIndex == -1) {
            columnIndex = sourceCols.indexOf(columnInArgo.toUpperCase());
        }
        if (columnIndex == -1) {
            columnIndex = sourceCols.indexOf(columnInArgo.toLowerCase());
        }
        return columnIndex;
    }
}
