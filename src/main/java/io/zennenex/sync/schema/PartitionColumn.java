/*
 * Holds a partition column's name and type, set by the constructor and read back through two
 * getters.
 */
package io.zennenex.sync.schema;

/**
 * 分区字段信息 包含分区字段名及类型
 */
public class PartitionColumn {
  private String name;
  private String type;

  public PartitionColumn(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }
}
