/*
 * Describes where synced rows land: a plain table, a list partition given by column=value pairs,
 * or a range partition given by its name. Each Builder factory sets isPartition and
 * isRangePartition to match which of singlePartValues or partitionName it fills. From these fields
 * the class renders SQL partition clauses and underscore-joined fragments, which SqlUtils embeds
 * in stream and stream-job names. Public fields, a no-arg constructor and setters suit Jackson,
 * and @JsonIgnore keeps the derived strings out of JSON.
 */
package io.zennenex.sync.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

/**
 * 目标表信息抽象
 */
public class ArgoTargetInfo {
  /**
   * 数据库名
   */
  public String dbName;

  /**
   * 表名
   */
  public String tblName;

  /**
   * 是否是分区
   */
  public boolean isPartition;

  /**
   * 是否是range分区表
   */
  public boolean isRangePartition;

  /**
   * 非range分区时分区对应的value
   */
  public ArrayList<ArgoSinglePartValue> singlePartValues;

  /**
   * range分区表时，分区名
   */
  public String partitionName;

  /**
   * The no-arg form leaves every field null or false until setters or direct assignment fill it.
   */
  public ArgoTargetInfo() { }

  public ArgoTargetInfo(
          String dbName,
          String tblName,
          boolean isPartition,
          boolean isRangePartition,
          ArrayList<ArgoSinglePartValue> singlePartValues,
          String partitionName)
  {
    this.dbName = dbName;
    this.tblName = tblName;
    this.isPartition = isPartition;
    this.isRangePartition = isRangePartition;
    this.singlePartValues = singlePartValues;
    this.partitionName = partitionName;
  }

  /**
   * Ignores this object's own fields and lists only partition column names: columns p,q give
   * "partition (p,q)", the dynamic-partition clause used by SqlUtils.genStreamJobSql. An empty
   * list gives "partition ()".
   */
  @JsonIgnore
  public String getPartitionString(ArrayList<PartitionColumn> partitionsColumn) {
    StringBuilder part = new StringBuilder();
    part.append("partition " );
    part.append("(");
    for(int i = 0; i < partitionsColumn.size(); i++) {
      part.append(partitionsColumn.get(i).getName());
      if (i != partitionsColumn.size() - 1) {
        part.append(",");
      }
    }
    part.append(")");
    return part.toString();
  }

  /**
   * Returns null for a plain table and "partition <name>" for a range partition. Otherwise it
   * joins each pair as name=value, so p=1 and q=a give "partition (p=1,q=a)". The list branch
   * needs singlePartValues to be non-null.
   */
  @JsonIgnore
  public String getSqlPartitionString() {
    if (this.isPartition) {
      if (this.isRangePartition) {
        // range分区表
        return "partition " + this.partitionName;
      } else {
        StringBuilder part = new StringBuilder();
        part.append("partition " );
        part.append("(");
        for(int i = 0; i < this.singlePartValues.size(); i++) {
          part.append(this.singlePartValues.get(i).getSqlString());
          if (i != this.singlePartValues.size() - 1) {
            part.append(",");
          }
        }
        part.append(")");
        return part.toString();
      }
    } else {
      return null;
    }
  }

  /**
   * Covers the same cases as getSqlPartitionString, but for names. A range partition returns the
   * bare partition name, and a list partition joins each pair's stream string with '_', so p=1 and
   * q=a/b give "p_1_q_a_b". Returns null when not partitioned.
   */
  @JsonIgnore
  public String getStreamPartitionString() {
    if (this.isPartition) {
      if (this.isRangePartition) {
        // range分区表
        return this.partitionName;
      } else {
        StringBuilder part = new StringBuilder();
        for(int i = 0; i < this.singlePartValues.size(); i++) {
          part.append(this.singlePartValues.get(i).getStreamString());
          if (i != this.singlePartValues.size() - 1) {
            part.append("_");
          }
        }
        return part.toString();
      }
    } else {
      return null;
    }
  }

  /**
   * Partitioned targets include the SQL partition clause, for example "Argo Target
   * Info(Partition): d.t partition (p=1)".
   */
  @Override
  public String toString() {
    if (isPartition) {
      return String.format("Argo Target Info(Partition): %s.%s %s",
              dbName, tblName, getSqlPartitionString());
    } else {
      return String.format("Argo Target Info(Table): %s.%s", dbName, tblName);
    }
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getTblName() {
    return tblName;
  }

  public void setTblName(String tblName) {
    this.tblName = tblName;
  }

  public boolean isPartition() {
    return isPartition;
  }

  public void setPartition(boolean partition) {
    isPartition = partition;
  }

  public boolean isRangePartition() {
    return isRangePartition;
  }

  public void setRangePartition(boolean rangePartition) {
    isRangePartition = rangePartition;
  }

  public ArrayList<ArgoSinglePartValue> getSinglePartValues() {
    return singlePartValues;
  }

  public void setSinglePartValues(ArrayList<ArgoSinglePartValue> singlePartValues) {
    this.singlePartValues = singlePartValues;
  }

  public String getPartitionName() {
    return partitionName;
  }

  public void setPartitionName(String partitionName) {
    this.partitionName = partitionName;
  }

  /**
   * Holds static factories only; each fixes both flags so the partition renderers take the branch
   * that matches the filled field.
   */
  public static class Builder {
    public static ArgoTargetInfo buildArgoTargetTable(String dbName, String tblName) {
      return new ArgoTargetInfo(dbName,
              tblName,
              false,
              false,
              null,
              null);
    }

    public static ArgoTargetInfo buildArgoTargetSinglePartition(
            String dbName,
            String tblName,
            ArrayList<ArgoSinglePartValue> singlePartValues) {
      return new ArgoTargetInfo(dbName,
              tblName,
              true,
              false,
              singlePartValues,
              null);
    }

    public static ArgoTargetInfo buildArgoTargetRangePartition(
            String dbName,
            String tblName,
            String partitionName) {
      return new ArgoTargetInfo(dbName,
              tblName,
              true,
              true,
              null,
              partitionName);
    }

  }
}
