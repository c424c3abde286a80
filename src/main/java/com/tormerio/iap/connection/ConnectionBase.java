/*
 * Base for one HTTP request whose response bytes are gathered in a buffer and then passed to
 * handleResponse or handleError, which subclasses override. A single callback object receives
 * every HttpRequest event: it appends data chunks and stores the response code, and when the
 * request finishes or fails it closes the buffer, drops the request and removes the connection
 * from its pool. When a pool holds several connections to the same URL, only one sends the
 * request. The others receive its buffer, status and error through awakeFromConnectionPool.
 */
package com.tormerio.iap.connection;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.http.HttpMethod;
import com.tormerio.http.HttpRequest;
import com.tormerio.http.HttpRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class ConnectionBase
{
  protected String body;
  /**
   * Both finishing paths set connectionDidFinish before notifying, so a finished connection is
   * never given another's result by awakeFromConnectionPool.
   */
  protected HttpRequestListener callback = new HttpRequestListener()
  {
    @Override
    public void onConnectionFailed(HttpRequest httpRequest, Exception exception)
    {
      ConnectionBase.this.connectionDidFinish = true;
      ConnectionBase.this.error = exception;
      // The code is always 0 here, so the listener's message starts with "0|".
      ConnectionBase.this.handleError(0, exception != null ? exception.getMessage() : null);
      ConnectionBase.this.closeBuffer();
      ConnectionBase.this.request = null;
      // Removal makes the pool pass this connection to its running duplicates and start the
      // waiting connections.
      if (ConnectionBase.this.connectionPool != null)
        ConnectionBase.this.connectionPool.removeConnection(ConnectionBase.this);
      ConnectionBase.this.connectionPool = null;
    }

    @Override
    public void onConnectionSuccess(HttpRequest httpRequest)
    {
      ConnectionBase.this.connectionDidFinish = true;
      ConnectionBase.this.handleResponse();
      ConnectionBase.this.closeBuffer();
      ConnectionBase.this.request = null;
      if (ConnectionBase.this.connectionPool != null)
        ConnectionBase.this.connectionPool.removeConnection(ConnectionBase.this);
      ConnectionBase.this.connectionPool = null;
    }

    @Override
    public void onDataReceived(HttpRequest httpRequest, byte[] data)
    {
      ConnectionBase.this.appendData(data);
    }

    @Override
    public void onRequestSended(HttpRequest httpRequest, int sentBytes)
    {
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest, int responseCode, String responseMessage, Map headers)
    {
      String contentLength;
      // Both spellings are checked because the map lookup is case-sensitive.
      if (headers.containsKey("Content-Length"))
        contentLength = (String)headers.get("Content-Length");
      else if (headers.containsKey("content-length"))
        contentLength = (String)headers.get("content-length");
      else
        contentLength = null;
      // A missing header gives 0, and a non-numeric value throws NumberFormatException.
      int length = contentLength != null ? Integer.parseInt(contentLength) : 0;
      ConnectionBase.this.setStatusCode(responseCode, length);
    }
  };
  public boolean connectionDidFinish = false;
  public IapConnectionPool connectionPool;
  Exception error;
  protected Handler handler;
  protected HttpMethod method;
  protected ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
  protected HttpRequest request;
  protected IapConnectionListener responseListener;
  /**
   * Stays -1 if the request fails before any response headers arrive.
   */
  protected int statusCode = -1;
  protected Object tag;
  protected String url;

  protected ConnectionBase(String url, Handler handler, Object tag, IapConnectionListener responseListener)
  {
    this.url = url;
    this.handler = handler;
    this.method = HttpMethod.GET;
    this.tag = tag;
    this.responseListener = responseListener;
    this.connectionDidFinish = false;
  }

  /**
   * Sends an adopted result down the same callback path, so the adopting connection is also marked
   * finished and removed from its pool.
   */
  private void notifyResult(boolean success)
  {
    if (success)
    {
      this.callback.onConnectionSuccess(this.request);
      return;
    }
    this.callback.onConnectionFailed(this.request, this.error);
  }

  private void prepareRequest()
  {
    this.request = new HttpRequest();
    this.request.setMethod(this.method);
    // A body is sent only when it is non-empty. getBytes uses the platform default charset.
    if (!TextUtils.isEmpty(this.body))
      this.request.setBody(this.body.getBytes());
    // Timeouts are in milliseconds: 30 s to connect and 10 s per read.
    this.request.setConnectTimeout(30000);
    this.request.setReadTimeout(10000);
  }

  /**
   * Closing a ByteArrayOutputStream has no effect on its contents, so the buffer can still be read
   * with toString afterward.
   */
  final void closeBuffer()
  {
    // stopConnection() drops the buffer before cancelling
    if (this.responseBuffer == null)
      return;
    try
    {
      this.responseBuffer.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  protected void handleError(int code, String message)
  {
    if (this.responseListener != null)
    {
      String str = message;
      if (TextUtils.isEmpty(message))
        str = "";
      // Builds the message as code, a pipe, then the text. For example, code 500 with desc "bad"
      // gives "500|bad", and a null or empty text gives "500|".
      this.responseListener.onConnectionFailed(this.statusCode, code + "|" + str, this.tag);
    }
  }

  protected void handleResponse()
  {
  }

  protected void appendData(byte[] data)
  {
    try
    {
      this.responseBuffer.write(data);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only an unfinished connection with the same URL adopts the other's result. A non-empty adopted
   * buffer reports success, while an empty or null buffer reports failure with the copied error.
   */
  public void awakeFromConnectionPool(ConnectionBase other)
  {
    if ((!this.connectionDidFinish) && (isEqualToConnection(other)))
    {
      this.responseBuffer = other.responseBuffer;
      this.statusCode = other.statusCode;
      this.error = other.error;
      // Cancelling closes the now-shared buffer, which leaves the data readable because
      // ByteArrayOutputStream.close does nothing.
      if (this.request != null)
        cancel();
      if (other.responseBuffer != null && other.responseBuffer.size() > 0)
        notifyResult(true);
      else
        notifyResult(false);
    }
  }

  public void cancel()
  {
    if (this.request != null)
    {
      this.request.cancel();
      this.request = null;
      closeBuffer();
    }
  }

  /**
   * Compares URLs only, so two requests to one URL with different methods or bodies count as
   * duplicates.
   */
  public boolean isEqualToConnection(ConnectionBase other)
  {
    return this.url.equals(other.url);
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public void setMethod(String method)
  {
    // Input is trimmed and uppercased first, and a name that HttpMethod does not define throws
    // IllegalArgumentException.
    this.method = HttpMethod.valueOf(method.toUpperCase().trim());
  }

  protected void setStatusCode(int statusCode, int contentLength)
  {
    this.statusCode = statusCode;
  }

  public boolean startConnection()
  {
    prepareRequest();
    return this.request.start(this.url, this.handler, this.callback);
  }

  /**
   * Requires connectionPool to be set. It returns true in both cases, so the pool always moves
   * this connection into its execute queue, even when the connection only waits for a duplicate.
   */
  public boolean startConnectionInPool()
  {
    // an identical running connection will hand over its result when it finishes
    for (ConnectionBase running : (List<ConnectionBase>) this.connectionPool.getExecuteQueue())
      if (isEqualToConnection(running))
        return true;
    startConnection();
    return true;
  }

  /**
   * Runs the request without a handler.
   */
  public boolean startSyncConnection()
  {
    prepareRequest();
    return this.request.startSync(this.url, this.callback);
  }

  public void stopConnection()
  {
    // Any running duplicate that later adopts from this connection copies the null buffer and
    // reports failure.
    this.responseBuffer = null;
    cancel();
    if (this.connectionPool != null)
      this.connectionPool.removeConnection(this);
    this.connectionPool = null;
  }
}
