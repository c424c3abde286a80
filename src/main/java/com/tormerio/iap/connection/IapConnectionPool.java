/*
 * Runs at most maxSize connections at a time. New connections join a wait queue, and
 * startConnection moves them in arrival order into the execute queue while slots are free. A
 * finishing connection removes itself, which frees its slot, passes its result to same-URL
 * connections still running, and starts the next waiting ones. Membership is tracked both here and
 * in each connection's connectionPool field.
 */
package com.tormerio.iap.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IapConnectionPool
{
  private List executeQueue;
  private int maxSize;
  private List waitQueue;

  public IapConnectionPool(int maxSize)
  {
    this.maxSize = maxSize;
    // With maxSize 0, no connection ever starts.
    this.executeQueue = new ArrayList(maxSize);
    this.waitQueue = new ArrayList();
  }

  private void releaseAndNotify(ConnectionBase finished)
  {
    if (this.executeQueue.contains(finished))
      this.executeQueue.remove(finished);
    // Iterates over a copy because an adopting connection finishes and calls removeConnection,
    // which changes executeQueue during the loop.
    ArrayList running = new ArrayList(this.maxSize);
    running.addAll(this.executeQueue);
    Iterator iterator = running.iterator();
    while (iterator.hasNext())
      ((ConnectionBase)iterator.next()).awakeFromConnectionPool(finished);
    running.clear();
    startConnection();
  }

  public void addConnection(ConnectionBase connection)
  {
    if (connection != null)
    {
      this.waitQueue.add(connection);
      connection.connectionPool = this;
      startConnection();
    }
  }

  /**
   * With startNow false the connection only waits, until a later add, insert or finish calls
   * startConnection.
   */
  public void addConnetion(ConnectionBase connection, boolean startNow)
  {
    if (connection != null)
    {
      if (startNow)
      {
        addConnection(connection);
        return;
      }
      this.waitQueue.add(connection);
      connection.connectionPool = this;
    }
  }

  public boolean addExclusiveConnection(ConnectionBase connection)
  {
    // Searches both queues by URL and adds nothing when any match is found.
    if (getConnectionsIdenticalTo(connection).size() == 0)
    {
      addConnection(connection);
      return true;
    }
    return false;
  }

  public void cleanPool()
  {
    this.waitQueue.clear();
    if (this.executeQueue.size() > 0)
    {
      Iterator iterator = this.executeQueue.iterator();
      while (iterator.hasNext())
      {
        ConnectionBase connection = (ConnectionBase)iterator.next();
        connection.cancel();
        // Clearing the field keeps a later finish callback from calling back into this pool. The
        // cancelled connections are never marked finished.
        connection.connectionPool = null;
      }
      this.executeQueue.clear();
    }
  }

  public IapConnectionPool.IapConnectionStateInPool getConnectionStateInPool(ConnectionBase connection)
  {
    IapConnectionPool.IapConnectionStateInPool state = IapConnectionPool.IapConnectionStateInPool.CONNECTION_NOT_FOUND;
    if (this.executeQueue.contains(connection))
      state = IapConnectionPool.IapConnectionStateInPool.CONNECT_IN_EXECUTE_QUEUE;
    else if (this.waitQueue.contains(connection))
      state = IapConnectionPool.IapConnectionStateInPool.CONNECT_IN_WAIT_QUEUE;
    return state;
  }

  public List getConnectionsIdenticalTo(ConnectionBase connection)
  {
    ArrayList identical = new ArrayList();
    Iterator iterator = this.executeQueue.iterator();
    while (iterator.hasNext())
    {
      ConnectionBase candidate = (ConnectionBase)iterator.next();
      if (candidate.isEqualToConnection(connection))
        identical.add(candidate);
    }
    iterator = this.waitQueue.iterator();
    while (iterator.hasNext())
    {
      ConnectionBase candidate = (ConnectionBase)iterator.next();
      if (candidate.isEqualToConnection(connection))
        identical.add(candidate);
    }
    return identical;
  }

  public List getExecuteQueue()
  {
    return this.executeQueue;
  }

  public int getTotalCount()
  {
    // Finished connections that remain in the execute queue are not counted.
    int count = this.executeQueue.size() + this.waitQueue.size();
    Iterator iterator = this.executeQueue.iterator();
    while (iterator.hasNext())
      if (((ConnectionBase)iterator.next()).connectionDidFinish)
        count -= 1;
    return count;
  }

  public void insertConnection(ConnectionBase connection, int index)
  {
    // An index past the end appends the connection, and a negative index throws
    // IndexOutOfBoundsException.
    if (index > this.waitQueue.size())
      this.waitQueue.add(connection);
    else
      this.waitQueue.add(index, connection);
    connection.connectionPool = this;
    startConnection();
  }

  public void removeConnection(ConnectionBase connection)
  {
    if (this.waitQueue.contains(connection))
      this.waitQueue.remove(connection);
    // Only leaving the execute queue frees a slot and starts waiting work. Removing a waiting
    // connection starts nothing.
    if (this.executeQueue.contains(connection))
      releaseAndNotify(connection);
  }

  public void startConnection()
  {
    // For example, with maxSize 2, one running and three waiting, one connection moves over and
    // two stay waiting. A duplicate takes a slot even though it sends no request.
    while ((this.executeQueue.size() < this.maxSize) && (this.waitQueue.size() > 0))
    {
      ConnectionBase connection = (ConnectionBase)this.waitQueue.get(0);
      if (connection.startConnectionInPool())
        this.executeQueue.add(connection);
      // The head is removed even though startConnectionInPool always reports true.
      this.waitQueue.remove(0);
    }
  }

  public enum IapConnectionStateInPool
  {
    CONNECTION_NOT_FOUND, CONNECT_IN_EXECUTE_QUEUE, CONNECT_IN_WAIT_QUEUE;
  }
}
