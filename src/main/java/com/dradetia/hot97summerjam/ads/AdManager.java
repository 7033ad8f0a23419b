/*
 * Picks ad rows from a content provider for the selected site and controls how often an ad is
 * loaded. loadAd first asks advanceRotation, which counts calls in the settings store, and only
 * then starts an AdLoadTask with the per-site instance. queryAd builds a WHERE clause from the
 * fixed selection, the requested types and the current time, picks one matching row by weight and
 * turns it into an Ad. scheduleHide and scheduleDismiss later remove a shown ad after the number
 * of seconds stored under that ad's duration key.
 */
package com.dradetia.hot97summerjam.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.animation.Animation;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.tasks.AdLoadTask;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.Random;

public class AdManager
{
	/**
	 * Interface Definition for callback to be invoked when the loading of an
	 * ad is complete.
	 */
	public interface OnAdLoadListener
	{
		/**
		 * Called when the load finishes.
		 * 
		 * @param ad
		 */
		public void onAdLoaded(Context context, Ad ad);
	}

	/**
	 * One shared instance, kept only while requests come for the same site id.
	 */
	private static AdManager instance = null;

	public static final AdManager getInstance(final Context context, final int siteId)
	{
		// A different site id replaces the instance, so the URI and query built in the constructor
		// always match the current site.
		if (instance == null || (instance.getSiteId() != siteId))
		{
			instance = new AdManager(context, siteId);
		}
		return instance;
	}

	private int siteId = 0;
	private Uri uri = null;
	private String[] projection = null;
	private String selection = "";
	private String[] selectionArgs = null;
	private String sortOrder = null;

	protected AdManager(final Context context, final int siteId)
	{
		// The site id must be set first because buildUri reads it through getSiteId.
		setSiteId(siteId);
		setUri(buildUri(context));
		setProjection(buildProjection(context));

		String selection = buildSelection(context);
		String[] args = buildSelectionArgs(context);
		setSelection(selection, args);

		String sortOrder = buildSortOrder(context);
		setSortOrder(sortOrder);
	}

	public Uri buildUri(final Context context)
	{
		// The resource string is a format pattern filled with the package name and the site id.
		return Uri.parse(String.format(context.getResources().getString(R.string.ads_uri), context.getPackageName(), getSiteId()));
	}

	public Uri getUri()
	{
		return this.uri;
	}

	public void setUri(final Uri uri)
	{
		this.uri = uri;
	}

	public String[] buildProjection(final Context context)
	{
		return context.getResources().getStringArray(R.array.ads_projection);
	}

	public String[] getProjection()
	{
		return this.projection;
	}

	public void setProjection(final String[] projection)
	{
		this.projection = projection;
	}

	public String buildSelection(final Context context)
	{
		// Type code 0 is AdType.ANY, so rows stored with that code are never returned.
		return "Type != 0"; // All except ANY
	}

	public String getSelection()
	{
		return this.selection;
	}

	public String[] buildSelectionArgs(final Context context)
	{
		return null;
	}

	public String[] getSelectionArgs()
	{
		return this.selectionArgs;
	}

	public void setSelection(final String selection, final String[] selectionArgs)
	{
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}

	public String buildSortOrder(final Context context)
	{
		return null;
	}

	public String getSortOrder()
	{
		return this.sortOrder;
	}

	public void setSortOrder(final String sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public static void loadAd(final Context context, final SettingsStore settingsStore, final OnAdLoadListener onAdLoadListener, final AdType type)
	{
		loadAd(context, settingsStore, onAdLoadListener, new AdType[] { type });
	}

	public static synchronized void loadAd(final Context context, final SettingsStore settingsStore, final OnAdLoadListener onAdLoadListener, final AdType[] types)
	{
		// Most calls only bump the stored counter; a load task starts only when the rotation
		// reaches the configured frequency.
		if (advanceRotation(settingsStore))
		{
			// The selected event instance id is cast to int and used as the site id, so picking
			// another event switches the instance.
			int siteId = ((int) EventInstance.getSelectedInstanceId(settingsStore));
			AdLoadTask task = new AdLoadTask(getInstance(context, siteId), context, settingsStore, onAdLoadListener, types);
			task.execute();
		}
	}

	protected static synchronized boolean advanceRotation(final SettingsStore settingsStore)
	{
		int adCount = getAdCount(settingsStore);
		int adFrequency = getAdFrequency(settingsStore);

		boolean advanceToNextAd = false;
		// With the default frequency of 4 and a count starting at 0, calls store 1, 2 and 3 and
		// return false, and the fourth call resets to 0 and returns true. A frequency of 1 or less
		// makes every call return true.
		if (adCount + 1 >= adFrequency)
		{
			advanceToNextAd = true;
			saveAdCount(settingsStore.newEditor(), 0);
		}
		else
		{
			saveAdCount(settingsStore.newEditor(), ++adCount);
		}

		return advanceToNextAd;
	}

	public Ad queryAd(final Context context, final SettingsStore settingsStore, final AdType[] types, final boolean ensureCache)
	{
		Ad ad = null;
		Cursor cursor = null;

		try
		{
			ContentResolver resolver = context.getContentResolver();
			// The WHERE clause is built on each call so the date filter uses the current time.
			cursor = resolver.query(getUri(), getProjection(), buildWhereClause(types), getSelectionArgs(), getSortOrder());

			if (cursor != null && cursor.getCount() != 0)
			{
				// Only one row is positioned; all other rows are left unread.
				chooseRandomRow(cursor);
				ad = Ad.fromCursor(cursor);

				if (ad != null && ensureCache)
				{
					// If the image is not already in the cache, this downloads it before
					// returning, so the calling thread waits on the network.
					ad.ensureCached(context, settingsStore);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including the query itself, is only printed, and the method returns
			// null or the ad built so far.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return ad;
	}

	/**
	 * Sets the cursor to a row which is randomly chosen based on weighting. This
	 * will not advance through all the rows in the cursor but set it to the
	 * chosen row.
	 * 
	 * @param cursor
	 */
	protected static final void chooseRandomRow(final Cursor cursor)
	{
		if (cursor == null)
		{
			throw new NullPointerException("The cursor was null");
		}
		if (cursor.getCount() == 1)
		{
			cursor.moveToFirst();
		}
		else
		{
			// For weights 2, 3 and 5 the total is 10; a chosen value of 4 gives running sums 2 and
			// then 5, so the second row is selected.
			int sum = 0;
			int total = sumColumn(cursor, "Weight");
			Random random = new Random();
			// chosen falls in 0 to total-1. The loop stops on the first row whose running weight
			// sum exceeds it.
			int chosen = Math.abs(random.nextInt() % total);
			int weightColumn = cursor.getColumnIndex("Weight");

			if (cursor.moveToFirst())
			{
				do
				{
					sum += cursor.getInt(weightColumn);
					if (sum > chosen)
					{
						break;
					}
				}
				while (cursor.moveToNext());
			}
		}
	}

	public static final int sumColumn(final Cursor cursor, final String column)
	{
		int sum = 0;
		if (cursor == null)
		{
			throw new NullPointerException("The cursor was null");
		}
		else
		{
			// The position is saved so that summing does not move the caller's cursor. For an
			// empty cursor moveToFirst fails and the position is never touched.
			int initPosition = cursor.getPosition();
			if (cursor.moveToFirst())
			{
				do
				{
					sum += cursor.getInt(cursor.getColumnIndexOrThrow(column));
				}
				while (cursor.moveToNext());
				cursor.moveToPosition(initPosition);
			}
		}
		return sum;
	}

	protected static int getAdCount(final SettingsStore settings)
	{
		return settings.getInt("AdCount", 0);
	}

	protected static boolean saveAdCount(final SharedPreferences.Editor editor, final int adCount)
	{
		// commit writes synchronously and returns whether it succeeded; advanceRotation ignores
		// the result.
		return editor.putInt("AdCount", adCount).commit();
	}

	protected static int getAdFrequency(final SettingsStore settings)
	{
		// With no stored value, an ad is loaded on every fourth call.
		return settings.getInt("AdFrequency", 4);
	}

	protected String buildTypeFilter(final AdType type)
	{
		// ANY gives an empty filter because it matches all types.
		return (type == AdType.ANY) ? "" : "(Type = " + type.getCode() + ")";
	}

	/**
	 * Non-empty parts are joined with AND. For example, the default selection with BANNER_BOTTOM
	 * and INTERSTITIAL gives (Type != 0) AND ((Type = 1) OR (Type = 2)) AND the date filter.
	 */
	protected String buildWhereClause(final AdType[] types)
	{
		StringBuilder whereClause = new StringBuilder("");

		if (!TextUtils.isEmpty(getSelection()))
		{
			whereClause.append("(").append(getSelection()).append(")");
		}

		String typesClause = buildTypesClause(types);
		if (!TextUtils.isEmpty(typesClause))
		{
			if (!TextUtils.isEmpty(whereClause))
			{
				whereClause.append(" AND ");
			}
			whereClause.append(typesClause);
		}

		String dateFilter = buildDateFilter();
		if (!TextUtils.isEmpty(dateFilter))
		{
			if (!TextUtils.isEmpty(whereClause))
			{
				whereClause.append(" AND ");
			}
			whereClause.append(dateFilter);
		}

		return whereClause.toString();
	}

	protected String buildDateFilter()
	{
		// Dates are compared in seconds since the epoch, so StartDate and EndDate columns must be
		// stored in seconds.
		long now = (System.currentTimeMillis() / 1000); // Seconds
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("(");

		// A zero StartDate or EndDate means no limit on that side, and EndDate is exclusive.
		whereClause.append("((StartDate <= ").append(now).append(") OR (StartDate = 0))");
		whereClause.append(" AND ");
		whereClause.append("((EndDate > ").append(now).append(") OR (EndDate = 0))");

		whereClause.append(")");
		return whereClause.toString();
	}

	protected String buildTypesClause(final AdType[] types)
	{
		String typesClause = "";
		if (types != null && types.length != 0)
		{
			StringBuilder clause = new StringBuilder();
			for (int i = 0; i < types.length; i++)
			{
				AdType type = types[i];

				// Any ANY in the array clears the clause built so far and stops, so no type
				// restriction is added.
				if (type == AdType.ANY)
				{
					clause.setLength(0);
					break;
				}

				if (clause.length() <= 0)
				{
					clause.append("(");
				}
				else
				{
					clause.append(" OR ");
				}
				clause.append(buildTypeFilter(type));
			}
			if (clause.length() > 0)
			{
				typesClause = clause.append(")").toString();
			}
		}
		return typesClause;
	}

	/**
	 * Schedules the given Ad view to be removed according to the ad hide
	 * duration stored in the preferences. The hide will be triggered using a
	 * Handler.postDelayed(...). See
	 * {@link Ad#hide(boolean, android.view.animation.Animation.AnimationListener)
	 * } for more information on the args.
	 * 
	 * @param ad
	 * @param settingsStore
	 * 
	 */
	public static void scheduleHide(final Ad ad, final SettingsStore settingsStore)
	{
		scheduleHide(ad, settingsStore, null);
	}

	public static void scheduleHide(final Ad ad, final SettingsStore settingsStore, final Animation.AnimationListener listener)
	{
		if (ad != null)
		{
			// The Handler is tied to the calling thread's Looper, so this must be called on a
			// thread that has one, and the hide runs on that thread.
			Handler handler = new Handler();
			// The stored duration is in seconds, defaults to 10 and is converted to milliseconds
			// below.
			int duration = settingsStore.getInt(ad.getDurationKey(), 10);

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ad.hide(true, listener);
				}
			}, duration * 1000);
		}
	}

	/**
	 * Schedules the given dialog for dismissal according to the ad hide
	 * duration stored in the preferences.
	 * The dismiss will be triggered using a Handler.postDelayed(...).
	 * 
	 * @param ad
	 * @param dialogFragment
	 * @param settingsStore
	 */
	public static void scheduleDismiss(final Ad ad, final DialogFragment dialogFragment, final SettingsStore settingsStore)
	{
		Handler handler = new Handler();
		int duration = settingsStore.getInt(ad.getDurationKey(), 10);

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Any exception from dismissing, for example when the dialog is no longer in a
					// state to be dismissed, is ignored.
					dialogFragment.dismiss();
				}
				catch (Exception e)
				{
					;
				}
			}
		}, duration * 1000);
	}

	public int getSiteId()
	{
		return this.siteId;
	}

	protected void setSiteId(final int siteId)
	{
		this.siteId = siteId;
	}
}
