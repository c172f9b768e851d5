/*
 * Stand-in for ArgoDB's JDBC data source. ArgoDB's driver is served by no registry and ArgoDB
 * can't be run here, so this stand-in keeps ArgoDB's catalog and its streams in one in-memory H2
 * database that every connection in the JVM shares, whatever the URL:
 * - the catalog views system.table_parameters_v, system.buckets_v, system.columns_v and
 *   system.partition_keys_v are H2 tables, created when missing; whoever describes a table inserts
 *   its rows;
 * - ArgoDB's own statements are taken here: leading "SET key=value;" settings are accepted, and
 *   CREATE STREAM, CREATE STREAMJOB, START STREAMJOB and STOP STREAMJOB are kept in the table
 *   stand_in_streams (name, kind, definition, status), with ArgoDB's errors for a stream (10073) or
 *   a stream job (30038) that exists and for a job that runs ("already started!!");
 * - anything else runs on H2 as it is.
 */
package org.apache.hive.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveDataSource {
  private static final String H2_URL = "jdbc:h2:mem:argodb;DB_CLOSE_DELAY=-1";

  private static final String CATALOG = "CREATE SCHEMA IF NOT EXISTS system;"
      + "CREATE TABLE IF NOT EXISTS system.table_parameters_v(database_name VARCHAR,"
      + " table_name VARCHAR, parameter_key VARCHAR, parameter_value VARCHAR);"
      + "CREATE TABLE IF NOT EXISTS system.buckets_v(database_name VARCHAR, table_name VARCHAR,"
      + " bucket_number INT);"
      + "CREATE TABLE IF NOT EXISTS system.columns_v(database_name VARCHAR, table_name VARCHAR,"
      + " column_name VARCHAR, column_type VARCHAR, column_id INT);"
      + "CREATE TABLE IF NOT EXISTS system.partition_keys_v(database_name VARCHAR,"
      + " table_name VARCHAR, column_name VARCHAR, column_type VARCHAR, column_id INT,"
      + " is_range_partitioned BOOLEAN);"
      + "CREATE TABLE IF NOT EXISTS stand_in_streams(name VARCHAR PRIMARY KEY, kind VARCHAR,"
      + " definition VARCHAR, status VARCHAR)";

  /** The database lives as long as the JVM, so its tables are created once. */
  private static boolean catalogCreated;

  private static final Pattern SETTINGS = Pattern.compile("(?i)^(\\s*SET\\s+[^;]*;)+");
  private static final Pattern STREAM_STATEMENT = Pattern.compile(
      "(?is)^\\s*(CREATE\\s+STREAMJOB|CREATE\\s+STREAM|START\\s+STREAMJOB|STOP\\s+STREAMJOB)\\s+([\\w.]+)");

  /**
   * The stand-in has a single database, so the URL picks nothing.
   */
  public void setUrl(String url) {
  }

  public Connection getConnection() throws SQLException {
    Connection h2 = DriverManager.getConnection(H2_URL);
    synchronized (HiveDataSource.class) {
      if (!catalogCreated) {
        try (Statement st = h2.createStatement()) {
          st.execute(CATALOG);
        }
        catalogCreated = true;
      }
    }
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          Object result = call(h2, method, args);
          return result instanceof Statement && method.getName().equals("createStatement")
              ? argoStatement(h2, (Statement) result) : result;
        });
  }

  private static Statement argoStatement(Connection h2, Statement statement) {
    return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(),
        new Class<?>[] {Statement.class}, (proxy, method, args) ->
            method.getName().equals("execute") && args.length == 1
                ? execute(h2, statement, (String) args[0]) : call(statement, method, args));
  }

  private static boolean execute(Connection h2, Statement statement, String sql)
      throws SQLException {
    sql = SETTINGS.matcher(sql).replaceFirst("");
    if (sql.trim().isEmpty()) {
      return false;
    }
    Matcher stream = STREAM_STATEMENT.matcher(sql);
    if (!stream.find()) {
      return statement.execute(sql);
    }
    String verb = stream.group(1).toUpperCase().replaceAll("\\s+", " ");
    String name = stream.group(2);
    String status = status(h2, name);
    if (verb.startsWith("CREATE")) {
      String kind = verb.endsWith("STREAMJOB") ? "STREAMJOB" : "STREAM";
      if (status != null) {
        throw new SQLException(kind + " " + name + " already exists", "42000",
            kind.equals("STREAM") ? 10073 : 30038);
      }
      update(h2, "INSERT INTO stand_in_streams VALUES (?, ?, ?, 'CREATED')", name, kind,
          sql.trim());
      return false;
    }
    if (status == null) {
      throw new SQLException("Stream job " + name + " does not exist");
    }
    if (verb.startsWith("START") && status.equals("RUNNING")) {
      throw new SQLException("Stream job " + name + " already started!!");
    }
    update(h2, "UPDATE stand_in_streams SET status = ? WHERE name = ?",
        verb.startsWith("START") ? "RUNNING" : "STOPPED", name);
    return false;
  }

  private static String status(Connection h2, String name) throws SQLException {
    try (PreparedStatement st = h2.prepareStatement(
        "SELECT status FROM stand_in_streams WHERE name = ?")) {
      st.setString(1, name);
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  private static void update(Connection h2, String sql, String... values) throws SQLException {
    try (PreparedStatement st = h2.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        st.setString(i + 1, values[i]);
      }
      st.executeUpdate();
    }
  }

  private static Object call(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
