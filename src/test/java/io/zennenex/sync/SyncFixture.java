package io.zennenex.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.hive.jdbc.HiveDataSource;

/**
 * Describes ArgoDB tables in the catalog of the ArgoDB stand-in (stubs/).
 */
public class SyncFixture {

  /**
   * A table with its rowkey (none when null), bucket number and columns, each "name type", in
   * column order.
   */
  public static void describeTable(String db, String table, String rowKey, int buckets,
      String... columns) throws SQLException {
    if (rowKey != null) {
      update("INSERT INTO system.table_parameters_v VALUES (?, ?, 'holodesk.rowkey', ?)", db, table,
          rowKey);
    }
    update("INSERT INTO system.buckets_v VALUES (?, ?, ?)", db, table, buckets);
    for (int i = 0; i < columns.length; i++) {
      String[] column = columns[i].split(" ");
      update("INSERT INTO system.columns_v VALUES (?, ?, ?, ?, ?)", db, table, column[0],
          column[1], i + 1);
    }
  }

  static void update(String sql, Object... values) throws SQLException {
    try (Connection connection = new HiveDataSource().getConnection();
        PreparedStatement st = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        st.setObject(i + 1, values[i]);
      }
      st.executeUpdate();
    }
  }
}
