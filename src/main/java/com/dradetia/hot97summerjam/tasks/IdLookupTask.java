package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.net.HttpHelper;

/**
 * Requests the given URL and returns the text between the first
 * &lt;id&gt; and &lt;/id&gt; tags of the response, or null if there is none
 * or the request did not succeed.
 */
public class IdLookupTask
  extends AsyncTask<String, Void, String>
{
  @Override
  protected String doInBackground(String... urlParameters)
  {
    return lookupId(urlParameters);
  }
  
  protected String lookupId(String... params)
  {
    String id = null;
    
    HttpHelper httpHelper = new HttpHelper();
    // params must hold at least three entries. params[1] and params[2] are passed through to the
    // request.
    Bundle resultData = httpHelper.getBundle(params[0], params[1], params[2], null);
    if(resultData.getInt("STATUSCODE") == 200)
    {
      String response = resultData.getString("RESPONSE");
      int idPos = response.indexOf("<id>");
      if(idPos != -1)
      {
        // Example: in "<id>42</id>" idPos is 0, so characters 4 up to the closing tag's index give
        // "42".
        int endPos = response.indexOf("</id>", idPos + 4);
        if(endPos != -1)
        {
          id = response.substring(idPos + 4, endPos);
        }
      }
    }
    
    return id;
  }
}
