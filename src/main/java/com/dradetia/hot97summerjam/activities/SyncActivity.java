/*
 * Syncs the user's favorite events with a web account, in two directions. Pull replaces local
 * favorites with the events the account lists; push uploads every local event with its favorite
 * state. onCreate builds the skinned screen and reads the selected instance's CustomAtt1 value.
 * onResume asks for credentials when neither a web sync id nor the fb flag is stored. Each button
 * shows a confirm dialog whose listener's onRefreshStart opens a progress dialog and calls
 * startSync with 1 for pull or 2 for push. startSync records the direction in a field and starts
 * the matching task with this activity as callback. onResult then reads the string reply according
 * to that stored direction.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.activities.list.ResultCallback;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.drawables.ButtonStateDrawable;
import com.dradetia.hot97summerjam.fragments.dialogs.ConfirmDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.models.SyncRequest;
import com.dradetia.hot97summerjam.tasks.UserFetchTask;
import com.dradetia.hot97summerjam.tasks.VotesUploadTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

public class SyncActivity extends BaseFragmentActivity implements ResultCallback {
	
	private Button pullButton;
	private Button pushButton;
	
	private TextView pushText;
	private TextView pullText;
	
	/**
	 * Built once in onCreate and reused for each pull reply; the parser and tree below are
	 * overwritten on every reply.
	 */
	private MappingJsonFactory jsonFactory;
	private JsonParser jsonParser;
	private JsonNode jsonTree;
	
	/**
	 * Stays None until startSync runs; onResult has no case for None, so a non-null reply with
	 * that value only dismisses the progress dialog.
	 */
	private enum SyncDirection {
		Pull,
		Push,
		None
	}

	private ProgressDialog progressDialog;
	/**
	 * Remains null when the instance row is missing or the query returns nothing, and startSync
	 * then falls back to the API key preference.
	 */
	private String customAttribute;
	private SyncDirection direction = SyncDirection.None;
	/**
	 * Both web sync values are reloaded in every onResume, so changes made on the settings screen
	 * are seen on return.
	 */
	private String webSyncId;
	private Boolean webSyncUseFb;
	/**
	 * Holds -1 when no instance has been selected, and that value still goes into the instance URI
	 * below.
	 */
	private long instanceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		setFlurryEventName("Synce");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sync);
		
		final View contentView = findViewById(R.id.sync_layout_root);
		setRootView(contentView);
		contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_list.png")));
		
		jsonFactory = new MappingJsonFactory();
		
		final Bundle extras;
		// Intent extras win, then saved state, then an empty Bundle, so the title lookup below
		// always has a Bundle to read and gets null when the key is absent.
		if (getIntent().getExtras() == null){
			extras = savedInstanceState != null ? savedInstanceState : new Bundle();
		} else{
			extras = getIntent().getExtras();
		}	
		
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
		    String title = extras.getString("com.crowdtorch.pagetitle");
		    if (TextUtils.isEmpty(title)) {
		        // A missing or empty page title falls back to "Sync".
		        title = "Sync";
		    }
		    SpannableString titleText = new SpannableString(title);
		    titleText.setSpan(new ForegroundColorSpan(ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00"))), 0, titleText.length(), 0);
		    getSupportActionBar().setTitle(titleText);
		} else {
		    getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		instanceId = getPrefs().getLong("Selected_InstanceID", -1);
	
		
		//Push and Pull Buttons
		final int buttonTextColor = ColorUtils.parseHexColor(getPrefs().getString("ButtonTextColor", "FFFFFFFF"));
		
		pullButton = (Button) findViewById(R.id.sync_pull);
		pullButton.setOnClickListener(pullClickListener);
		pullButton.setBackgroundDrawable(new ButtonStateDrawable(this, getSkinPathPattern()));
    	pullButton.setTextColor(buttonTextColor);
    	
    	pushButton = (Button) findViewById(R.id.sync_push);
    	pushButton.setOnClickListener(pushClickListener);
    	pushButton.setBackgroundDrawable(new ButtonStateDrawable(this, getSkinPathPattern()));
    	pushButton.setTextColor(buttonTextColor);

    	//Push and Pull Description Text
        final int detailTextColor = ColorUtils.parseHexColor(getPrefs().getString("DetailTextColor", "FF40FF00"));
        
    	pushText = (TextView) findViewById(R.id.sync_push_text);
    	pushText.setText(String.format(getString(R.string.sync_push_text), getPrefs().getString("EventName", "")));
    	pushText.setTextColor(detailTextColor);
    	
    	pullText = (TextView) findViewById(R.id.sync_pull_text);
    	pullText.setText(String.format(getString(R.string.sync_pull_text), getPrefs().getString("EventName", "")));
    	pullText.setTextColor(detailTextColor);

    	//Get the custom sync ID
		final Resources res = getResources();
		// The instance URI is formatted from the package name and the selected instance id, and
		// the cursor is used without a null check.
		final Cursor cursor = getContentResolver().query(Uri.parse(String.format(res.getString(R.string.instance_uri), this.getPackageName(), instanceId)), null, null, null, null);
		
		// An empty cursor leaves customAttribute unchanged, which is null on a fresh activity.
		if (cursor.moveToFirst()){
			customAttribute = cursor.getString(cursor.getColumnIndex("CustomAtt1"));
		}
		cursor.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Get the sync info from the preferences
		webSyncId = getPrefs().getString("web_sync_id", "");			
		webSyncUseFb = getPrefs().getBoolean("web_sync_use_fb", false);
				
		//Check to see if we have an ID
		if (webSyncId.length() == 0 && !webSyncUseFb){
			final Resources res = getResources();
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(res.getString(R.string.sync_credentials_dialog_title), String.format(res.getString(R.string.sync_credentials_dialog_message), getPrefs().getString("EventName", "")),
										    res.getString(R.string.sync_credentials_dialog_positive), res.getString(R.string.sync_credentials_dialog_negative));
			
			// onRefreshStart opens the settings screen, found by a class name built from the
			// activity pattern, and onRefreshEnd finishes this screen; the other callbacks do
			// nothing.
			dialog.setListener(new DetailCallbacks(){
				@Override
				public void onRefreshStart() {
					final Intent gearIntent = new Intent();
					gearIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(), "SettingsActivity"));
					gearIntent.putExtra("com.crowdtorch.pagetitle", "Settings");
					gearIntent.putExtra("com.dradetia.hot97summerjam.skin", "");
					startActivity(gearIntent);
				}
	
				@Override
				public void onRefreshEnd() {
					finish();
				}
	
				@Override
				public void onPageSelected(int page) {}
	
				@Override
				public void onLoadingChanged(boolean loading) {}
				
				@Override
				public void onEventSaved(long eventId, long instanceId, long resultCount, String marketUrl, String productId, String title, boolean shouldFinish) {}

				@Override
				public void onRatingChanged(long eventId, long newValue, boolean onDetailView){}
				
				@Override
				public void onDialogNegativeSelected(View view) {}

				@Override
				public void onDialogPositiveSelected(View view) {}
			});
			
			// Not cancelable, so back or a touch outside does not dismiss it; the dialog must be
			// closed through its own controls.
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "dialog");
			
		} 	
	}
	
	/**
	 * The dialog listener field is read at click time, not at construction, so pullListener being
	 * declared further down does not leave it null here.
	 */
	View.OnClickListener pullClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final Resources res = getResources();
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(res.getString(R.string.sync_pull_button), String.format(res.getString(R.string.sync_pull_dialog_message), getPrefs().getString("EventName", "")),
										    res.getString(R.string.sync_pull_dialog_positive), res.getString(R.string.sync_pull_dialog_negative));
			
			dialog.setListener(pullListener);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	};

	View.OnClickListener pushClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final Resources res = getResources();
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(res.getString(R.string.sync_push_button), String.format(res.getString(R.string.sync_push_dialog_message), getPrefs().getString("EventName", "")),
										    res.getString(R.string.sync_push_dialog_positive), res.getString(R.string.sync_push_dialog_negative));
			
			dialog.setListener(pushListener);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	};

	/**
	 * Shows an indeterminate, cancelable progress dialog and starts a pull; onResult dismisses
	 * that dialog when the reply arrives.
	 */
	private DetailCallbacks pullListener = new DetailCallbacks(){
		@Override
		public void onRefreshStart() {
			progressDialog = ProgressDialog.show(SyncActivity.this, "", "Downloading...", true, true);
			startSync(1L);
		}

		@Override
		public void onRefreshEnd() {}

		@Override
		public void onPageSelected(int page) {}

		@Override
		public void onLoadingChanged(boolean loading) {}
		
		@Override
		public void onEventSaved(long eventId, long instanceId, long resultCount, String marketUrl, String productId, String title, boolean shouldFinish) {}

		@Override
		public void onRatingChanged(long eventId, long newValue, boolean onDetailView){}
	
		@Override
		public void onDialogNegativeSelected(View view) {}
	
		@Override
		public void onDialogPositiveSelected(View view) {}
	};

	/**
	 * Same as pullListener but passes 2, which startSync treats as push.
	 */
	private DetailCallbacks pushListener = new DetailCallbacks(){
		@Override
		public void onRefreshStart() {
			progressDialog = ProgressDialog.show(SyncActivity.this, "", "Uploading...", true, true);
			startSync(2L);
		}

		@Override
		public void onRefreshEnd() {}

		@Override
		public void onPageSelected(int page) {}

		@Override
		public void onLoadingChanged(boolean loading) {}
		
		@Override
		public void onEventSaved(long eventId, long instanceId, long resultCount, String marketUrl, String productId, String title, boolean shouldFinish) {}

		@Override
		public void onRatingChanged(long eventId, long newValue, boolean onDetailView){}
	
		@Override
		public void onDialogNegativeSelected(View view) {}
	
		@Override
		public void onDialogPositiveSelected(View view) {}
	};
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Asks SQLite to free memory it can spare once this screen is gone.
		SQLiteDatabase.releaseMemory();
    }
	
	//Home button functionality
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar home item is handled, by closing the screen; any other item returns
		// false.
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		}
		return handled;
	}
	
	//Start Syncing here
	public void startSync(Long direction){
		// Only 1 means pull; 2 or any other value goes to push, and a null argument would fail
		// when it is unboxed for the comparison.
		if(direction == 1){
			this.direction = SyncDirection.Pull;
			
			SyncRequest request = null;
			//here's the custom sync id if there is one, if not, let's use the API key
			if (customAttribute != null){
				// A custom sync id from the instance row takes priority over the API key
				// preference.
				request = new SyncRequest(customAttribute);
			}
			else{
				request = new SyncRequest(getPrefs().getString("DoStuffAPIKey", ""));
			}
			
			//apply the web sync settings
			request.setEnabled(getPrefs().getBoolean("web_sync_use_fb", false));
			request.setZipCode(getPrefs().getString("web_sync_id", ""));
			
			// The zip code field carries the web sync id. If that is empty, FBID is used and
			// enabled keeps the web_sync_use_fb value; if it is set, enabled is forced false. For
			// example, id "123" with the flag true gives zip "123" and enabled false, while id ""
			// with the flag true gives zip FBID and enabled true.
			if(request.getZipCode().length() == 0){
				request.setZipCode(getPrefs().getString("FBID", ""));
			}
			else {
				request.setEnabled(false);
			}
			
			// The task's reply comes back through onResult, with direction already set to Pull.
			new UserFetchTask(this).execute(request);		
		}
		
		//Push all favorites back up (use the api)
		else {
			this.direction = SyncDirection.Push;
			
			// Every event is first written with action 0, then each favorite is written again with
			// action 1. With events of SyncID 5 and 7 where only 7 is a favorite, the body is
			// votes for 5/0, 7/0 and 7/1, in that order.
			StringBuilder voteBuilder = new StringBuilder();
			voteBuilder.append("<votes>");
			
			//Get all events and mark them as unfavorites
			final Cursor unfavCursor = getContentResolver().query(Uri.parse(String.format(getResources().getString(R.string.sql_uri), getPackageName())), null, "SELECT * FROM Events", null, null);
			
			if (unfavCursor.moveToFirst()){
				do {
					voteBuilder.append("<vote><event>");
					voteBuilder.append(unfavCursor.getInt(unfavCursor.getColumnIndex("SyncID")));
					voteBuilder.append("</event><action>0</action></vote>");
				} while (unfavCursor.moveToNext());
			}
			unfavCursor.close();

			//Go through all the favorites and mark them as favorites on the other side
			final Cursor favCursor = getContentResolver().query(Uri.parse(String.format(getResources().getString(R.string.sql_uri), getPackageName())), null, "SELECT * FROM Events INNER JOIN UserData On Events._id = UserData.ParentID WHERE UserData.Favorite = 1", null, null);
					
			if(favCursor.moveToFirst()){
				do {
					voteBuilder.append("<vote><event>");
					voteBuilder.append(favCursor.getInt(favCursor.getColumnIndex("SyncID")));
					voteBuilder.append("</event><action>1</action></vote>");
					
				} while(favCursor.moveToNext());
			}
			favCursor.close();
			
			
			// The closing tag is appended after both cursors are closed, so the string is complete
			// before it goes into the request.
			voteBuilder.append("</votes>");
			
			SyncRequest request = null;
			//here's the custom sync id if there is one, if not, let's use the API key
			if (customAttribute != null){
				request = new SyncRequest(customAttribute);
			}
			else{
				request = new SyncRequest(getPrefs().getString("DoStuffAPIKey", ""));
			}
			
			//apply the web sync settings
			request.setEnabled(getPrefs().getBoolean("web_sync_use_fb", false));
			request.setZipCode(getPrefs().getString("web_sync_id", ""));
			// The region field carries the vote XML built above; the id and enabled rules are the
			// same as for pull.
			request.setRegion(voteBuilder.toString());
			
			if(request.getZipCode().length() == 0){
				request.setZipCode(getPrefs().getString("FBID", ""));
			}
			else {
				request.setEnabled(false);
			}
			
			new VotesUploadTask(this).execute(request);			
		}
	}

	//The sync response has come back. Now let's handle it
	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResult(T result) {
		// The progress dialog is dismissed first, whatever the reply turns out to be.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		
		// Casting null is allowed, so the null check can follow; a reply that is not a String
		// would throw here.
		String jsonString = (String)result;
		
		// A null reply shows the account-not-found dialog whatever the direction.
		if (result == null){
			final Resources res = getResources();
			MessageDialog dialog = MessageDialog.newInstanceWithPositive("Account not found", String.format("It looks like you don't have an account setup. You can go to %1$s to create one.", getPrefs().getString("EventName", "")),
					res.getString(R.string.sync_credentials_dialog_positive), false);		
			
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "dialog");			
		}
		else {
			
			switch(direction){
				case Push:
					// Success is judged only by the substring "true" appearing anywhere in the
					// reply; for example, a reply reading false gets the error dialog.
					if(jsonString.contains("true")) {
						MessageDialog dialog = MessageDialog.newInstanceFromOptions(R.string.sync_dialog_title, R.string.sync_dialog_message,
								R.string.sync_dialog_positive, false);
						dialog.setCancelable(false);
						dialog.show(getSupportFragmentManager(), "dialog");
					}
					else{
						MessageDialog dialog = MessageDialog.newInstanceFromOptions(R.string.sync_error_dialog_title, R.string.sync_error_dialog_message,
								R.string.sync_dialog_positive, false);
						dialog.setCancelable(false);
						dialog.show(getSupportFragmentManager(), "dialog");
					}
					break;
					
				case Pull:
					// Parse and database errors are printed and reported with the sync error
					// dialog.
					try {
					
					Log.v("TEST", "json   "  + jsonString);
					
					// nextToken moves the parser onto the first token before the tree is read, and
					// the parser is closed once the tree is built.
					jsonParser = jsonFactory.createJsonParser(jsonString);
					jsonParser.nextToken();
					jsonTree = jsonParser.readValueAsTree();
					jsonParser.close();
	
					// The expected shape is user, then upcoming_events, then an event array whose
					// entries carry an id. No user means the account-not-found dialog; a missing
					// level or an empty array means the no-schedule dialog pointing to
					// EventWebSite.
					if(jsonTree.has("user")){
						JsonNode user = jsonTree.get("user");
						
						if(user.has("upcoming_events")){
							JsonNode events = user.get("upcoming_events");
							
							if (events.has("event")){
								JsonNode eveArray = events.get("event");
								
								// Local favorites are cleared only when the reply lists at least
								// one event, so an empty list leaves them unchanged.
								if (eveArray.size() > 0){
									//First, mark all events in the local store as unfavorited
									final Cursor cursor = getContentResolver().query(Uri.parse(String.format(getResources().getString(R.string.sql_uri), getPackageName())), null, "SELECT * FROM Events", null, null);
									
									cursor.moveToFirst();
									do {
										AppUtils.unmarkFavorite(this, cursor.getLong(cursor.getColumnIndex("_id")), DataType.Event);
									} while (cursor.moveToNext());
									
									cursor.close();
									
									// Each id is read as text and checked before it is used. For
									// ids "12", "abc" and "40" with only SyncID 12 stored locally,
									// 12 is marked, "abc" is skipped and 40 finds no row.
									for(int i = 0; i < eveArray.size(); i++){
										JsonNode tempNode = eveArray.get(i);
										ContentValues cv = new ContentValues();
										cv.put("Favorite", 1);
										JsonNode idNode = tempNode.get("id");
										String id = idNode == null ? null : idNode.getValueAsText();
										// Only numeric sync IDs go into the query
										if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
											continue;
										}
										Cursor eventCursor = getContentResolver().query(Uri.parse(String.format(getResources().getString(R.string.sql_uri), getPackageName())), null, "SELECT * FROM Events WHERE SyncID = " + id, null, null);
										
										if(eventCursor.moveToFirst()){
											long eventId = eventCursor.getLong(eventCursor.getColumnIndex("_id"));
											AppUtils.markFavorite(this, eventId, DataType.Event);
										}
										
										eventCursor.close();
									}
									
									// The success dialog appears once, after the whole array has
									// been processed.
									MessageDialog dialog = MessageDialog.newInstanceFromOptions(R.string.sync_dialog_title, R.string.sync_dialog_message,
											R.string.sync_dialog_positive, false);
									dialog.setCancelable(false);
									dialog.show(getSupportFragmentManager(), "dialog");
								}
								else{
									final Resources res = getResources();
									MessageDialog dialog = MessageDialog.newInstanceWithPositive(res.getString(R.string.sync_no_sched_dialog_title), String.format(res.getString(R.string.sync_no_sched_dialog_message), getPrefs().getString("EventWebSite", "")),
												res.getString(R.string.sync_no_sched_dialog_positive), false);
									
									dialog.setCancelable(false);
									dialog.show(getSupportFragmentManager(), "dialog");
								}
							}
							else {
								final Resources res = getResources();
								MessageDialog dialog = MessageDialog.newInstanceWithPositive(res.getString(R.string.sync_no_sched_dialog_title), String.format(res.getString(R.string.sync_no_sched_dialog_message), getPrefs().getString("EventWebSite", "")),
											res.getString(R.string.sync_no_sched_dialog_positive), false);
								dialog.setCancelable(false);
								dialog.show(getSupportFragmentManager(), "dialog");
							}
						}
						else {
							final Resources res = getResources();
							MessageDialog dialog = MessageDialog.newInstanceWithPositive(res.getString(R.string.sync_no_sched_dialog_title), String.format(res.getString(R.string.sync_no_sched_dialog_message), getPrefs().getString("EventWebSite", "")),
										res.getString(R.string.sync_no_sched_dialog_positive), false);
							dialog.setCancelable(false);
							dialog.show(getSupportFragmentManager(), "dialog");
						}					
					}
					else {
						//No user in the response
						final Resources res = getResources();
						MessageDialog dialog = MessageDialog.newInstanceWithPositive("Account not found", String.format("It looks like you don't have an account setup. You can go to %1$s to create one.", getPrefs().getString("EventName", "")),
								res.getString(R.string.sync_credentials_dialog_positive), false);		
									
						dialog.setCancelable(false);
						dialog.show(getSupportFragmentManager(), "dialog");
					}
				    }catch(Exception ex) {
						ex.printStackTrace();
						MessageDialog dialog = MessageDialog.newInstanceFromOptions(R.string.sync_error_dialog_title, R.string.sync_error_dialog_message,
								R.string.sync_dialog_positive, false);
						dialog.setCancelable(false);
						// A dialog that failed to show above, after the state was saved, fails here too.
						try {
							dialog.show(getSupportFragmentManager(), "dialog");
						} catch (IllegalStateException stateSaved) {
							stateSaved.printStackTrace();
						}
				    }
					// Reached after a pull whether parsing succeeded or an error dialog was shown.
					break;
			}
		}	
	}
}
