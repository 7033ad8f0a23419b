package com.dradetia.hot97summerjam.dispatch;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class ActionDispatcher3 {

    /**
     * Dispatch
     * Non-animated version of @ref dispatch()
     */
    public static boolean dispatch(Activity activity, Context context, SettingsStore settings,
    		FragmentManager fm, String eid, String uri){
    	return dispatch(activity, context, settings, fm, eid, uri, false);
    }

    /**
     * Dispatch
     * Main router to send a URI in string format to the appropriate
     * @ref ActionDispatcher, @ref ActionDispatcher2 or @ref DataDispatcher.
     * The first path segment of the URI holds the action number.
     */
    public static boolean dispatch(Activity activity, Context context, SettingsStore settings,
    		FragmentManager fm, String eid, String uri, boolean animated){

        // Spaces are stripped before parsing, so "/ 5 /x" yields the segment "5". UriParams below
        // is built from the raw string, spaces included.
        Uri targetUri = Uri.parse(uri.replace(" ", ""));

        ActionType contentType;
        try {
            // A segment that parses but falls outside 0..34 makes fromValue throw
            // ArrayIndexOutOfBoundsException, which is an IndexOutOfBoundsException, so it is
            // reported as "not found" and returns false.
            contentType = ActionType.fromValue(Integer.parseInt(targetUri.getPathSegments().get(0)));
        } catch (NumberFormatException e) {
            Log.e("Dispatch", "NumberFormatException: Action Number is not formatted correctly as a number");
            return false;
        } catch (IndexOutOfBoundsException e) {
            Log.e("Dispatch", "Action Number not found in the given URI");
            return false;
        }

        UriParams uriParams = new UriParams(uri);


        // Custom and the default branch both go to ActionDispatcher with the animation flag; the
        // five share and contact actions go to ActionDispatcher2, which never receives it.
        switch (contentType) {
            case List:
            case Detail:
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
                new ActionDispatcher2(context, settings, eid, contentType, uriParams, fm);
                break;

            default:
                new ActionDispatcher(activity, settings, eid, contentType, uriParams, fm, animated);
                break;
        }
        // True only means a dispatcher was constructed, not that the action succeeded.
        return true;
    }
}
