/*
 * Turns an action URI into the matching screen, dialog or external app. The static dispatch reads
 * an action number from the URI's first path segment, wraps the URI in UriParams and hands it to
 * DataDispatcher, ShareAndContactDispatcher or a new ActionDispatcher, whose constructor does all
 * of its work by switching on the action type. Most handlers read named values from the params,
 * log and return false when a required one is missing, and otherwise start an activity by class
 * name or show a dialog fragment through the given fragment manager. The context, settings and
 * fragment manager kept in fields are shared with the skin download task and the instance chooser
 * listener, which run after the constructor has returned.
 */
package com.dradetia.hot97summerjam.dispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.ae;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.fragments.dialogs.InstanceSelectorDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.ProgressMessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.SubmenuDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.WeatherDialogFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.tasks.DownloadTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONException;

public class ActionDispatcher {
	/**
	 * Settings given to the constructor; the getters read the event ID, cloud directory, menu type
	 * and selected instance from here.
	 */
	private SettingsStore preferences;
	/**
	 * The sending activity, kept so the download task, applySkin and the chooser listener can
	 * start activities, and cast back to Activity, after the constructor returns.
	 */
	private Context context;
	/**
	 * Used by SkinDownloadTask to show its progress and error dialogs, which happen long after the
	 * constructor has finished.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;
	
	
	/**
	 * Runs the action immediately, so callers create the object only for its side effect; each
	 * handler's boolean result is dropped here. The dispatch methods pass their animated argument
	 * into isChildApp. Action types with no case fall to the default branch and do nothing.
	 */
	public ActionDispatcher (Activity sender, SettingsStore settings, String pageTitle, ActionType action, UriParams params, android.support.v4.app.FragmentManager fm, boolean isChildApp) {
		// The fields are set before the switch because handlers such as showWeatherDialog,
		// openTimeline and downloadSkin read them through getters rather than through their
		// arguments.
		context = sender;
		preferences = settings;
		fragmentManager = fm;
		
		switch (action) {
			case OpenURL:
				openUrl(sender, settings, params);
				break;
			case PlayVideo:
				playVideo(sender, settings, params);
				break;
			case ShowLighter:
				openLighter(sender);
				break;
			case Custom:
				handleCustomAction(sender, settings, params);
				break;
			case Settings:
				openSettings(sender);
				break;
			case ScavengerHunt:
				openScavengerIntro(sender, pageTitle);
				break;
			case Slideshow:
				showSlideShow(sender, pageTitle, params, fm);
				break;
			case Weather:
				showWeatherDialog(sender, settings, fm);
				break;
			case Feed:
				openFeed(sender, pageTitle, params, isChildApp);
				break;
			case FeedGroup:
				openFeedGroup(sender, pageTitle, params, isChildApp);
				break;
			case MothershipChildEventList:
				openChildApp(sender, params);
				break;
			case SlackerRadio:
				openSlackerRadio(sender, settings, params);
				break;
			case Directions:
				openMapDirections(sender, settings, params);
				break;
			case Map:
				openCustomMap(sender, settings, params);
				break;
			case Trailer:
				openRawMediaPlayer(sender);
				break;
			case PhotoEditor:
				openPhotoEditor(sender, settings, pageTitle, params);
				break;
			case EventInfoDetail:
				openEventInfoById(sender, pageTitle, params);
				break;
			case EventInfoList:
				openEventInfo(sender, pageTitle);
				break;
			case CachedHTML:
				openHtmlViewer(sender, pageTitle, params);
				break;
			case OpenStoryView:
				openStoryDetail(sender, params);
				break;
			case SubMenu:
				showSubMenu(sender, settings, params, fm);
				break;
			case Trivia:
				openTrivia(sender, settings, params);
				break;
			case FeaturedContentList:
				openFeaturedList(sender, settings, pageTitle, params, isChildApp);
				break;
			case MothershipChildApp:
				downloadSkin(sender, fm, params);
				break;
			case MothershipHome:
				goHome(sender);
				break;
			case Timeline:
				openTimeline(sender, pageTitle, params, isChildApp);
				break;
			case ChangeInstance:
				showInstanceChooser(false, fm);
				break;
			default:
				//do nothing
				break;
		}
	}
	
	/**
	 * Needs a url value; without it the method logs and returns false before building any intent.
	 * The class name comes from activityClassTemplate, so for a package P it resolves to
	 * P.activities.HTMLViewerActivity.
	 */
	private static boolean openHtmlViewer (Context sender, String pageTitle, UriParams params) {
		String url = "";
		try {
			url = params.getString("url");
		} catch (JSONException ex) {
			Log.e("Dispatch","No valid URL found");
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(sender.getPackageName(), String.format(activityClassTemplate(sender), "HTMLViewerActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.putExtra("com.dradetia.url", url);
		// The new-task flag lets startActivity work when sender is a plain Context rather than an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sender.startActivity(intent);
		return true;
	}
	
	/**
	 * Takes no params and adds no flags, so the player opens inside the sender's own task.
	 */
	private boolean openRawMediaPlayer(Context sender) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(sender), "RawMediaPlayerActivity"));
		sender.startActivity(intent);
		return true;
	}
	
	/**
	 * The class name is fixed rather than built from a template. If that activity is not in the
	 * app, the exception is only logged and the method still returns true, so callers cannot tell
	 * the launch failed.
	 */
	private boolean openPhotoEditor (Context sender, SettingsStore settings, String pageTitle, UriParams params) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), "com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity");
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			sender.startActivity(intent);
		}
		catch (ActivityNotFoundException ex) {
			Log.e("Dispatch","Activity not found, do you have the PhotoFlairPlugin library included in this project?");
		}
		return true;
	}
	
	/**
	 * filename is required; annotationId is optional and stays an empty string when absent, and
	 * that empty string is still sent as an extra. The activity is resolved under the package's
	 * ._custom. subpackage, not under .activities.
	 */
	private boolean openCustomMap (Context sender, SettingsStore settings, UriParams params) {
		String filename = "";
		String annotationId = "";
		try {
			filename = params.getString("filename");
		} catch (JSONException ex) {
			Log.e("Dispatch","No valid map name found");
			return false;
		}
		try {
			annotationId = params.getString("annotationId");
		} catch (JSONException ignore) {
		}
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(customActivityTemplate(sender), "CustomMapActivity"));
		intent.putExtra("com.dradetia.map", filename);
		intent.putExtra("com.dradetia.annotation", annotationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sender.startActivity(intent);
		return true;
	}
	
	/**
	 * Passes on only the page title and the child-app flag; params and settings are not read.
	 */
	private boolean openFeaturedList (Context sender, SettingsStore settings, String pageTitle, UriParams params, boolean isChildApp) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(sender), "FeaturedListActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.dradetia.is_child_app", isChildApp);
		sender.startActivity(intent);
		return true;
	}
	
	/**
	 * Accepts three kinds of destination in a fixed order of priority: a full url, then an
	 * address, then a lat and long pair. Each lookup has its own try, so a missing key leaves an
	 * empty string without stopping the later lookups.
	 */
	private boolean openMapDirections (Context sender, SettingsStore settings, UriParams params) {
		String mapUrl = "";
		String address = "";
		String latitude = "";
		String longitude = "";
		try {
			mapUrl = params.getString("url");
		} catch (JSONException ignore) {
			
		}
		try {
			address = params.getString("address");
		} catch (JSONException ignore) {
			
		}
		// lat and long share one try: if lat is found and long is missing, lat keeps its value but
		// long stays empty, so the pair branch below is not taken.
		try {
			latitude = params.getString("lat");
			longitude = params.getString("long");
		} catch (JSONException ignore) {
			
		}
		
		// Bails out only when no kind of destination is usable; a lat without a long, or a long
		// without a lat, counts as unusable.
		if (StringUtils.isNullOrEmpty(mapUrl) && StringUtils.isNullOrEmpty(address) && (StringUtils.isNullOrEmpty(latitude) || StringUtils.isNullOrEmpty(longitude))) {
			Log.e("Dispatch", "No valid url, address, or lat//long found.");
			return false;
		}
		
		if (!StringUtils.isNullOrEmpty(mapUrl)) {
			// Removes the literal start-address parameter, so for example
			// ...?saddr=Current%20Location&daddr=X becomes ...?daddr=X before it is opened.
			mapUrl = mapUrl.replace("saddr=Current%20Location&", "");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
			// The explicit component sends the intent straight to the Google Maps activity instead
			// of letting the system choose a handler.
			intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sender.startActivity(intent);
			return true;
		}
		
		if (!StringUtils.isNullOrEmpty(address)) {
			// Spaces become + before encoding, and the encoder then escapes each +, so "1 Main St"
			// is sent as daddr=1%2BMain%2BSt.
			mapUrl = String.format("http://maps.google.com/maps?f=d&daddr=%1$s", URLEncoder.encode(address.replace(" ", "+")));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
			intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
			sender.startActivity(intent);
			return true;
		}
		
		if (!StringUtils.isNullOrEmpty(latitude) && !StringUtils.isNullOrEmpty(longitude)) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%1$s,%2$s", latitude, longitude)));
			sender.startActivity(intent);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only checks that the url key is present; how the URL is opened is left to AppUtils.openUrl.
	 */
	private static boolean openUrl(Context sender, SettingsStore settings, UriParams params) {
		String url = "";
		try {
			url = params.getString("url");
		} catch (JSONException e) {
			Log.e("Dispatch","No valid URL found");
			return false;
		}
		AppUtils.openUrl(sender, url);
		return true;
	}
	
	/**
	 * Needs a url value. The result is true once startActivity returns, whatever app ends up
	 * handling the video.
	 */
	private static boolean playVideo (Context sender, SettingsStore settings, UriParams params) {
		String videoUrl = "";
		try {
			videoUrl = params.getString("url");
		} catch (JSONException ex) {
			Log.e("Dispatch","No valid URL found");
			return false;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(videoUrl));
		if (!videoUrl.contains("youtube")) {
			intent.setDataAndType(Uri.parse(videoUrl), "video/*");
		}
		sender.startActivity(intent);
		
		return true;
	}
	
	/**
	 * The title extra is always the fixed text Settings rather than the page title used by the
	 * other screens.
	 */
	private boolean openSettings (Context context) {
		Intent intent;
		
		intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "SettingsActivity"));
		intent.putExtra("com.dradetia.pagetitle", "Settings");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		
		return true;
	}
	
	private boolean openScavengerIntro (Context context, String pageTitle) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "ScavengerIntroActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * The station id comes from the params id value; when that is missing it falls back to the
	 * stored station setting, and to an empty string when none is stored. As with the other plugin
	 * launches, a missing activity is only logged and true is still returned.
	 */
	private boolean openSlackerRadio (Context context, SettingsStore settings, UriParams params) {
		String stationId = "";
		try {
			stationId = params.getString("id");
		} catch (JSONException e) {
			stationId = settings.getString("SlackerId","");
		}
		
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), "com.slacker.gui.SlackerRadioAndroidPlugin");
		intent.putExtra("com.dradetia.slacker.stationid", stationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.e("Dispatch","Activity not found, do you have the SlackerRadioPlugin library included in this project?");
		}
		return true;
	}
	
	/**
	 * The context and settings arguments go unused; the dialog is built from the fields, with the
	 * instance time zone read from Selected_InstanceTimeZone and the device's default zone ID used
	 * when it is not set.
	 */
	private boolean showWeatherDialog(Context context, SettingsStore settings, android.support.v4.app.FragmentManager fm) {
		WeatherDialogFragment weatherFragment = new WeatherDialogFragment(getContext(), getInstanceId(),getSelectedSkin(),getPreferences().getString("Selected_InstanceTimeZone", TimeZone.getDefault().getID()));
		weatherFragment.setStyle(DialogFragment.STYLE_NO_FRAME,android.R.style.Theme);
		weatherFragment.show(fm,"weather_fragment");
		return true;
	}
	
	/**
	 * Fixed plugin class name; a missing activity is logged and true is still returned.
	 */
	private boolean openLighter (Context context) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(),"com.dradetia.lighter.lighter");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("Dispatch","Activity not found, do you have the LighterPlugin library included in this project?");
		}
		return true;
	}
	
	private boolean openTrivia (Context context, SettingsStore settings, UriParams params) {
		Log.e("Dispatch", "Trivia not currently implemented.");
		return true;
	}
	
	/**
	 * Needs id as a long; when it is missing or not numeric the method returns false, so the
	 * initial -1 is never sent.
	 */
	public boolean openChildApp (Context context, UriParams params) {
		long id = -1L;
		try {
			id = params.getLong("id");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid child event ID");
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "ChildAppListActivity"));
		intent.putExtra("com.dradetia.id", id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Goes back home by restarting the app on its last code, see restartApp.
	 */
	private boolean goHome (Activity context) {
		restartApp(context);
		return true;
	}
	
	private boolean handleCustomAction (Context context, SettingsStore settings, UriParams params) {
		return true;
	}
	
	/**
	 * Needs id as an int. The submenu dialog gets the same context, settings and fragment manager,
	 * and is shown frameless under the submenu_fragment tag.
	 */
	private boolean showSubMenu (Context context, SettingsStore settings, UriParams params, android.support.v4.app.FragmentManager fm) {
		int id = -1;
		try {
			id = params.getInt("id");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No ID");
			return false;
		}
		SubmenuDialogFragment submenuFragment = new SubmenuDialogFragment(context, settings, fm,id);
		submenuFragment.setStyle(DialogFragment.STYLE_NO_FRAME,android.R.style.Theme);
		submenuFragment.show(fm,"submenu_fragment");
		return true;
	}
	
	/**
	 * The list form of the event info screen: it sends a page title but no id extra.
	 */
	private void openEventInfo (Context context, String pageTitle) {
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "EventInfoActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the same activity as openEventInfo, but with an id extra and no page title; a missing
	 * id returns false.
	 */
	private boolean openEventInfoById(Context context, String pageTitle, UriParams params) {
		long id = -1L;
		try {
			id = params.getLong("id");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid ID found");
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "EventInfoActivity"));
		intent.putExtra("com.dradetia.id", id);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Needs feedgroupid, which is sent as the group id together with the feed list layout and feed
	 * type 132.
	 */
	private boolean openFeed (Context context, String pageTitle, UriParams params, boolean isChildApp) {
		String id = "";
		try {
			id = params.getString("feedgroupid");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid feed group ID found");
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "FeedinatorActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.putExtra("com.dradetia.activity_layout", R.layout.feedinator_list);
		intent.putExtra("com.dradetia.feed_type", 132);
		intent.putExtra("com.dradetia.group_id", id);
		intent.putExtra("com.dradetia.is_child_app", isChildApp);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Builds the same intent as openFeed from the same feedgroupid key.
	 */
	private boolean openFeedGroup (Context context, String pageTitle, UriParams params, boolean isChildApp) {
		String id = "";
		try {
			id = params.getString("feedgroupid");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid feed group ID found");
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "FeedinatorActivity"));
		intent.putExtra("com.dradetia.pagetitle", pageTitle);
		intent.putExtra("com.dradetia.activity_layout", R.layout.feedinator_list);
		intent.putExtra("com.dradetia.feed_type", 132);
		intent.putExtra("com.dradetia.group_id", id);
		intent.putExtra("com.dradetia.is_child_app", isChildApp);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Both id and feedgroupid are required. The feed file sits in the versioned feeds directory
	 * for ClientEventID (0 when unset); for group 7 and id 12 it is .../Feedinator/7/12/feed.json.
	 * The path is then handed to ActivityNavigator as the custom value, with type 1001, id -1 and
	 * the title Slide Show.
	 */
	private boolean showSlideShow (Context context, String layoutTitle, UriParams params, android.support.v4.app.FragmentManager fm) {
		String id = "";
		try {
			id = params.getString("id");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid feed ID found");
			return false;
		}
		String feedGroupId = "";
		try {
			feedGroupId = params.getString("feedgroupid");
		} catch (JSONException ex) {
			Log.e("Dispatch", "No valid feedgroup ID found");
			return false;
		}
		
		File feedFolder = FileUtils.getVersionedDir(EventApplication.getInstance(), this.getPreferences().getInt("ClientEventID", 0), "feeds", "Feedinator/" + feedGroupId + "/" + id + "/", true, true);
		File feedFile = new File(feedFolder, "feed.json");
		
		ActivityNavigator.launch(context, this.getPreferences(), fm, 1001, -1L, "Slide Show", feedFile.getPath());
		
		return true;
	}

	/**
	 * Uses instanceid when it is present and positive; a missing key, a non-numeric value, or 0 or
	 * less all fall back to the selected instance.
	 */
	protected boolean openTimeline(Context context, String pageTitle, UriParams params, boolean isChildApp) {

		long id = -1;
		try {
			id = params.getLong("instanceid");
			if (id <= 0)
				id = EventInstance.getSelectedInstanceId(getPreferences());
		} catch (JSONException e) {
			id = EventInstance.getSelectedInstanceId(getPreferences());
		}

		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "TimelineActivity"));
		// The title and instance id extras use a different key prefix from the rest of this class,
		// so the receiving activity has to read these exact keys.
		intent.putExtra("com.crowdtorch.pagetitle", pageTitle);
		intent.putExtra("com.crowdtorch.instance_id", id);
		intent.putExtra("com.dradetia.is_child_app", isChildApp);

		context.startActivity(intent);

		return true;
	}

	/**
	 * The object value is URL-decoded as UTF-8 and passed on as a JSON string. The catch-all means
	 * a missing key, a decoding error and a failed launch all end in the same log line and a false
	 * result.
	 */
	protected boolean openStoryDetail(Context context, UriParams params) {

		try {
			String jsonString = URLDecoder.decode(params.getString("object"), "UTF-8");
			Intent intent = new Intent();
			intent.setClassName(getAppPackage(), String.format(activityClassTemplate(context), "StoryDetailActivity"));
			intent.putExtra("com.dradetia.json_object", jsonString);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("Dispatch", "showStoryView failed because 'object' wasn't found in the propertyBag");
			return false;

		}
		return true;

	}


	/**
	 * Needs id. A skin directory that holds two or more entries counts as already downloaded and
	 * is applied straight away; otherwise any partial copy is removed and the archive is fetched
	 * in the background, and the skin is applied when the task finishes.
	 */
	public void downloadSkin (Context context, FragmentManager fm, UriParams params) {
		String id = "";
		try {
			id = params.getString("id");
		} catch (JSONException e) {
			Log.e("Dispatch", "No valid child event id found");
			return;
		}

		boolean needsDownload = true;
		File skinDir = FileUtils.getDir(context, "skins", false, true);

		StringBuilder sb = new StringBuilder(skinDir.getPath());
		sb.append(File.separator).append(id);
		File specificSkinDir = new File(sb.toString());

		if (specificSkinDir.exists()) {
			//check if it's properly downloaded
			File[] folders = specificSkinDir.listFiles();
			// An entry count of 0 or 1 is treated as an incomplete download. When listFiles
			// returns null, the else branch runs and the skin is applied without a download.
			if (folders != null && folders.length <= 1) {
				for (int i = 0; i < folders.length; i++) {
					folders[i].delete();
				}
				specificSkinDir.delete();
			}
			else {
				needsDownload = false;
				applySkin(id);
			}
		}

		if (needsDownload) {
			// With id 42 and a screen of 240 dpi, the URL is the CloudDirectory value followed by
			// Skins/42_android_xhdpi.zip. CloudDirectory defaults to an empty string, so its value
			// has to end with a slash.
			StringBuilder url = new StringBuilder();
			url.append(getPreferences().getString("CloudDirectory", ""));
			url.append("Skins/");
			url.append(id);
			url.append("_android_");

			//get density info for file path
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Only two archives exist: densities of 160 dpi and below get mdpi, and any higher
			// density, including 240, gets xhdpi.
			if (metrics.densityDpi <= 160) { //mdpi
				url.append("mdpi.zip");
			}
			else { //xhdpi
				url.append("xhdpi.zip");
			}
			//execute download task
			SkinDownloadTask task = new SkinDownloadTask(id);
			task.execute(url.toString());
		}
	}

	/**
	 * An inner class, so it reaches the outer fragmentManager and applySkin. A blocking dialog is
	 * shown before the download starts, updated while it runs, and dismissed at the end, followed
	 * by either applying the skin or showing an error.
	 */
	class SkinDownloadTask extends com.dradetia.hot97summerjam.tasks.ArchiveDownloadTask {

		/**
		 * Created in onPreExecute and dismissed in onDownloadFinished, so those two always run in
		 * that order for one task.
		 */
		private ProgressMessageDialog progressDialog;
		private String skinName;

		public SkinDownloadTask(String skinName) {
			this.skinName = skinName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is marked not cancelable, so the user cannot leave the download
			// half-finished through the dialog.
			this.progressDialog = ProgressMessageDialog.newInstance("Downloading...",false);
			this.progressDialog.show(fragmentManager, "dialog");
			this.progressDialog.setCancelable(false);

		};

		@Override
		protected void onProgressUpdate(Object... progress) {
			// Progress arrives as an Integer array whose first element is either a progress value
			// or -1.
			updateProgress((Integer[]) progress);
		}

		protected void updateProgress(Integer... progress) {
			// getDialog can return null, for example before the fragment has built its dialog; in
			// that case the update is dropped.
			ProgressDialog dialog = (ProgressDialog)this.progressDialog.getDialog();
			if (dialog != null) {
				// -1 signals that the download is done and files are being copied
				if (progress[0] == -1) {
					dialog.setMessage("Copying files...");
					dialog.setIndeterminate(true);
				}
				else {
					dialog.setProgress(progress[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The task's result is read as a Boolean that reports whether the download and
			// unpacking succeeded.
			onDownloadFinished((Boolean)result);
		};

		protected void onDownloadFinished(Boolean success) {
			// Dismissed before the branch so that the dialog closes on both success and failure.
			this.progressDialog.dismiss();
			if (success) {
				//download succeeded!
				applySkin(skinName);
			}
			else {
				MessageDialog.newInstance("An error occured while trying to download the app.  Please try again later.","OK").show(fragmentManager, "dialog");
			}
		}
	}

	/**
	 * Saves the skin id as Selected_Skin in the global store, imports that skin's settings through
	 * the provider, and then opens SubMainActivity from the stored context.
	 */
	private void applySkin (String id) {

		SettingsStore.SettingsEditor edit = SettingsStore.openGlobal(context).newEditor();
		edit.putString("Selected_Skin", id);
		edit.commit();
		SettingsStore.importFromProvider(context, id);
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), String.format(activityClassTemplate(context), "SubMainActivity"));
		context.startActivity(intent);

	}

	/**
	 * Resets Selected_Skin to EventApplication's last code, reimports those settings and starts
	 * MainActivity from the stored context, not from the argument. The activity argument is
	 * finished only when it is non-null; the cancel listener passes null.
	 */
	protected void restartApp(Activity context) {
		ae.a().d();
		SharedPreferences.Editor edit = getSkinPreferences().newEditor();
		edit.putString("Selected_Skin", EventApplication.getLastCode());
		edit.commit();
		SettingsStore.importFromProvider(getContext(), EventApplication.getLastCode());
		Intent intent = new Intent();
		intent.setClassName(getAppPackage(), String.format(activityClassTemplate(getContext()), "MainActivity"));
		// Together these flags start MainActivity in a task, clear any activities above an
		// existing instance of it, and keep it out of the back stack once it is left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getContext().startActivity(intent);
		if (context != null)
			context.finish();
	}

	/**
	 * The dialog is always made cancelable; the argument only decides whether cancelling also
	 * clears the selected instance and restarts the app. Choosing an instance re-registers
	 * analytics and push messaging, and for the sliding menu it opens that menu's first item.
	 */
	public void showInstanceChooser(boolean cancelable, android.support.v4.app.FragmentManager fm) {
		InstanceSelectorDialog dialog = new InstanceSelectorDialog(getPreferences());
		dialog.setCancelable(true);
		dialog.addListener(new InstanceSelectorDialog.InstanceSelectedListener() {

			@Override
			public void onInstanceSelected(EventInstance instance) {

				ae.a().d();
				String gaKey = getPreferences().getString(
						"GoogleAnalyticsAPIKey", null);
				// The analytics call below receives the stored GoogleAnalyticsAPIKey and is
				// skipped when that key is null or empty.
				if (!StringUtils.isNullOrEmpty(gaKey)) {
					ae.a().a((Activity) context, gaKey, EventInstance.getSelectedInstanceId(getPreferences()));
				}

				try {
					
					// A failed push registration is reported in a toast and a stack trace, but the
					// menu handling below still runs.
					UrbanAirshipUtils.registerInstance(getPreferences());

				} catch (Exception e) {
					Toast.makeText(
						context,
						"Could not register new instance for push messaging.  Please check the logs.",
						Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				// menu type 2 is the sliding menu
				if (getPreferences().getInt("MenuType", 1) == 2) {
					// Queries the sliding menu items for this package and the current instance id,
					// using the projection and sort order from the resources.
					Resources resources = context.getResources();
					Cursor tabCursor = context
						.getContentResolver()
						.query(
							Uri.parse(String.format(resources.getString(R.string.menuitems_sliding_uri),
								getAppPackage(),
								getInstanceId())),
							resources.getStringArray(R.array.menuitems_projection),
							null,
							null,
							resources.getString(R.string.menuitems_sliding_sort));
					if (tabCursor.moveToFirst()) {
						// Only the first row is checked, and only one row is skipped. The row is
						// skipped when it is the ChangeInstance item, so that choosing an instance
						// does not reopen the chooser. If no row follows it, nothing is launched.
						if (tabCursor.getColumnIndex("Type") != -1 && tabCursor.getInt(tabCursor.getColumnIndex("Type")) == ActionType.ChangeInstance.getValue())
							tabCursor.moveToNext();
						
						// A row whose Custom value contains content: is a full action URI, so it
						// goes back through dispatch with its Name as the eid; any other row is
						// launched by type, _id, Name and Custom.
						if (!tabCursor.isAfterLast() && tabCursor.getColumnIndex("Custom") != -1 && tabCursor.getString(tabCursor.getColumnIndex("Custom")) != null && tabCursor.getString(tabCursor.getColumnIndex("Custom")).contains("content:")) {
							ActionDispatcher.dispatch((Activity)context, context, getPreferences(),fragmentManager,tabCursor.getString(tabCursor.getColumnIndex("Name")),tabCursor.getString(tabCursor.getColumnIndex("Custom")));
						}
						else if (!tabCursor.isAfterLast()) {
							ActivityNavigator.launch(context, getPreferences(), fragmentManager, tabCursor.getInt(tabCursor.getColumnIndex("Type")), tabCursor.getLong(tabCursor.getColumnIndex("_id")),
									tabCursor.getString(tabCursor.getColumnIndex("Name")),
									tabCursor.getString(tabCursor.getColumnIndex("Custom"))
							);
						}
					}
					((Activity) context).finish();
					// By now the chooser's activity has been finished whether or not a row was
					// launched; the cursor is closed last, after both launch paths have read their
					// columns.
					tabCursor.close();

				}

			}

		});
		// Clearing the selection before calling restartApp(null) means the restart starts
		// MainActivity without finishing any activity itself.
		if (cancelable) {
			dialog.addCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					EventInstance.clearSelected(getPreferences());
					restartApp(null);
				}
			});
		}
		// Shown with a null tag, so the fragment manager cannot look it up by tag later.
		dialog.show(fm, null);
	}

	
	/**
	 * Gives a format pattern; for package P, formatting it with SettingsActivity gives
	 * P.activities.SettingsActivity.
	 */
	private static String activityClassTemplate(Context sender) {		
		return new StringBuilder(sender.getPackageName()).append(".activities.%1$s").toString();		
	}
	
	/**
	 * Same as activityClassTemplate but under ._custom., for example P._custom.CustomMapActivity.
	 */
	private static String customActivityTemplate(Context sender) {		
		return new StringBuilder(sender.getPackageName()).append("._custom.%1$s").toString();		
	}
	
	private SettingsStore getPreferences() {
		return this.preferences;
	}
	
	private Context getContext() {
		return this.context;
	}
	
	/**
	 * Reads the package name from the stored context, while the two templates use the context they
	 * are passed.
	 */
	private String getAppPackage() {
		return getContext().getPackageName();
	}
	
	private String getSelectedSkin() {
		return SettingsStore.getSelectedSkin(getContext());
	}

	/**
	 * The same global store that applySkin writes Selected_Skin into.
	 */
	private SettingsStore getSkinPreferences() {
		return SettingsStore.openGlobal(getContext());
	}
	
	/**
	 * The selected instance id read from the stored settings; used for the weather dialog and the
	 * sliding menu query.
	 */
	protected long getInstanceId () {
		return EventInstance.getSelectedInstanceId(getPreferences());
	}

    /**
     * Dispatch
     * Non-animated version of @ref dispatch()
     */
    public static boolean dispatch(Activity activity, Context context, SettingsStore settings,
    		FragmentManager fm, String eid, String uri){
    	// Always dispatches with animated set to false.
    	return dispatch(activity, context, settings, fm, eid, uri, false);
    }

    /**
     * Dispatch
     * Main router to send a URI in string format to the appropriate
     * @ref ActionDispatcher, @ref ShareAndContactDispatcher or @ref DataDispatcher.
     * The first path segment of the URI holds the action number.
     */
    public static boolean dispatch(Activity activity, Context context, SettingsStore settings,
    		FragmentManager fm, String eid, String uri, boolean animated){

        Uri targetUri = Uri.parse(uri.replace(" ", ""));

        ActionType contentType;
        try {
            // A URI with no path segments fails with IndexOutOfBoundsException, and a segment that
            // is not numeric fails with NumberFormatException; both return false before any
            // dispatcher is built.
            contentType = ActionType.fromValue(Integer.parseInt(targetUri.getPathSegments().get(0)));
        } catch (NumberFormatException e) {
            Log.e("Dispatch", "NumberFormatException: Action Number is not formatted correctly as a number");
            return false;
        } catch (IndexOutOfBoundsException e) {
            Log.e("Dispatch", "Action Number not found in the given URI");
            return false;
        }

        // UriParams is built from the original string, spaces included, not from the stripped
        // copy.
        UriParams uriParams = new UriParams(uri);


        // Custom and the default branch both go to ActionDispatcher with the animation flag; the
        // five share and contact actions go to ShareAndContactDispatcher, which never receives it.
        switch (contentType) {
            case List:
            case Detail:
                // Data actions get the plain context and no fragment manager.
                new DataDispatcher(context, settings, eid, contentType, uriParams, animated);
                break;

            // Action Dispatches
            case Custom:
            	new ActionDispatcher(activity, settings, eid, contentType, uriParams, fm, animated);
            	break;
            
            case DialPhone:
            case SendEmail:
            case SendSMS:
            case SharePhoto:
            case ShareStatus:
                new ShareAndContactDispatcher(context, settings, eid, contentType, uriParams, fm);
                break;

            default:
                new ActionDispatcher(activity, settings, eid, contentType, uriParams, fm, animated);
                break;
        }
        // Returns true for any action type that could be parsed, since the dispatchers' own
        // outcomes are not passed back.
        return true;
    }
}
