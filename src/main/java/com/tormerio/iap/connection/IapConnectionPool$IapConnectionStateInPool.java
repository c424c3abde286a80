package com.tormerio.iap.connection;

public enum IapConnectionPool$IapConnectionStateInPool
{
  /**
   * describes where a connection is within IapConnectionPool
   */
  CONNECTION_NOT_FOUND, CONNECT_IN_EXECUTE_QUEUE, CONNECT_IN_WAIT_QUEUE;
}
