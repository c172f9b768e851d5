package io.zennenex.sync.schema;

import java.sql.Timestamp;

/**
 * SyncMessage接口
 * 描述数据同步流程中发送到kafka的消息格式
 */
public interface SyncMessage {

  /**
   * 获得消息对应的表名
   * @return 表名
   */
  String getSourceTable();

  /**
   * 获得消息对应的操作
   * @return 操作
   */
  SyncOperation getOperation();

  /**
   * 获得消息的事务id
   * @return 消息的事务id
   */
  String getTransactionid();

  /**
   * 获得时间戳
   * @return 本消息对应的时间戳
   */
  Timestamp getTimeStamp();

  /**
   * 获得消息的字段消息
   * @return 消息主体
   */
  String[] getMessage();
  /**
   * 返回消息的调试用字符串
   * @return 调试字符串
   * */
  String displayString();
}
