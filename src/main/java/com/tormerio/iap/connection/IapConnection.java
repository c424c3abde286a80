/*
 * Reads a server reply as JSON whose "result" object holds statusCode and desc, and reports either
 * the whole object or an error to the listener.
 */
package com.tormerio.iap.connection;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class IapConnection
  extends ConnectionBase
{
  public IapConnection(String url, Handler handler, Object tag, IapConnectionListener responseListener)
  {
    super(url, handler, tag, responseListener);
  }

  public static boolean checkIhsResponseStatus(JSONObject jsonResponse)
  {
    // True only when result.statusCode equals 200. A malformed reply gives -1 and so returns
    // false.
    return getIhsStatusCode(jsonResponse) == 200;
  }

  public static int getIhsStatusCode(JSONObject jsonResponse)
  {
    int result = -1;
    try
    {
      result = jsonResponse.getJSONObject("result").getInt("statusCode");
    }
    catch (JSONException e)
    {
      // a malformed response keeps -1
    }
    return result;
  }

  @Override
  protected void handleResponse()
  {
    String response;
    // Any HTTP status outside 200–299, including -1 when no headers arrived, reports code 0 with
    // an empty message, giving "0|".
    if (this.statusCode / 100 != 2)
      handleError(0, null);
    else
    {
      try
      {
        response = this.responseBuffer.toString();
        JSONObject object = new JSONObject(response);
        JSONObject result = object.getJSONObject("result");
        int statusCode = result.getInt("statusCode");
        String desc = result.getString("desc");
        // Only server statuses 400 and 500 are failures. Every other value, such as 200, 600 or
        // 4004, passes the whole object to onConnectionSuccess, so callers must check it.
        switch (statusCode)
        {
        default:
          if (this.responseListener != null)
            this.responseListener.onConnectionSuccess(object, this.tag);
          return;
        case 400:
        case 500:
          handleError(statusCode, desc);
          return;
        }
      }
      catch (JSONException e)
      {
        // Invalid JSON, or a missing result, statusCode or desc, is reported as "0|" followed by
        // the parser's message.
        handleError(0, e.getMessage());
        return;
      }
    }
  }
}
