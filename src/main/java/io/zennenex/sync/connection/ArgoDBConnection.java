/*
 * Reads table metadata from ArgoDB over Hive JDBC and runs batches of statements against it. The
 * constructor builds one JDBC URL; every public method then opens a fresh connection through
 * getConnection, runs its SQL and closes that connection before returning. The four lookups query
 * system views, matching on the lower-cased database and table names of an ArgoTargetInfo, and map
 * the rows to strings, ints or column lists. Each SQLException is logged and rethrown as a
 * RuntimeException, and in execute only a few known "already exists" errors are skipped.
 */
package io.zennenex.sync.connection;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;
import io.zennenex.sync.schema.ArgoColumnInfo;
import io.zennenex.sync.schema.ArgoTargetInfo;
import io.zennenex.sync.schema.PartitionColumn;
import io.zennenex.sync.utils.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.hive.jdbc.HiveDataSource;

public class ArgoDBConnection {
    private static Logger LOG = LoggerFactory.getLogger(ArgoDBConnection.class);

    /**
     * Built once in the constructor and shared by every connection this instance opens; it may
     * carry the guardian token.
     */
    private String jdbcURL;

    /**
     * The URL is normalised to name a database and to carry the token before any connection is
     * made.
     */
    public ArgoDBConnection(String argodbUrl, String guardianToken) {
        jdbcURL = generateJdbcUrl(argodbUrl,guardianToken);
    }

    /**
     * Creates a new data source per call, so nothing is pooled; the caller owns the returned
     * connection and must close it.
     */
    private synchronized Connection getConnection() {
        HiveDataSource dataSource = new HiveDataSource();
        dataSource.setUrl(jdbcURL);
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new RuntimeException("获取ArgoDB连接出错", e);
        }
    }

    private static String generateJdbcUrl(String argodbUrl, String guardianToken) {
        String[] urlParts = argodbUrl.split(":");
        // Only the text after the last ":" is examined, i.e. the port plus any "/db" path.
        String portAndDatabase = urlParts[urlParts.length-1];
        if (portAndDatabase.contains("/")){
            String[] portAndDatabaseParts = portAndDatabase.split("/");
            // "10000/" splits to just ["10000"] because trailing empty strings are dropped, so a
            // URL ending in "/" gets "default" appended directly.
            if (portAndDatabaseParts.length < 2){
                argodbUrl=argodbUrl + "default";
            }
        }else {
            if(portAndDatabase.endsWith(";")){
                // A trailing ";" is removed first so "/default" lands before it: "h:10000;"
                // becomes "h:10000/default".
                argodbUrl = argodbUrl.substring(0,argodbUrl.length()-1) + "/default";
            }else {
                argodbUrl = argodbUrl  + "/default";
            }
        }
        // With a blank token the normalised URL is returned without being logged.
        if (StringUtils.isBlank(guardianToken)){
            return argodbUrl ;
        }

        String tokenSuffix = "guardianToken=" + guardianToken +";";
        String jdbcURL;
        if (argodbUrl.endsWith(";")) {
            jdbcURL = argodbUrl + tokenSuffix;
        } else if (argodbUrl.endsWith("/")) {
            // A trailing "/" is replaced by ";" so the parameter does not follow an empty path
            // segment.
            jdbcURL = argodbUrl.substring(0, argodbUrl.length() - 1) + ";" + tokenSuffix;
        } else {
            jdbcURL = argodbUrl + ";" + tokenSuffix;
        }
        // The token value is masked before the URL is written to the log.
        LOG.info("jdbcUrl = " + jdbcURL.replace(guardianToken, "******"));
        return jdbcURL;
    }

    /**
     * Returns the holodesk.rowkey parameter of the table in lower case, or null when the view has
     * no matching row.
     */
    public String getRowKey(ArgoTargetInfo targetInfo){
        String rowKeySql = String.format("SELECT parameter_value " +
                        "FROM system.table_parameters_v " +
                        "WHERE database_name = '%s' " +
                        "AND table_name = '%s' " +
                        "AND parameter_key = 'holodesk.rowkey'"
                , targetInfo.dbName.toLowerCase(),targetInfo.tblName.toLowerCase());

        LOG.info("rowKeySql = :" +rowKeySql) ;
        try (
                Connection connection = getConnection();
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(rowKeySql)
        ) {
            // 这里rs中只有一条记录
            while (rs.next()) {
                String rowKey = org.apache.commons.lang.StringUtils.upperCase(rs.getString(1));
                LOG.info("从Argodb中获取到表[{}]的rowKey:[{}]", targetInfo, rowKey);
                // Returns on the first row, so any further rows are ignored.
                return rowKey.toLowerCase();
            }
        } catch (SQLException e) {
            LOG.error("从ArgoDB中获取表[{}]的rowkey失败", targetInfo, e);
            throw new RuntimeException("ArgoDB中执行sql出错", e);
        }
        return null;
    }

    /**
     * Returns the table's bucket count from system.buckets_v, or -1 when no row matches.
     */
    public int getBucketNumber(ArgoTargetInfo targetInfo) {
        String bucketNumberSql = String.format("SELECT bucket_number FROM system.buckets_v " +
                        "WHERE database_name = '%s' " +
                        "AND table_name = '%s'"
                ,targetInfo.dbName.toLowerCase(),targetInfo.tblName.toLowerCase());
        try (
                Connection connection = getConnection();
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(bucketNumberSql)
        ) {
            // 这里rs中只有一条记录
            while (rs.next()) {
                int bucketNumber = rs.getInt(1);
                LOG.info("从Argodb中获取到表[{}]bucket number:[{}]", targetInfo, bucketNumber);
                return bucketNumber;
            }
        } catch (SQLException e) {
            LOG.error("从ArgoDB中获取表[{}]的bucketNumber失败", targetInfo, e);
            throw new RuntimeException("ArgoDB中执行sql出错", e);
        }
        return -1;
    }


    /**
     * Returns the table's columns as name/type pairs in column_id order; an empty list means no
     * rows matched.
     */
    public ArrayList<ArgoColumnInfo> getTableColumnInfo(ArgoTargetInfo targetInfo) {
        String columnInfoSql = String.format("SELECT column_name, column_type FROM " +
                        "system.columns_v WHERE database_name = '%s' " +
                        "AND table_name = '%s' " +
                        "ORDER BY column_id ASC"
                , targetInfo.dbName.toLowerCase(),targetInfo.tblName.toLowerCase());
        ArrayList<ArgoColumnInfo> columnInfoArrayList = new ArrayList<>();
        try (
                Connection connection = getConnection();
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(columnInfoSql)
        ) {
            while (rs.next()) {
                String col_name = rs.getString(1);
                String col_type = rs.getString(2);
                columnInfoArrayList.add(new ArgoColumnInfo(col_name,col_type));
            }
            return columnInfoArrayList;
        } catch (SQLException e) {
            LOG.error("从ArgoDB中获取表[{}]的列信息失败", targetInfo, e);
            throw new RuntimeException("ArgoDB中执行sql出错", e);
        }
    }


    /**
     * Lists only the keys with is_range_partitioned = false, in column_id order; range-partitioned
     * tables yield an empty list.
     */
    public ArrayList<PartitionColumn> genPartitionsColumn(ArgoTargetInfo targetInfo) {
        String partitionKeysSql = String.format("select column_name,column_type from system.partition_keys_v " +
                                "WHERE database_name = '%s' " +
                                "AND table_name = '%s' and is_range_partitioned = false "+
                                 "ORDER BY column_id ASC;"
                        , targetInfo.dbName.toLowerCase(),targetInfo.tblName.toLowerCase());
        ArrayList<PartitionColumn> result = new ArrayList<>();
        try (
                Connection connection = getConnection();
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(partitionKeysSql)
        ) {
            while (rs.next()) {
                String col_name = rs.getString(1);
                String col_type = rs.getString(2);
                result.add(new PartitionColumn(col_name, col_type));
            }
            return  result;
        } catch (SQLException e) {
            LOG.error("从ArgoDB中获取表[{}]的列信息失败", targetInfo, e);
            throw new RuntimeException("ArgoDB中执行sql出错", e);
        }

    }

    /**
     * Runs the statements in order on one connection. The first failure other than those tolerated
     * below stops the remaining ones.
     */
    public void execute(String[] sqls) {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        Connection connection = null;
        Statement st = null;
        try {
            connection = getConnection();
            st = connection.createStatement();
            for (String sql : sqls) {
                try {
                    st.execute(sql);
                } catch (SQLException e) {

                    String errMsg = e.getMessage();
                    int errorCode = e.getErrorCode();
                    // These codes and the "already started!!" message are logged at info level and
                    // the next statement runs, so re-running the setup statements is tolerated.
                    if (errorCode == 10073) {
                        LOG.info("Stream Table 已经存在");
                    } else if (errorCode == 30038) {
                        LOG.info("stream Job已存在");
                    } else if (errMsg.length() - 17 > 0 && errMsg.substring(errMsg.length() - 17).equals("already started!!")) {
                        LOG.info(e.getMessage());
                    } else {
                        throw e;
                    }
                }
            }
            // Closes on the success path; the finally block checks isClosed so these resources are
            // not closed twice.
            st.close();
            connection.close();
        } catch (SQLException e) {
            LOG.error("ArgoDB中执行sql出错的列信息失败", e);
            throw new RuntimeException("ArgoDB中执行sql出错", e);
        } finally {
            // Runs on both paths; close failures here are only printed, so they never hide the
            // exception already being thrown.
            try {
                if (st != null && !st.isClosed()) {
                    st.close();
                }
            } catch (SQLException se2) {
                se2.printStackTrace();
            }
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }
}
