/*
 * Holds a column's name and declared type, plus that type with its dialect marker removed.
 */
package io.zennenex.sync.schema;

/**
 * 表字段信息 包含字段名及类型
 */
public class ArgoColumnInfo {
  public String colName;
  public String coltype;
  private String normalColType;

  public ArgoColumnInfo(String colName, String coltype) {
    this.colName = colName;
    this.coltype = coltype;
    // Each suffix is removed wherever it occurs, so 'int,DB2' yields 'int'.
    this.normalColType = coltype.replaceAll(",ORACLE", "")
            .replaceAll(",DB2", "")
            .replaceAll(",TD", "");
  }

  @Override
  public String toString() {
    return "ColName: " + colName + ", ColType: " + coltype;
  }

  public String getNormalColumnType() {
    return normalColType;
  }
}
