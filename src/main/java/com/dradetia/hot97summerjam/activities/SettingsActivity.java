/*
 * Builds a settings screen with a general pane, a feedback form and, when their URLs are stored,
 * terms-of-use and privacy-policy web pages; a filter bar switches between them by row id.
 * onCreate reads stored preferences to skin the screen, show optional controls and build a version
 * string, which the feedback task later sends with the form fields. Web sync login runs from
 * authWebSync to a dialog; its positive callback saves the entered credentials and starts an ID
 * lookup task, whose result either stores the id and closes the activity or clears the
 * credentials. Facebook session events reach this class through listeners registered with
 * LoginNotifier in onCreate and removed in onDestroy. A four-tap corner sequence on the logo opens
 * hidden preferences.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.social.facebook.FacebookSession;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.controllers.PmtDialog;
import com.dradetia.hot97summerjam.drawables.ButtonStateDrawable;
import com.dradetia.hot97summerjam.drawables.LogoImageView;
import com.dradetia.hot97summerjam.fb.FacebookHelper;
import com.dradetia.hot97summerjam.fb.LoginNotifier;
import com.dradetia.hot97summerjam.fb.SeedLoginButton;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.WebSyncDialog;
import com.dradetia.hot97summerjam.tasks.IdLookupTask;
import com.dradetia.hot97summerjam.tasks.EntrySubmitTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.SettingsStore.SettingsEditor;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.ListFilterView;
import com.dradetia.hot97summerjam.views.SeedWebView;

public class SettingsActivity extends BaseFragmentActivity implements DetailCallbacks {
	/**
	 * Permission names handed to facebookLoginButton.setup in onCreate.
	 */
	private static final String[] PERMISSIONS = new String[] {
			"publish_stream", "read_stream", "offline_access"
	};
	private Button webSyncButton;
	private WebSyncDialog loginDialog;
	/**
	 * Picks the branch in authWebSync: true logs out, false opens the login dialog. Set in
	 * onResume from the stored credentials and by the dialog and lookup callbacks.
	 */
	private boolean webSyncLoggedIn;
	/**
	 * Built once in onCreate and shown on screen; sendFeedback also sends it as one of the form
	 * fields.
	 */
	private String versionText;
	/**
	 * Shared by the feedback and web sync flows; each flow's task dismisses whichever dialog was
	 * last stored here.
	 */
	private ProgressDialog progressDialog;
	private TextView testModeLabel;
	private Spinner feedbackSubjectSpinner;
	private SeedLoginButton facebookLoginButton;
	private FacebookSession facebookSession;
	private FacebookLoginListener facebookLoginListener = new FacebookLoginListener();
	private FacebookSessionListener facebookSessionListener = new FacebookSessionListener();
	/**
	 * Progress through the hidden logo tap sequence; the three flags must become true in order and
	 * are cleared on any other tap and in onResume.
	 */
	private boolean firstTapDone = false;
	private boolean secondTapDone = false;
	private boolean thirdTapDone = false;

	/**
	 * Read once in onCreate; populateFilter adds the matching filter row only when the URL is
	 * non-empty.
	 */
	private String termsOfUseUrl;
	private String privacyPolicyUrl;

	private ListFilterView filterView;
	private SeedWebView webView;
	private ScrollView generalView;
	private RelativeLayout feedbackView;
	private FrameLayout webContainer;
	/**
	 * Id of the filter row last selected; populateFilter passes it to the filter bar with the row
	 * data.
	 */
	private long filterPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFlurryEventName("Settings");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		facebookLoginButton = (SeedLoginButton) findViewById(R.id.settings_fb);
		facebookLoginButton.setActivityCode(-1);
		// The session is built from the stored FacebookKey preference, with an empty string when
		// none is stored.
		facebookSession = new FacebookSession(getPrefs().getString("FacebookKey", ""));
		webSyncButton = (Button) findViewById(R.id.settings_web_sync);

		if (SettingsStore.isGeneralFlagSet(FeatureFlags.SyncEnabled)) {
			// Builds a format pattern of the form <skins dir>/<skin name>/%1$s, so
			// ButtonStateDrawable can fill in an image file name.
			final StringBuilder sb = new StringBuilder(FileUtils.getDir(this, "skins", false, true).getPath());
			sb.append("/").append(getSkinName()).append("/%1$s");

			View webLabel = findViewById(R.id.settings_web_sync_label);
			webLabel.setVisibility(View.VISIBLE);

			View fbText = findViewById(R.id.settings_fb_text);
			fbText.setVisibility(View.VISIBLE);
			facebookLoginButton.setVisibility(View.VISIBLE);
			ButtonStateDrawable fbDrawable = new ButtonStateDrawable(this, sb.toString());
			facebookLoginButton.setBackgroundDrawable(fbDrawable);

			TextView webSyncText = (TextView) findViewById(R.id.settings_web_sync_text);
			webSyncText.setText(String.format(getString(R.string.settings_web_sync_text), getPrefs().getString("EventName", "")));
			webSyncText.setVisibility(View.VISIBLE);
			webSyncButton.setVisibility(View.VISIBLE);
			ButtonStateDrawable syncDrawable = new ButtonStateDrawable(this, sb.toString());
			webSyncButton.setBackgroundDrawable(syncDrawable);

			ContentResolver cr = getContentResolver();
			// The instance URI is formatted with the package name and the Selected_InstanceID
			// preference, which falls back to -1 when it is not set.
			Uri uri = Uri.parse(String.format(getResources().getString(R.string.instance_uri), getPackageName(), getPrefs().getLong(
																			"Selected_InstanceID",
																			-1L)));
			Cursor c = cr.query(uri, null, null, null, null);
			// Only the first row is read. With no row the stored key is left as it was.
			if (c.moveToFirst()) {
				// The CustomAtt1 column is stored as DoStuffAPIKey, which onDialogPositiveSelected
				// appends to the web sync lookup URL.
				String apiKey = c.getString(c.getColumnIndex("CustomAtt1"));

				SettingsEditor se = getPrefs().newEditor();
				se.putString("DoStuffAPIKey", apiKey);
				se.commit();
			}
			c.close();
		}

		// apply skin
		String title = "Settings";
		Bundle extras = getIntent().getExtras();
		// A non-null page title passed in the intent extras replaces the default title.
		if (extras != null && extras.getString("com.dradetia.pagetitle") != null) {
			title = extras.getString("com.dradetia.pagetitle");
		}

		Resources res = getResources();
		View view = findViewById(R.id.settings_layout_root);
		// Skin images come from getSkinPathPattern with a file name filled in, the same scheme
		// used for the title bar below.
		view.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_detail.png")));
		setRootView(view);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
			SpannableString titleText = new SpannableString(title);
			// The color span covers the whole title, from 0 to its length, so every character uses
			// the TitleColor preference.
			titleText.setSpan(new ForegroundColorSpan(ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00"))), 0, titleText.length(), 0);
			getSupportActionBar().setTitle(titleText);
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		((LogoImageView) findViewById(R.id.dradetia_logo)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, final MotionEvent event) {
				// Handle the motion event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					final DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					final int width = metrics.widthPixels;
					final float x = event.getX();
					final float y = event.getY();
					// The corner zone is 50 density-independent pixels square. With density 2.0
					// and a 720-pixel-wide display, targetSize is 100, so a top-right tap needs x
					// > 620 and y < 100. The width comes from the display, while x and y come from
					// the event on the logo view.
					final int targetSize = (int) (metrics.density * 50.0F);

					// Step one: top-left with no flags set. Each later branch requires exactly the
					// flags of the steps before it, so the order must be top-left, top-right,
					// top-left, top-right.
					if (x < targetSize && y < targetSize && !firstTapDone && !secondTapDone && !thirdTapDone) {
						// top left
						firstTapDone = true;
						return true;
					} else if (x > (width - targetSize) && y < targetSize && firstTapDone && !secondTapDone && !thirdTapDone) {
						// top right
						secondTapDone = true;
						return true;
					} else if (x < targetSize && y < targetSize && firstTapDone && secondTapDone && !thirdTapDone) {
						// top left
						thirdTapDone = true;
						return true;
					} else if (x > (width - targetSize) && y < targetSize && firstTapDone && secondTapDone && thirdTapDone) {
						// top right again: open the hidden preferences
						final Intent intent = new Intent(SettingsActivity.this, SecretPreferencesActivity.class);
						startActivity(intent);
						return true;
					} else {
						// Any touch-down that does not continue the sequence resets all three
						// flags and opens the web page through goToWeb. A touch that starts a
						// fresh sequence is caught by the first branch before reaching here.
						firstTapDone = false;
						secondTapDone = false;
						thirdTapDone = false;
						goToWeb(null);
					}
				}
				// Events other than ACTION_DOWN, and the fallback branch, return false, so the
				// touch is not reported as consumed.
				return false;
			}
		});

		// add listeners on everything
		FacebookHelper.restoreSession(facebookSession, this);
		LoginNotifier.addLoginListener(facebookLoginListener);
		LoginNotifier.addStateListener(facebookSessionListener);
		facebookLoginButton.setup(this, facebookSession, PERMISSIONS);

		generalView = (ScrollView) findViewById(R.id.settings_general);
		feedbackView = (RelativeLayout) findViewById(R.id.settings_feedback);

		TextView feedbackInstructionText = (TextView) findViewById(R.id.settings_feedback_instruction_label);
		feedbackInstructionText.setText(String.format(getResources().getString(R.string.feedback_text), getPrefs().getString("EventName", "")));

		final String[] from = new String[] { "Name" };
		final int[] to = new int[] { android.R.id.text1 };

		// Fixed subject rows; sendFeedback sends the displayed Name text of the selected row, not
		// its _id.
		final MatrixCursor subjectCursor = new MatrixCursor(new String[] { "_id", "Name" });
		subjectCursor.addRow(new Object[] { 1, "Compliment" });
		subjectCursor.addRow(new Object[] { 2, "Complaint" });
		subjectCursor.addRow(new Object[] { 3, "Suggestion" });
		subjectCursor.addRow(new Object[] { 4, "Question" });

		final SimpleCursorAdapter spinnerCursorAdapter = new SimpleCursorAdapter(this, R.layout.spinner_item, subjectCursor, from, to,
				0);
		spinnerCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		feedbackSubjectSpinner = (Spinner) findViewById(R.id.settings_feedback_subject);
		feedbackSubjectSpinner.setAdapter(spinnerCursorAdapter);
		feedbackSubjectSpinner.setPrompt("Select a subject");

		webView = new SeedWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		webView.setBackgroundColor(Color.TRANSPARENT);
		// JavaScript is on for the terms and privacy pages loaded into this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Down and up events give the WebView focus if it lacks it. Returning
						// false lets the WebView still handle the touch itself.
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
				}

				return false;
			}
		});

		webContainer = (FrameLayout) findViewById(R.id.settings_web);
		webContainer.addView(webView);

		// Only one of the two toggles is shown. When the reminders flag is set, the calendar
		// toggle stays hidden even if its own flag is also set.
		if (SettingsStore.hasFlagForEntry(DataType.Event, 0, CalendarFlags.RemindersEnabled)) {
			final TextView remindersText = (TextView) findViewById(R.id.settings_favorite_alerts_text);
			final ToggleButton favoriteAlertToggle = (ToggleButton) findViewById(R.id.settings_favorite_alerts);

			// With no stored value, the toggle starts checked; setFavoriteAlerts writes the value
			// back when it is tapped.
			favoriteAlertToggle.setChecked(getPrefs().getBoolean("alerts_reminders", true));

			remindersText.setVisibility(View.VISIBLE);
			favoriteAlertToggle.setVisibility(View.VISIBLE);
		} else if (SettingsStore.hasFlagForEntry(DataType.Event, 0, CalendarFlags.CalendarItemsEnabled)) {
			final TextView calendarText = (TextView) findViewById(R.id.settings_favorite_calendar_text);
			final ToggleButton calendarCheckbox = (ToggleButton) findViewById(R.id.settings_favorite_calendar);
			calendarCheckbox.setChecked(getPrefs().getBoolean("alerts_calendar", true));

			calendarText.setVisibility(View.VISIBLE);
			calendarCheckbox.setVisibility(View.VISIBLE);
		}

		// Any non-zero value of this preference shows the push message controls. Tapping the text
		// opens the dialog through openPMTDialog.
		if (getPrefs().getInt("PushTopicsActiviated", 0) != 0) {
			final TextView pushMessagesText = (TextView) findViewById(R.id.settings_push_messages_preferences);
			final Button pushMessagesButton = (Button) findViewById(R.id.settings_push_messages_button);
			pushMessagesText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openPMTDialog(v);
				}
			});
			pushMessagesButton.setVisibility(View.VISIBLE);
			pushMessagesText.setVisibility(View.VISIBLE);
		}

		// Set version number data database creation date version 0000.00
		StringBuilder sbv = new StringBuilder();
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sbv.append(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info lookup fails, the version name is left out and the rest of the
			// string is still built.
			e.printStackTrace();
		}
		sbv.append("  ");
		sbv.append(getPrefs().getString("DatabaseCreatedOn", ""));
		sbv.append(" ");
		sbv.append(getPrefs().getInt("DynamicUpdateVersion", 0));
		sbv.append(".");
		// The node parts print as 0 when they are zero or negative. For example, versionName 1.2,
		// dynamic version 5 with node 0 and static version 3 with node 7 give "1.2  <date> 5.0
		// 3.7".
		int dynamicNode = getPrefs().getInt("DynamicDBNode", 0);
		if (dynamicNode <= 0) {
			sbv.append("0");
		} else {
			sbv.append(dynamicNode);
		}
		sbv.append(" ");
		sbv.append(getPrefs().getInt("StaticUpdateVersion", 0));
		sbv.append(".");
		int staticNode = getPrefs().getInt("StaticDBNode", 0);
		if (staticNode <= 0) {
			sbv.append("0");
		} else {
			sbv.append(staticNode);
		}

		versionText = sbv.toString();
		final TextView versionLabel = (TextView) findViewById(R.id.settings_version);
		versionLabel.setText(versionText);

		testModeLabel = (TextView) findViewById(R.id.settings_test_mode);
		termsOfUseUrl = getPrefs().getString("TermsOfUseURL", "");
		privacyPolicyUrl = getPrefs().getString("PrivacyPolicyURL", "");

		BitmapDrawable backFilter = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_filter.png"));
		filterView = (ListFilterView) findViewById(R.id.settings_filter);
		filterView.setBackgrounds(backFilter, backFilter, backFilter);
		// filterListener switches the visible pane when a filter row is chosen.
		filterView.setOnSliderBarChangeListener(filterListener);
		filterView.initViews(getPrefs(), null, getSkinName());

		// Text labels
		int textColor = ColorUtils.parseHexColor(getPrefs().getString("TextColor", "000000"));

		TextView labelText = (TextView) findViewById(R.id.settings_alerts_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_version_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_feedback_instruction_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_feedback_email_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_feedback_subject_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_feedback_label);
		labelText.setTextColor(textColor);
		labelText = (TextView) findViewById(R.id.settings_web_sync_label);
		labelText.setTextColor(textColor);

		// This runs last because populateFilter reads termsOfUseUrl, privacyPolicyUrl and
		// filterView, which are all set above.
		populateFilter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset tap flags
		firstTapDone = false;
		// Clearing the flags here means a sequence left half-done before the screen was paused
		// must start over.
		secondTapDone = false;
		thirdTapDone = false;

		// Determine if or not current web sync user is logged in
		if (StringUtils.isNullOrEmpty(getPrefs().getString("web_sync_username", null))
			|| StringUtils.isNullOrEmpty(getPrefs().getString("web_sync_password", null))) {
			// Either credential missing or empty counts as logged out. The button text is not
			// changed in this case.
			webSyncLoggedIn = false;
		} else {
			webSyncLoggedIn = true;
			webSyncButton.setText("Log Out");
		}
		// test_mode is read from the default SharedPreferences, not from getPrefs.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_mode", false)) {
			testModeLabel.setVisibility(View.VISIBLE);
		} else {
			testModeLabel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rows 0 and 1 are always present; rows 2 and 3 appear only when their URLs are non-empty. The
	 * _id values are the ids that filterListener tests.
	 */
	public void populateFilter() {
		final String[] columns = { "_id", "Name" };
		final MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(new Object[] { 0, "General" });
		cursor.addRow(new Object[] { 1, "Send Feedback" });

		if (!StringUtils.isNullOrEmpty(termsOfUseUrl)) {
			cursor.addRow(new Object[] { 2, "Terms of Use" });
		}

		if (!StringUtils.isNullOrEmpty(privacyPolicyUrl)) {
			cursor.addRow(new Object[] { 3, "Privacy Policy" });
		}

		filterView.setFilterData(cursor, filterPosition,
									getPrefs().getString("ButtonTextColor", "FF40FF00"), null, -1, null);
	}

	// ~~~ ACTIVITY EVENT BINDINGS ~~~ //

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed on to the Facebook session so it can finish a login flow started
		// from this screen.
		facebookSession.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops LoginNotifier from calling this instance's listeners after it is
		// destroyed.
		LoginNotifier.removeLoginListener(facebookLoginListener);
		LoginNotifier.removeStateListener(facebookSessionListener);
		if (webContainer != null) {
			// The WebView is detached from its container before it is destroyed.
			webContainer.removeAllViews();
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
		// SQLite is asked to free memory after the activity's own teardown has run.
		SQLiteDatabase.releaseMemory();
	}

	// ~~~ TAP HANDLERS ~~~ //

	// launches login dialog for web sync. a successful login must give us
	// the id and then save the id and credentials in shared prefs.
	// a failed login must simply destroy the credential data from shared prefs
	// (it's probably already empty, anyway).
	public void authWebSync(View v) {
		// Logging out removes all four web sync keys. Logging in only shows the dialog; the work
		// happens in onDialogPositiveSelected.
		if (webSyncLoggedIn) {
			webSyncLoggedIn = false;
			SettingsEditor se = getPrefs().newEditor();
			se.remove("web_sync_username");
			se.remove("web_sync_password");
			se.remove("web_sync_id");
			se.remove("web_sync_use_fb");
			se.commit();

			webSyncButton.setText("Login");
		} else {
			loginDialog = WebSyncDialog.newInstance();
			// The dialog reports its buttons back to onDialogPositiveSelected and
			// onDialogNegativeSelected on this activity.
			loginDialog.setListener(this);
			loginDialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	public void editAlertPreferences(View v) {
		final Intent intent = new Intent(this, NotificationsPreferencesActivity.class);
		startActivity(intent);
	}

	public void setFavoriteAlerts(View v) {
		final SettingsEditor se = getPrefs().newEditor();
		// The view passed in is the toggle itself, and its checked state is stored directly.
		se.putBoolean("alerts_reminders", ((ToggleButton) v).isChecked());
		se.commit();
	}

	public void setFavoriteCalendar(View v) {
		final SettingsEditor se = getPrefs().newEditor();
		se.putBoolean("alerts_calendar", ((ToggleButton) v).isChecked());
		se.commit();
	}

	public void sendFeedback(View v) {
		// The email is checked first, then the comment. Either one empty shows a message and
		// returns before any progress dialog or task starts.
		final String senderEmail = ((EditText) findViewById(R.id.settings_feedback_email)).getText().toString();
		final String textBody = ((EditText) findViewById(R.id.settings_feedback_text)).getText().toString();
		if (StringUtils.isNullOrEmpty(senderEmail)) {
			MessageDialog.newInstance("Please enter your email address.", "OK").show(getSupportFragmentManager(), "dialog");
			return;
		}
		if (StringUtils.isNullOrEmpty(textBody)) {
			MessageDialog.newInstance("Please enter a comment.", "OK").show(getSupportFragmentManager(), "dialog");
			return;
		}
		// The progress dialog is indeterminate and cancelable; FeedbackSubmitTask dismisses it
		// when the result comes back.
		progressDialog = ProgressDialog.show(this, "", "Submitting your feedback...", true, true);

		StringBuilder osVersionBuilder = new StringBuilder();
		// Joins codename, incremental, release and SDK level with dashes, for example
		// REL-abc123-4.4-19.
		osVersionBuilder.append(Build.VERSION.CODENAME).append("-").append(Build.VERSION.INCREMENTAL).append("-").append(Build.VERSION.RELEASE).append("-").append(Build.VERSION.SDK_INT);

		StringBuilder deviceVersionBuilder = new StringBuilder();
		deviceVersionBuilder.append(Build.BRAND).append("-").append(Build.MANUFACTURER).append("-").append(Build.MODEL).append("-").append(Build.PRODUCT).append("-").append(Build.DEVICE);

		// Parameter order is form URL, event name, platform, version text, subject, email,
		// comment, OS string and device string. FeedbackFormURL falls back to a built-in default
		// when it is not stored.
		final String[] params = { getPrefs().getString("FeedbackFormURL", "https://docs.google.com/spreadsheet/formResponse?formkey=YOUR_FORM_KEY"),
				getPrefs().getString("EventName", ""), "Android",
				versionText, ((TextView) ((Spinner) findViewById(R.id.settings_feedback_subject)).getSelectedView()).getText().toString(),
				senderEmail, textBody, osVersionBuilder.toString(), deviceVersionBuilder.toString() };

		final FeedbackSubmitTask task = new FeedbackSubmitTask();
		task.execute(params);
	}

	public class FacebookLoginListener implements LoginNotifier.LoginListener {

		@Override
		public void onLoggedIn() {}

		@Override
		public void onLoginError(String error) {}

	}

	public class FacebookSessionListener implements LoginNotifier.SessionListener {

		@Override
		public void onSessionStart() {}

		@Override
		public void onSessionEnd() {
			// When the Facebook session ends, the stored id and name are set to empty strings
			// rather than removed.
			final SettingsEditor se = getPrefs().newEditor();
			se.putString("FBID", "");
			se.putString("FBNAME", "");
			se.commit();
		}

	}

	// ~~~ ASYNC TASKS ~~~ ///

	protected class FeedbackSubmitTask extends EntrySubmitTask {

		@Override
		protected void onPostExecute(Integer response) {
			// The task's Integer result is the response code passed to showResultDialog.
			showResultDialog((Integer) response);
		}

		protected void showResultDialog(Integer response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only a response of exactly 200 counts as success; any other code shows the failure
			// dialog.
			boolean success = response == 200;
			MessageDialog dialog;
			if (success) {
				dialog = MessageDialog.newInstanceFromOptions(
																Integer.valueOf(R.string.feedback_success_dialog_title),
																R.string.feedback_success_dialog, R.string.feedback_success_dialog_positive,
																false);
			} else {
				dialog = MessageDialog.newInstanceFromOptions(
																Integer.valueOf(R.string.feedback_fail_dialog_title),
																R.string.feedback_fail_dialog, R.string.feedback_fail_dialog_positive,
																false);
			}
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	protected class WebSyncLookupTask extends IdLookupTask {
		@Override
		protected void onPostExecute(String result) {
			saveWebSyncResult(result);
		}

		protected void saveWebSyncResult(String id) {
			try {
				final SettingsEditor se = getPrefs().newEditor();

				// A null or empty id means the lookup failed. The stored credentials are
				// overwritten with nulls and an error dialog is shown.
				if (id == null || id.equalsIgnoreCase("")) {
					se.putString("web_sync_username", null);
					se.putString("web_sync_password", null);
					se.putString("web_sync_id", null);
					se.putBoolean("web_sync_use_fb", false);
					se.commit();

					final MessageDialog fail = MessageDialog.newInstanceFromIds(
																				R.string.web_sync_error_dialog_message,
																				R.string.web_sync_error_dialog_positive);
					fail.show(getSupportFragmentManager(), "dialog");
				} else {
					// On success, the id is stored next to the username and password saved earlier
					// by onDialogPositiveSelected, and the activity is closed.
					webSyncLoggedIn = true;
					webSyncButton.invalidate();

					se.putString("web_sync_id", id);
					se.putBoolean("web_sync_use_fb", false);
					se.commit();

					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					finish();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				// Any exception while saving or showing dialogs is printed and not rethrown.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLowMemory() {
		if (webView != null) {
			// Passing false clears only the in-memory cache and keeps the disk cache files.
			webView.clearCache(false);
			webView.freeMemory();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up/Home simply closes this activity; other items return false so they are
				// handled elsewhere.
				finish();
				return true;
			default:
				return false;
		}
	}

	// ~~~ DIALOG CALLBACKS ~~~ //

	@Override
	public void onDialogPositiveSelected(View v) {
		final String username = ((EditText) v.findViewById(R.id.username)).getText().toString();
		final String password = ((EditText) v.findViewById(R.id.password)).getText().toString();

		// Prep the web sync login
		if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
			// A blank username or password closes the login dialog and shows an error without
			// starting a lookup.
			webSyncLoggedIn = false;
			loginDialog.dismiss();
			MessageDialog.newInstanceFromIds(R.string.web_sync_blank_error_dialog_message, R.string.web_sync_blank_error_dialog_positive).show(
																																				getSupportFragmentManager(),
																																				"dialog");
			return;
		}

		progressDialog = ProgressDialog.show(this, "", "authenticating...", true, true);
		// The lookup URL is WebSyncAPIURL plus current_user.xml?key= and the stored DoStuffAPIKey,
		// so a base of B/ with key K gives B/current_user.xml?key=K. Username and password follow
		// as the second and third parameters.
		final String[] params = {
				getPrefs().getString("WebSyncAPIURL", "https://api.dostuffmedia.com/") + "current_user.xml?key=" + getPrefs().getString("DoStuffAPIKey", ""), username,
				password };
		final WebSyncLookupTask fetchIdTask = new WebSyncLookupTask();
		fetchIdTask.execute(params);

		// The credentials are saved right after the task starts, while the lookup is still
		// running; saveWebSyncResult later clears them if no id comes back.
		final SettingsEditor se = getPrefs().newEditor();
		se.putString("web_sync_username", username);
		se.putString("web_sync_password", password);
		se.commit();

		loginDialog.dismiss();

		// The button shows Log Out as soon as the lookup starts, before its result is known.
		webSyncButton.setText("Log Out");
	}

	@Override
	public void onDialogNegativeSelected(View v) {
		// Cancelling only closes the dialog and leaves the login state unchanged.
		loginDialog.dismiss();
	}

	// ~~~ UNUSED DIALOG CALLBACKS ~~~ //

	@Override
	public void onEventSaved(long id, long uid, long version, String imagePath, String location, String title, boolean state) {}

	@Override
	public void onRatingChanged(long id, long uid, boolean state) {}

	@Override
	public void onRefreshStart() {}

	@Override
	public void onRefreshEnd() {}

	@Override
	public void onPageSelected(int index) {}

	@Override
	public void onLoadingChanged(boolean loading) {}

	// setup an on click listener for the filter bar and the actions within it
	private ListFilterView.ItemSelectionListener filterListener = new ListFilterView.ItemSelectionListener() {

		// The ids match the _id values from populateFilter: 0 shows the general pane, 1 shows
		// feedback, and 2 and 3 load the stored terms or privacy URL into the shared WebView. Any
		// other id leaves the panes as they are.
		@Override
		public void onSliderItemSelected(View view, long id) {

			filterPosition = id;
			if (id == 0) {
				generalView.setVisibility(View.VISIBLE);
				feedbackView.setVisibility(View.GONE);
				webContainer.setVisibility(View.GONE);
			} else if (id == 1) {
				generalView.setVisibility(View.GONE);
				feedbackView.setVisibility(View.VISIBLE);
				webContainer.setVisibility(View.GONE);
			} else if (id == 2) {
				generalView.setVisibility(View.GONE);
				feedbackView.setVisibility(View.GONE);
				webContainer.setVisibility(View.VISIBLE);
				webView.loadUrl(getPrefs().getString("TermsOfUseURL", ""));
				webView.requestFocus(View.FOCUS_DOWN);
			} else if (id == 3) {
				generalView.setVisibility(View.GONE);
				feedbackView.setVisibility(View.GONE);
				webContainer.setVisibility(View.VISIBLE);
				webView.loadUrl(getPrefs().getString("PrivacyPolicyURL", ""));
				webView.requestFocus(View.FOCUS_DOWN);
			}
		}

		@Override
		public void onDropItemSelected(View view, long id, String name) {}

		@Override
		public void onTabItemSelected(View view, long id, int position) {}
	};

	public void goToWeb(View v) {
		// Opens a fixed URL through AppUtils. It is also called with a null view from the logo tap
		// fallback.
		AppUtils.openUrl(this, "http://www.eventplatform.example");
	}

	public void openPMTDialog(View v) {
		PmtDialog pmtDialog = new PmtDialog(this, DataType.Event, getPrefs(), getSkinName());
		// The dialog is shown only when PmtDialog reports that it has topics.
		if (pmtDialog.hasTopics())
			pmtDialog.show();
	}
}
