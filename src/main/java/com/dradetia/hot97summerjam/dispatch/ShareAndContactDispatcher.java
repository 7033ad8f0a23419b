package com.dradetia.hot97summerjam.dispatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.fragments.dialogs.PhoneDialogFragment;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import org.json.JSONException;

public class ShareAndContactDispatcher {

	/**
	 * Creates an intent for the passed context, settings store,
	 * and a "mode" parameter and dispatches the intent with appropriate
	 * parameters to the system. Handles e-mails, text messages, phone
	 * calls and sharing; an error is logged if the action fails.
	 * 
	 * @param context
	 * @param settings
	 * @param pageTitle
	 * @param mode (SendEmail, SendSMS, DialPhone, SharePhoto or ShareStatus)
	 * @param dispatchData
	 * @param fragmentManager
	 */
    public ShareAndContactDispatcher(Context context, SettingsStore settings, String pageTitle, 
    		ActionType mode, UriParams dispatchData, FragmentManager fragmentManager) {
		// Every handler returns false when a required key is missing. Modes not listed here also
		// leave status false and only log.
		boolean status = false;
		
		switch (mode) {
		case DialPhone:
			status = dialPhone(dispatchData, fragmentManager);
			break;
		case SendEmail:
			status = sendEmail(context, dispatchData);
			break;
		case SendSMS:
			status = sendSms(context, dispatchData);
			break;
		case SharePhoto:
			status = sharePhoto(context, dispatchData);
			break;
		case ShareStatus:
			status = shareStatus(context, settings, dispatchData);
			break;
		default:
			break;
		}
		
		if (status == false) {
			Log.e("Dispatch", "Unable to complete dispatch action.");
		}
	}

	private static boolean sendEmail(Context context, UriParams dispatchData) {
		String subject = "";
		String message = "";
		String email;
		
		try {
			email = dispatchData.getString("email");
		} catch (JSONException e) {
			return false;
		}
		
		try {
			subject = dispatchData.getString("subject");
		} catch (JSONException e) {
			//ignore it and continue on; maybe no subject was provided
		}
		try {
			message = dispatchData.getString("message");
		} catch (JSONException e) {
			//ignore it and continue on; maybe no message was provided
		}
			
    	Intent i = new Intent(Intent.ACTION_SENDTO);
    	// setData later replaces the type set here, since Intent.setData clears the type. The
    	// mailto data is what the chooser matches.
    	i.setType("text/plain");
    	i.putExtra(Intent.EXTRA_SUBJECT, subject);
    	i.putExtra(Intent.EXTRA_TEXT, message);
    	i.setData(Uri.parse("mailto:" + email));
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	context.startActivity(Intent.createChooser(i, "Email using..."));
    	
		return true;
	}
	
	private static boolean sendSms(Context context, UriParams dispatchData) {
		String message = "";
		String phoneNum;
		
		try {
			phoneNum = dispatchData.getString("phonenum");
		} catch (JSONException e) {
			return false;
		}
		
		try {
			message = dispatchData.getString("message");
		} catch (JSONException e) {
			//ignore it and continue on; maybe no message was provided
		}
			
		// Create intent to send the SMS.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("address", phoneNum);
		i.putExtra("sms_body", message);
		// setType clears any data, so the number travels only in the "address" extra and not as an
		// sms: URI.
		i.setType("vnd.android-dir/mms-sms");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(i, "Text using..."));
    	
		return true;
	}
	
	private static boolean dialPhone(UriParams dispatchData, FragmentManager fragmentManager) {
		String phoneNum;
		
		try {
			phoneNum = dispatchData.getString("phonenum");
		} catch (JSONException e) {
			return false;
		}
		
		// A present but empty number still fails, so no dialog is shown.
		if (!StringUtils.isEmpty(phoneNum)) {
			PhoneDialogFragment.newInstance(phoneNum).show(fragmentManager, "dialog");	
			return true;
		}

		return false;
	}
	
	private static boolean sharePhoto(Context context, UriParams dispatchData) {
		String message;
		try {
			message = dispatchData.getString("message");
		} catch (JSONException e) {
			// When no message is given, the app-wide social caption from settings is used instead.
			message = SettingsStore.lookupSetting("GeneralSocialCaption");
		}

		Intent i = new Intent();
	    i.setClassName(context.getPackageName(), String.format(activityFormat(context), "PhotoShareActivity"));
	    i.putExtra("com.dradetia.message", message);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(i);
    	
		return true;
	}
	
	
	private static boolean shareStatus(Context context, SettingsStore settings, UriParams dispatchData) {
		String message;
		try {
			message = dispatchData.getString("message");
		} catch (JSONException e) {
			message = SettingsStore.lookupSetting("GeneralSocialCaption");
		}

		Intent i = new Intent();
	    i.setClassName(context.getPackageName(), String.format(activityFormat(context), "SocialShareActivity"));
	    i.putExtra("com.dradetia.message", message);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
    	
		return true;
	}
	
	private static String activityFormat(Context context) {
		return context.getPackageName() + ".activities.%1$s";
	}
}
