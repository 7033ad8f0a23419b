/*
 * Shows a weather popup with today's conditions in a header and up to two rows for the following
 * days. It works from a Vector of forecast days. The days come either directly through the first
 * constructor, which sets locationId to -1, or from a content provider read by a CursorLoader for
 * a location id. In the loader path, onCreateView starts the loader, and onLoadFinished hands the
 * cursor to loadForecasts, which turns each row into a Day and calls showForecasts. After a system
 * rebuild, onCreate restores the location id, units and time zone id saved by onSaveInstanceState,
 * so the rebuilt dialog loads its days through the loader.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler.Day;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class WeatherDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * -1 marks a dialog built with its forecasts already supplied. Any other value is the location
	 * whose stored forecast the loader reads.
	 */
	private long locationId;
	
	private String units;
	private String timeZoneId;
	private String packageName;
	
	private TextView cityLabel;
	private TextView temperatureLabel;
	private TextView chillLabel;
	private TextView chillValueLabel;
	private TextView precipitationLabel;
	private TextView detailLabel;
	
	private ImageView weatherImage;
	private ImageButton closeButton;
	
	private LinearLayout forecastContainer;
	private RelativeLayout rootLayout;
	
	/**
	 * Index 0 fills the header; indexes 1 and 2 become the rows below it.
	 */
	private Vector<Day> forecasts;
	
	private Context context;
	
	View.OnClickListener dismissListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			getDialog().dismiss();			
		}
	};
		
	public WeatherDialogFragment(Context context, Vector<Day> forecasts, String units, String timeZoneId){
		this.forecasts = forecasts;
		this.units = units;
		this.context = context;
		this.timeZoneId = timeZoneId;
		
		this.packageName = this.context.getPackageName();
		this.locationId = -1;
	}
	
	/**
	 * If -1 is passed here, onCreateView skips the loader and, with forecasts null, shows nothing.
	 */
	public WeatherDialogFragment(Context context, long id, String units, String timeZoneId){
		this.locationId = id;
		this.units = units;
		this.context = context;
		this.timeZoneId = timeZoneId;
		
		this.packageName = this.context.getPackageName();
	}
	
	/** For the system, which rebuilds a shown dialog after a restart. */
	public WeatherDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (context == null) {
			// Rebuilt by the system: the saved instance's forecast is loaded again.
			context = getActivity();
			packageName = context.getPackageName();
			locationId = savedInstanceState.getLong("locationId");
			units = savedInstanceState.getString("units");
			timeZoneId = savedInstanceState.getString("timeZoneId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A dialog built from a Vector saves the selected event instance id in place of -1. After
		// a rebuild it then reloads that instance's forecast from the provider, since the Vector
		// itself is not saved.
		outState.putLong("locationId", locationId != -1 ? locationId
				: EventInstance.getSelectedInstanceId(SettingsStore.forSelectedSkin(context)));
		outState.putString("units", units);
		outState.putString("timeZoneId", timeZoneId);
	}

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(2));
		
		View layout = inflater.inflate(R.layout.weather_popup, container);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		cityLabel = (TextView) layout.findViewById(R.id.weather_popup_city_label);
		
		closeButton = (ImageButton) layout.findViewById(R.id.weather_popup_close);
		closeButton.setOnClickListener(dismissListener);
		
		weatherImage = (ImageView) layout.findViewById(R.id.weather_image);
		temperatureLabel = (TextView) layout.findViewById(R.id.weather_popup_temperature_label);
		chillLabel = (TextView) layout.findViewById(R.id.weather_popup_index_chill_label);
		chillValueLabel = (TextView) layout.findViewById(R.id.weather_popup_index_chill_value_label);
		precipitationLabel = (TextView) layout.findViewById(R.id.weather_popup_precipitation_value_label);
		detailLabel = (TextView) layout.findViewById(R.id.weather_popup_detail_label);
		forecastContainer = (LinearLayout) layout.findViewById(R.id.weather_popup_container);
		rootLayout = (RelativeLayout) layout.findViewById(R.id.weather_dialog_layout_root);
		
		if (locationId != -1){
			// load the stored forecast for this location
			getLoaderManager().initLoader(0, null, this);
		}else {
			// showForecasts runs only after the views above are looked up, because it writes
			// straight into them.
			showForecasts();
		}
		
		return layout;
	}
	
	private void showForecasts(){
		if (forecasts == null || forecasts.isEmpty()){
			return;
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Day f = forecasts.get(0);
		
		if (f != null){
			cityLabel.setText(f.getLocation());
			
			// The icon is a PNG named after the day's icon value, in a weather folder under the
			// directory FileUtils.getDir returns. decodeFile returns null when the file is
			// missing, which leaves the image empty.
			Bitmap b = BitmapFactory.decodeFile(String.format(
					"%1$s/weather/%2$s.png", 
					FileUtils.getDir(getActivity(), true).getPath(), f.getIcon()));
			
			weatherImage.setImageBitmap(b);
			
			String high = f.getTempHigh();
			String low = f.getTempLow();
			
			temperatureLabel.setText(high + "/" + low);
			
			// The heat index is preferred, and the wind chill is shown only when there is no
			// usable heat index. A value counts as missing when it is empty or "NA" in any letter
			// case. When both are missing, the two labels are hidden but keep their space.
			if (!StringUtils.isEmpty(f.getHeatIndex()) && 
					!f.getHeatIndex().equalsIgnoreCase("NA")){
				
				chillLabel.setText("Heat Index");
				chillValueLabel.setText(f.getHeatIndex());
				
			}else if (!StringUtils.isEmpty(f.getWindChill()) &&
					!f.getWindChill().equalsIgnoreCase("NA")){
				
				chillLabel.setText("Wind Chill");
				chillValueLabel.setText(f.getWindChill());
			}else {
				chillLabel.setVisibility(LinearLayout.INVISIBLE);
				chillValueLabel.setVisibility(LinearLayout.INVISIBLE);
			}
			
			precipitationLabel.setText(f.getPrecipitation() + "%");
			detailLabel.setText(f.getSummary());
		}
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		
		// Reads indexes 1 and 2 where present, so a Vector of one or two elements shows
		// only the days it has.
		for (int i = 1; i < 3 && i < forecasts.size(); i++) {
			Day nextDay = (forecasts.get(i));
			
			if (nextDay != null){
				// getDate holds whole seconds as a decimal string, and a non-numeric or
				// out-of-int-range value makes Integer.valueOf throw NumberFormatException.
				// Multiplying as a long avoids int overflow: 2,000,000,000 s becomes
				// 2,000,000,000,000 ms.
				long seconds = Integer.valueOf(nextDay.getDate()).intValue();
				long millis = seconds * 1000;
				
				// The weekday is computed in the time zone id given at construction.
				// TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
				TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
				GregorianCalendar day = new GregorianCalendar(timeZone);
				day.setTimeInMillis(millis);
				
				String shortDay = null;
				
				switch (day.get(Calendar.DAY_OF_WEEK)){
					case GregorianCalendar.SUNDAY:
						shortDay = "Sun";
						break;
					case GregorianCalendar.MONDAY:
						shortDay = "Mon";
						break;
					case GregorianCalendar.TUESDAY:
						shortDay = "Tues";
						break;
					case GregorianCalendar.WEDNESDAY:
						shortDay = "Wed";
						break;
					case GregorianCalendar.THURSDAY:
						shortDay = "Thurs";
						break;
					case GregorianCalendar.FRIDAY:
						shortDay = "Fri";
						break;
					case GregorianCalendar.SATURDAY:
						shortDay = "Sat";
						break;
				}
				
				View row = layoutInflater.inflate(R.layout.weather_row, null);
				// Each row is 40dp tall, rounded to the nearest pixel; at density 1.5 that is 40 x
				// 1.5 + 0.5 = 60.5, giving 60 px.
				row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
						(int) (40 * density + 0.5f)));
				
				TextView day1Label = (TextView) row.findViewById(R.id.weather_popup_row_day_label);
				day1Label.setVisibility(TextView.VISIBLE);
				
				if (!StringUtils.isEmpty(shortDay)){
					day1Label.setText(shortDay);
				}
				
				ImageView image = (ImageView) row.findViewById(R.id.weather_row_image);
				
				Bitmap b = BitmapFactory.decodeFile(String.format("%1$s/weather/%2$s.png", 
						FileUtils.getDir(getActivity(), true).getPath(), nextDay.getIcon()));
				
				image.setImageBitmap(b);
				
				String high = nextDay.getTempHigh();
				String low = nextDay.getTempLow();
				
				TextView high_low = (TextView) row.findViewById(R.id.weather_popup_row_high_low_label);
				high_low.setText(high + "/" + low);
				
				TextView summary = (TextView) row.findViewById(R.id.weather_popup_row_summary_label);
				summary.setText(nextDay.getSummary());
				
				// Inserting at child position i requires the container to already hold at least i
				// children, counting rows added earlier in this loop. This places day 1 before day
				// 2.
				this.forecastContainer.addView(row, i);
			}
		}
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	Resources res = getResources();
		
		// The URI format is filled with the package name and then the location id.
		Uri weatherUri = Uri.parse(String.format(res.getString(R.string.weather_uri),
        		this.packageName, this.locationId));
		
		return new CursorLoader(context, 
						weatherUri, 
						res.getStringArray(R.array.weather_projection), 
						null, 
						null, 
						res.getString(R.string.weather_sort));
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    	onCursorLoaded(loader, c);
	}

	/**
	 * Nothing to release, because loadForecasts copies each row's values into Day objects and
	 * keeps no reference to the cursor.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
		loadForecasts(c);
	}
	
	public void loadForecasts(Cursor c){
		// Creates a fresh Vector on each load, so a reload replaces the previous days instead of
		// appending to them.
		forecasts = new Vector<Day>();
		
		// showForecasts runs only when the cursor has at least one row; an empty result leaves the
		// views as inflated.
		if (c.moveToFirst()){
			ForecastXmlHandler forecastParser = new ForecastXmlHandler();
			
			do {
				// Day is an inner class of ForecastXmlHandler, so creating one needs a handler
				// instance. The integer columns are converted to strings because every argument
				// passed here is a String.
				Day f = forecastParser.new Day(
						Integer.toString(c.getInt(c.getColumnIndex("ID"))),
						Integer.toString(c.getInt(c.getColumnIndex("InstanceID"))),
						Integer.toString(c.getInt(c.getColumnIndex("Day"))),
						c.getString(c.getColumnIndex("Location")),
						c.getString(c.getColumnIndex("ImageURL")),
						c.getString(c.getColumnIndex("Icon")),
						c.getString(c.getColumnIndex("SkyIcon")),
						c.getString(c.getColumnIndex("TempHigh")),
						c.getString(c.getColumnIndex("TempLow")),
						c.getString(c.getColumnIndex("Precipitation")),
						c.getString(c.getColumnIndex("HeatIndex")),
						c.getString(c.getColumnIndex("WindChill")),
						c.getString(c.getColumnIndex("Summary")),
						c.getString(c.getColumnIndex("Detail")),
						Integer.toString(c.getInt(c.getColumnIndex("Active")))
					);
			
				forecasts.addElement(f);
				
			} while (c.moveToNext());
			
			Day f = forecasts.get(0);
			
			showForecasts();
		}
	}
}
