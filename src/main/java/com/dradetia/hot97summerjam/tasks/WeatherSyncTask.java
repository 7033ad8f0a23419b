/*
 * Fetches the forecast XML at params[0], parses it into Day records with ForecastXmlHandler, and
 * rewrites the weather table through the content provider. Old rows are deleted only when parsing
 * produced at least one day, so an empty feed leaves the current forecast in place. Returns false
 * when any step throws, and true otherwise, including after a non-200 response or a run cut short
 * by cancellation.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler.Day;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherSyncTask
  extends AsyncTask<String, Void, Boolean>
{  
  @Override
  protected Boolean doInBackground(String... params)
  {
    return updateWeather(params);
  }
  
  protected Boolean updateWeather(String... params)
  {
    String url = params[0];
    
    // The application instance supplies the resolver and resources, so the task needs no Context
    // from its caller.
    Context theApp = EventApplication.getInstance();
    Resources res = theApp.getResources();
    
    try
    {
      HttpHelper httpHelper = new HttpHelper();
      Bundle resultData = httpHelper.getBundle(url, null, null, null);
      // Any other status skips all work, and the method still returns true.
      if(resultData.getInt("STATUSCODE") == 200)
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
        ForecastXmlHandler plbXmlHandler = new ForecastXmlHandler();
        xr.setContentHandler(plbXmlHandler);
        // Trimmed because leading whitespace before an XML declaration makes a SAX parser reject
        // the document.
        StringReader strReader = new StringReader(resultData.getString("RESPONSE").trim());
        xr.parse(new InputSource(strReader));
        Vector<Day> days = plbXmlHandler.getDays();
        if(!days.isEmpty())
        {
          // The null selection deletes every row behind the formatted weather URI before the new
          // days are inserted.
          theApp.getContentResolver().delete(
            Uri.parse((String.format(
              res.getString(R.string.weather_uri),
              theApp.getPackageName(),
              0
              ))),
              null,
              null
              );
        }
        // Cancellation stops the inserts part-way; because the delete has already run, the table
        // then holds only the days inserted so far, and the result is still true.
        for(int i = 0; i < days.size() && !isCancelled(); i++)
        {
          Day day = days.elementAt(i);
          
          ContentValues dayValues = new ContentValues();
          dayValues.put("InstanceID", day.getInstanceId());
          dayValues.put("Day", day.getDate());
          dayValues.put("Location", day.getLocation());
          dayValues.put("ImageURL", day.getImage());
          dayValues.put("Icon", day.getIcon());
          dayValues.put("SkyIcon", day.getSkyIcon());
          dayValues.put("TempHigh", day.getTempHigh());
          dayValues.put("TempLow", day.getTempLow());
          dayValues.put("Precipitation", day.getPrecipitation());
          dayValues.put("HeatIndex", day.getHeatIndex());
          dayValues.put("WindChill", day.getWindChill());
          dayValues.put("Summary", day.getSummary());
          dayValues.put("Detail", day.getDetail());
          dayValues.put("Active", day.getActive());

          theApp.getContentResolver().insert(
            Uri.parse((String.format(
              res.getString(R.string.weather_uri),
              theApp.getPackageName(),
              0
              ))),
              dayValues
              );
        }
      }
    }
    catch(Exception ex)
    {
      // A failure part-way through the inserts also leaves only the rows inserted before it; the
      // result is false.
      ex.printStackTrace();
      return false;
    }

    return true;
  }
}
