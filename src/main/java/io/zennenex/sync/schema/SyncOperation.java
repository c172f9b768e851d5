package io.zennenex.sync.schema;

/**
 * 预定义可支持的数据同步操作类型
 * 这里给出的是常见的数据操作类型
 */
public enum  SyncOperation {
  /*插入*/
  INSERT,
  /*删除*/
  DELETE,
  /*更新前*/
  BEFORE,
  /*更新后*/
  AFTER,
  /*更新*/
  UPDATE,
  /*其他操作*/
  OTHER
}
