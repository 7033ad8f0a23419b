/*
 * Downloads the user-data feed at params[0] + "Feeds/userdata.xml", parses it into RatedItem
 * objects with a SAX handler, and replaces each item's totals row in a content provider. Shared
 * preferences hold a 0/1 in-progress flag, so an overlapping run returns false without doing
 * anything. They also hold a last-success timestamp, checked when throttling is enabled. Any
 * failure cancels the task; the in-progress flag is reset before returning, and the timestamp is
 * written only if the task was not cancelled. The result is true whenever the body ran, even after
 * a failure; false means the run was skipped.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.forecast.RatedItemHandler;
import com.dradetia.hot97summerjam.forecast.RatedItemHandler.RatedItem;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UserDataSyncTask
  extends AsyncTask<String, Void, Boolean>
{
  /**
   * Throttling is off by default, so every run proceeds unless enableThrottling was called first.
   */
  private boolean throttled = false;
  private long minIntervalMillis = 0;
  private SharedPreferences prefs;
  
  public UserDataSyncTask(Context pContext)
  {
    this.prefs = SettingsStore.openGlobal(pContext);
  }
  
  @Override
  protected Boolean doInBackground(String... params)
  {
    return updateUserData(params);
  }
  
  protected Boolean updateUserData(String... params)
  {
    // A value of 1 means some run set the flag and has not yet reset it; this run then returns
    // false.
    if(prefs.getInt("UpdateUserDataAsyncTaskInProgress", 0) == 1)
    {
      return false;
    }
    
    // check interval if we're enforcing throttling
    if(throttled)
    {
      long lastRun = prefs.getLong("UpdateUserDataAsyncTaskLastSuccessfulRun", 0);
      long now = nowMillis();
      // Example: with a last success at 1,000,000 ms and the default 900,000 ms interval, any run
      // before 1,900,000 ms is skipped. A missing timestamp reads as 0, so the first run passes.
      if(lastRun + minIntervalMillis > now)
      {
        return false;
      }
    }
    
    prefs.edit().putInt("UpdateUserDataAsyncTaskInProgress", 1).commit();
    Vector<RatedItem> feeds = new Vector<RatedItem>();
    try
    {
      String url = new StringBuilder(params[0])
        .append("Feeds/userdata.xml")
        .toString();
      HttpHelper httpHelper = new HttpHelper();
      Bundle resultData = httpHelper.getBundle(url, null, null, null);
      // A non-200 status or a caller's cancellation cancels the task, which also skips the
      // database step and the timestamp.
      if(resultData.getInt("STATUSCODE") == 200 && !isCancelled())
      {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // never load external entities referenced by the downloaded feed
        xr.setEntityResolver(new EntityResolver() {
          @Override
          public InputSource resolveEntity(String publicId, String systemId)
          {
            return new InputSource(new StringReader(""));
          }
        });
        RatedItemHandler plbXmlHandler = new RatedItemHandler();
        xr.setContentHandler(plbXmlHandler);
        StringReader strReader = new StringReader(resultData.getString("RESPONSE").trim());
        InputSource is = new InputSource(strReader);
        try
        {
          xr.parse(is);
          Vector<RatedItem> retVal = plbXmlHandler.getItems();
          if(retVal != null)
          {
            // Items are added only after a parse that did not throw, so a parse error leaves feeds
            // empty.
            feeds.addAll(retVal);
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
          cancel(true);
        }
      }
      else
      {
        cancel(true);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      cancel(true);
    }
    
    if(!isCancelled())
    {
      Context theApp = EventApplication.getInstance();
      Resources res = theApp.getResources();
      try
      {
      // Each item is written as a delete of the row matching its ParentID and ParentType, then a
      // fresh insert. If two items share that pair, the later one wins. Cancellation stops the
      // loop, leaving the earlier items already updated.
      for(int i = 0; i < feeds.size() && !isCancelled(); i++)
      {
        RatedItem ratedItem = feeds.elementAt(i);
        theApp.getContentResolver().delete(
          Uri.parse((String.format(
            res.getString(R.string.userdata_totals_uri),
            theApp.getPackageName(),
            0
            ))),
            "ParentID = " + ratedItem.getId() + " AND ParentType = " + ratedItem.getTypeId(),
            null
            );
        
        ContentValues ratedItemValues = new ContentValues();
        ratedItemValues.put("ParentID", ratedItem.getId());
        ratedItemValues.put("ParentType", ratedItem.getTypeId());
        ratedItemValues.put("TotalFavorites", ratedItem.getFavoritesCount());
        ratedItemValues.put("TotalVotes", ratedItem.getVotesCount());
        ratedItemValues.put("AverageRating", ratedItem.getAvgRating());
        
        theApp.getContentResolver().insert(
          Uri.parse((String.format(
            res.getString(R.string.userdata_totals_uri),
            theApp.getPackageName(),
            0
            ))),
            ratedItemValues
            );
      }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        cancel(true);
      }
    }

    // The flag is reset even after a failure, so the next run is not blocked by this one.
    prefs.edit().putInt("UpdateUserDataAsyncTaskInProgress", 0).commit();
    
    if(!isCancelled())
    {
      prefs.edit().putLong("UpdateUserDataAsyncTaskLastSuccessfulRun", nowMillis()).commit();
    }
    
    return true;
  }
  
  public void enableDefaultThrottling()
  {
    // 900000 ms is 15 minutes.
    enableThrottling(900000);
  }
  
  /**
   * Call this before execute, since updateUserData reads both fields on the background thread.
   */
  public void enableThrottling(long pMinIntervalMillis)
  {
    throttled = true;
    minIntervalMillis = pMinIntervalMillis;
  }
  
  // wall clock time, since the last run is persisted across reboots
  protected long nowMillis()
  {
    return System.currentTimeMillis();
  }
}
