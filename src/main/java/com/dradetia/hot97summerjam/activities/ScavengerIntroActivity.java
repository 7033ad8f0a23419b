/*
 * Builds the scavenger hunt menu screen. onCreate skins the background, title bar and buttons from
 * image files in the current skin folder, colours text from hex colour strings kept in
 * preferences, and draws the score/threshold label. onResume redraws the step markers and the
 * score, so changes made while the screen was away show on return. The integer preference
 * "ScavengerRegisterStatus" gates the flow: at 1 or more, step 1 is marked and registration opens;
 * at 2 or more, step 2 is marked and the game list opens; at 3 or more, submission opens. Each
 * click handler takes the clicked View and either starts an activity by class name or shows a
 * MessageDialog explaining which step is missing.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.ButtonStateDrawable;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class ScavengerIntroActivity extends BaseFragmentActivity
{
	private TextView signupLabel1;
	private TextView signupLabel2;
	private TextView signupLabel3;
	private TextView signupLabel4;
	private TextView signupLabelBottom;

	private TextView step1Label;
	private TextView step1Placeholder;

	private TextView step2Label;
	private TextView step2Placeholder;
	
	private TextView step3Label;
	private TextView step4Label;
	private TextView progressBarLabel;
	
	private int textColor;
	private int buttonTextColor;
	/**
	 * Read once in onCreate from a string preference; 0 means no threshold is configured, and the
	 * progress label then uses AppUtils.getScavengerTotal() as the denominator.
	 */
	private int scavengerThreshold;
	/**
	 * Cached value from onCreate only; onResume reads the preference again rather than using this
	 * field.
	 */
	private int scavengerScore = 0;

	@Override
	public void onCreate(Bundle savedState)
	{
		setFlurryEventName("Scavenger Menu");
		super.onCreate(savedState);

		setContentView(R.layout.scavenger_intro);
		Resources res = getResources();
		
		View rootView = findViewById(R.id.scavenger_signup_layout_root);
		// getSkinPathPattern() is formatted with a file name to give the full path of that image
		// inside the active skin.
		rootView.setBackgroundDrawable( new BitmapDrawable(res, String.format(getSkinPathPattern(),"back_detail.png")) );
		// Kept so onDestroy can recycle this view tree.
		setRootView(rootView);
		
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(),"back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Scavenger Hunt");
		AppUtils.setTitleTextColor(this, ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00")));

		// Path pattern of the current skin folder; %1$s takes the image file name
		final StringBuilder nonPressedLocation = new StringBuilder(FileUtils.getDir(this, "skins", false, true).getPath());
		nonPressedLocation.append("/");
		nonPressedLocation.append(getSkinName());
		nonPressedLocation.append("/%1$s");

		// A separate ButtonStateDrawable is built for every button below rather than one shared
		// instance, because a Drawable's state and bounds belong to the view that hosts it.
		ButtonStateDrawable roundButtonBack = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		
		textColor = ColorUtils.parseHexColor(getPrefs().getString("TextColor", "FF40FF00"));
		buttonTextColor = ColorUtils.parseHexColor(getPrefs().getString("ButtonTextColor", "FF40FF00"));
		// parseInt throws NumberFormatException if the stored text is not a plain integer; the
		// default "0" parses to 0.
		scavengerThreshold = Integer.parseInt(getPrefs().getString("ScavengerThreshold", ""+ 0));
		scavengerScore = getPrefs().getInt("ScavengerScore", 0);

		signupLabel1 = (TextView) findViewById(R.id.scavenger_signup_label1);
		signupLabel1.setTextColor(textColor);
		signupLabel2 = (TextView) findViewById(R.id.scavenger_signup_label2);
		signupLabel2.setTextColor(textColor);
		signupLabel3 = (TextView) findViewById(R.id.scavenger_signup_label3);
		signupLabel3.setTextColor(textColor);
		signupLabel4 = (TextView) findViewById(R.id.scavenger_signup_label4);
		signupLabel4.setTextColor(textColor);
		signupLabelBottom = (TextView) findViewById(R.id.scavenger_signup_label_bottom);
		signupLabelBottom.setTextColor(textColor);
		
		step1Label = (TextView) findViewById(R.id.step1_label);
		step1Label.setTextColor(textColor);
		step2Label = (TextView) findViewById(R.id.step2_label);
		step2Label.setTextColor(textColor);
		step3Label = (TextView) findViewById(R.id.step3_label);
		step3Label.setTextColor(textColor);
		step4Label = (TextView) findViewById(R.id.step4_label);
		step4Label.setTextColor(textColor);
		
		// The top label comes from a string resource, while the bottom disclaimer comes from
		// SettingsStore under "ScavDisclaimer".
		signupLabel1.setText(R.string.scavenger_intro_text);
		signupLabelBottom.setText(SettingsStore.lookupSetting("ScavDisclaimer"));
		
		Button prizesBtn = (Button) findViewById(R.id.scavenger_signup_prizes);
		prizesBtn.setBackgroundDrawable(roundButtonBack);
		prizesBtn.setTextColor(buttonTextColor);
		// Only the prizes, rules and privacy buttons take their text from preferences, with these
		// literals as defaults; the other buttons keep their layout text.
		prizesBtn.setText( getPrefs().getString("ScavPrizesBtnText", "Prizes") );
		
		ButtonStateDrawable roundButtonBack2 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button rulesBtn = (Button) findViewById(R.id.scavenger_signup_rules);
		rulesBtn.setBackgroundDrawable(roundButtonBack2);
		rulesBtn.setTextColor(buttonTextColor);
		rulesBtn.setText( getPrefs().getString("ScavRulesBtnText", "Rules") );
		
		ButtonStateDrawable roundButtonBack3 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button privacyBtn = (Button) findViewById(R.id.scavenger_signup_privacy);
		privacyBtn.setBackgroundDrawable(roundButtonBack3);
		privacyBtn.setTextColor(buttonTextColor);
		privacyBtn.setText( getPrefs().getString("ScavPrivacyBtnText", "Privacy") );
		
		
		ButtonStateDrawable roundButtonBack4 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button instrBtn = (Button) findViewById(R.id.scavenger_instructions);
		instrBtn.setBackgroundDrawable(roundButtonBack4);
		instrBtn.setTextColor(buttonTextColor);
		
		ButtonStateDrawable roundButtonBack5 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button regBtn = (Button) findViewById(R.id.scavenger_signup_register);
		regBtn.setBackgroundDrawable(roundButtonBack5);
		regBtn.setTextColor(buttonTextColor);
		
		ButtonStateDrawable roundButtonBack6 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button startBtn = (Button) findViewById(R.id.scavenger_signup_start);
		startBtn.setBackgroundDrawable(roundButtonBack6);
		startBtn.setTextColor(buttonTextColor);
		
		ButtonStateDrawable roundButtonBack7 = new ButtonStateDrawable(
				ScavengerIntroActivity.this,
				nonPressedLocation.toString());
		Button submitBtn = (Button) findViewById(R.id.scavenger_submit);
		submitBtn.setBackgroundDrawable(roundButtonBack7);
		submitBtn.setTextColor(buttonTextColor);
		
		step1Placeholder = (TextView) findViewById(R.id.step1_placehold);
		step2Placeholder = (TextView) findViewById(R.id.step2_placehold);
		progressBarLabel  = (TextView) findViewById(R.id.progress_bar_label);
		progressBarLabel.setTextColor(textColor);
		
		// Markers are hidden by a transparent text colour, not by visibility, so they keep their
		// place in the layout. Example: status 1 shows step 1's marker and leaves step 2's
		// transparent.
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 1 ){
			step1Placeholder.setTextColor(textColor);	
		}
		else{
			step1Placeholder.setTextColor(Color.TRANSPARENT);
		}
		
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 2 ){
			step2Placeholder.setTextColor(textColor);	
		}
		else{
			step2Placeholder.setTextColor(Color.TRANSPARENT);
		}
		
		// Example: threshold preference 0, scavenger total 25, score 7 gives "7/25". If the total
		// is also 0, the label keeps its layout text.
		int score = scavengerScore;
		int threshold = scavengerThreshold;
		if(scavengerThreshold == 0){
			threshold = AppUtils.getScavengerTotal();
		}
		if(threshold != 0){
			progressBarLabel.setText(score+"/"+threshold);
		}
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Repeats onCreate's checks so the markers follow any status change made while this
		// activity was not in front.
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 1 ){
			step1Placeholder.setTextColor(textColor);	
		}
		else{
			step1Placeholder.setTextColor(Color.TRANSPARENT);
		}
		
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 2 ){
			step2Placeholder.setTextColor(textColor);	
		}
		else{
			step2Placeholder.setTextColor(Color.TRANSPARENT);
		}
		
		// Read fresh here, unlike onCreate, which uses the cached field.
		int score = getPrefs().getInt("ScavengerScore", 0);
		int threshold = scavengerThreshold;
		if(scavengerThreshold == 0){
			threshold = AppUtils.getScavengerTotal();
		}
		if(threshold != 0){
			progressBarLabel.setText(score+"/"+threshold);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Recycles the skinned views while the activity still holds them, then drops the stored
		// root so no reference outlives the activity.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		
		super.onDestroy();

		// Asks SQLite to free the memory it can spare once the screen is gone.
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Only the action bar's home (up) item is handled, by finishing this screen; returning
		// false for anything else marks the item as not consumed here.
		boolean result = true;

		switch( item.getItemId() )
		{
		case android.R.id.home:
			this.finish();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
	
	public void getPrizes(View view)
	{
		
		final Intent infoIntent = new Intent();
		// getActivityClassPattern() is formatted with the simple class name to give the full class
		// name started inside this package.
		infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
				"ScavengerInfoActivity"));
		// info_type picks which page the info activity shows: 1 prizes, 2 rules, 3 privacy, 4
		// instructions, as set by the four handlers below.
		infoIntent.putExtra("com.dradetia.info_type", 1);
		startActivity(infoIntent);
	}
	
	public void getRules(View view)
	{
		final Intent infoIntent = new Intent();
		infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
				"ScavengerInfoActivity"));
		infoIntent.putExtra("com.dradetia.info_type", 2);
		startActivity(infoIntent);
	}
	
	public void getPrivacy(View view)
	{
		final Intent infoIntent = new Intent();
		infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
				"ScavengerInfoActivity"));
		infoIntent.putExtra("com.dradetia.info_type", 3);
		startActivity(infoIntent);
	}
	
	public void getInstructions(View view)
	{
		final Intent infoIntent = new Intent();
		infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
				"ScavengerInfoActivity"));
		infoIntent.putExtra("com.dradetia.info_type", 4);
		startActivity(infoIntent);
	}
	
	public void registerInfo(View view)
	{
		// Registration opens only after step 1 (status at least 1); otherwise a dialog names step
		// 1 as incomplete.
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 1 ){
			final Intent infoIntent = new Intent();
			infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
					"ScavengerRegisterActivity"));
			infoIntent.putExtra("com.dradetia.pagetitle", "Register");
			// register_type 0 opens the register activity in registration mode; submitGame passes
			// 1 with the title "Submit" for the same activity.
			infoIntent.putExtra("com.dradetia.register_type", 0);
			startActivity(infoIntent);
		}
		else{
			DialogFragment newFragment = MessageDialog.newInstanceFromOptions((Integer)R.string.scav_not_complete_title, R.string.scav_step1_not_complete, R.string.dialog_default_positive, false);

	        newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	public void startGame(View view)
	{
		// A hunt flag of 0 blocks the game with a "not enabled" dialog, whatever the registration
		// status.
		if(getPrefs().getInt("ScavHuntEnabled", 0) == 0){
			DialogFragment newFragment = MessageDialog.newInstanceFromOptions((Integer)R.string.scavenger_title, R.string.scavenger_not_enabled, R.string.dialog_default_positive, false);
	        newFragment.show(getSupportFragmentManager(), "dialog");
		}
		else{
			int status = getPrefs().getInt("ScavengerRegisterStatus", 0);
			// The game list needs status 2 or more; below that, a dialog names step 2 as
			// incomplete.
			if( status >= 2 ){
				final Intent infoIntent = new Intent();
				infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
						"ScavengerListActivity"));
				startActivity(infoIntent);
			}
			else{
				DialogFragment newFragment = MessageDialog.newInstanceFromOptions((Integer)R.string.scav_not_complete_title, R.string.scav_step2_not_complete, R.string.dialog_default_positive, false);
	
		        newFragment.show(getSupportFragmentManager(), "dialog");
			}
		}
	}
	
	public void submitGame(View view)
	{
		// Submission needs status 3 or more; otherwise the dialog explains step 3, mentioning the
		// threshold when one is configured.
		if( getPrefs().getInt("ScavengerRegisterStatus", 0) >= 3 ){
			final Intent infoIntent = new Intent();
			infoIntent.setClassName(getPackageName(), String.format(getActivityClassPattern(),
									"ScavengerRegisterActivity"));
			infoIntent.putExtra("com.dradetia.pagetitle", "Submit");
			infoIntent.putExtra("com.dradetia.register_type", 1);
			startActivity(infoIntent);
		}
		else{
			Resources res = getResources();
			
			String msg = "";
			// Uses the configured threshold only, not the scavenger total fallback that the
			// progress label uses. Example: threshold 10 turns each literal "%d" in the resource
			// text into "10" by plain text replacement, not by String.format.
			if( scavengerThreshold != 0 ){
				msg = res.getString(R.string.scav_step3_not_complete_w_threshold);
				msg = msg.replace("%d", Integer.toString(scavengerThreshold));
			}
			else{
				msg = res.getString(R.string.scav_step3_not_complete);
			}
			// This call passes resolved strings rather than resource ids, because the message is
			// built at run time.
			DialogFragment newFragment = MessageDialog.newInstanceFromOptions(
    				res.getString(R.string.scav_not_complete_title)
    				, msg
    				, res.getString(R.string.dialog_default_positive)
    				, false);
			
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
}
