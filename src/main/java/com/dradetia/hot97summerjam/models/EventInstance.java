/*
 * Describes one event instance read from a content provider. It keeps the user's selected
 * instance, and a verified access code for each instance, in a SettingsStore. Static helpers build
 * a loader or run a query for all instances or for one by id, turn a cursor row into an instance,
 * and read, write or clear the selected-instance keys. verifyAccess gates entry: it passes at once
 * when no code is set or the stored code matches. Otherwise it shows a password dialog that comes
 * back until the right code is entered or the user cancels, and reports the outcome through
 * VerifyCallback.
 */
package com.dradetia.hot97summerjam.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PasswordDialog;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.TimeZone;

/**
 * The id comes from the row's _id column and also keys the stored verified code, so each instance
 * is verified on its own.
 */
public class EventInstance { private long id;
  private String name;
  private String timeZone;
  private String accessCode;
  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public String getAccessCode() {
    return accessCode;
  }

  public void setAccessCode(String accessCode) {
    this.accessCode = accessCode;
  }

  /**
   * Example: id 42 gives a key ending in "_For_Instance_42".
   */
  protected String getVerifiedAccessCodeKey() {
    return String.format("Selected_Instance_Verified_Access_Code_For_Instance_%1$s", getId());
  }

  /**
   * Returns the empty string when this instance has never been verified.
   */
  protected String getVerifiedAccessCode(SettingsStore settings) {
    return settings.getString(getVerifiedAccessCodeKey(), "");
  }

  protected boolean saveVerifiedAccessCode(SettingsStore settings, String accessCode) {
    return settings.newEditor().putString(getVerifiedAccessCodeKey(), accessCode).commit();
  }

  protected PasswordDialog createPasswordDialog(SettingsStore settings) {
    return PasswordDialog.newInstance(settings, getName());
  }

  public boolean saveSelected(SettingsStore settings) {
    SharedPreferences.Editor editor = settings.newEditor();
    editor.putLong("Selected_InstanceID", getId());
    editor.putString("Selected_Instance_Name", getName());
    editor.putString("Selected_InstanceTimeZone", getTimeZone());
    return editor.commit();
  }

  /**
   * Compares without regard to case, so a stored "abc" matches an access code of "ABC"; a null
   * access code never matches.
   */
  public boolean isAccessCodeVerified(SettingsStore settings) {
    String verifiedAccessCode = getVerifiedAccessCode(settings);
    return verifiedAccessCode.equalsIgnoreCase(getAccessCode());
  }

  /**
   * The empty-code check comes first, so instances without a code skip both the stored-code lookup
   * and the dialog. In those two cases the callback fires at once; otherwise it fires later from
   * the dialog listener.
   */
  public void verifyAccess(final Context context, final FragmentManager fragmentManager, final SettingsStore settings, final VerifyCallback callback) {
    if (TextUtils.isEmpty(getAccessCode())) {
      callback.onVerified(true);
    } else if (isAccessCodeVerified(settings)) {
      callback.onVerified(true);
    } else {
      showPasswordDialog(context, fragmentManager, settings, callback);
    }
  }

  /**
   * Each wrong entry opens a fresh password dialog and then a message dialog, so the prompt stays
   * until a match or a cancel. Only a matching entry is saved, which lets later verifyAccess calls
   * pass without asking.
   */
  protected void showPasswordDialog(final Context context, final FragmentManager fragmentManager, final SettingsStore settings, final VerifyCallback callback) {
    PasswordDialog passwordDialog = createPasswordDialog(settings);
    passwordDialog.setCancelable(true);
    passwordDialog.addListener(new PasswordDialog.PasswordListener() {
      @Override
      public void onPasswordEntered(String enteredPassword) {
        if (enteredPassword.equalsIgnoreCase(getAccessCode())) {
          saveVerifiedAccessCode(settings, enteredPassword);
          callback.onVerified(true);
        } else {
          showPasswordDialog(context, fragmentManager, settings, callback);
          showWrongPasswordDialog(context, fragmentManager, settings);
        }
      }

      @Override
      public void onCancelled() {
        callback.onVerified(false);
      }
    });
    passwordDialog.show(fragmentManager, null);
  }

  /**
   * Texts stored in settings override the resources. A stored message has its token replaced by
   * the instance name, while the resource message is a format string that takes the name. An empty
   * stored value falls back to the resource.
   */
  protected void showWrongPasswordDialog(Context context, FragmentManager fragmentManager, SettingsStore settings) {
    Resources resources = context.getResources();
    String messageFormat = settings.getString("WrongPasswordDialogMessage", "");
    String message;
    if (TextUtils.isEmpty(messageFormat)) {
      message = String.format(resources.getString(R.string.wrong_pass_message), getName());
    } else {
      message = messageFormat.replace(resources.getString(R.string.wrong_pass_message_token), getName());
    }
    String title = settings.getString("WrongPasswordDialogTitle", "");
    if (TextUtils.isEmpty(title)) {
      title = resources.getString(R.string.wrong_pass_title);
    }
    String buttonText = settings.getString("WrongPasswordDialogConfirm", "");
    if (TextUtils.isEmpty(buttonText)) {
      buttonText = resources.getString(R.string.wrong_pass_confirm);
    }
    MessageDialog wrongPasswordDialog = MessageDialog.newInstanceWithPositive(title, message, buttonText, false);
    wrongPasswordDialog.show(fragmentManager, "wrongPassword");
  }

  public interface VerifyCallback {
    public void onVerified(boolean verified);
  }

  /**
   * A negative id selects all instances, so this overload lists every instance.
   */
  public static CursorLoader getInstancesLoader(Context context) {
    return getInstancesLoader(context, -1);
  }

  /**
   * A non-negative id fills the single-instance URI template with the package name and the id, and
   * leaves the sort order null. Any negative id fills the list template with only the package name
   * and applies the sort order from resources.
   */
  public static CursorLoader getInstancesLoader(Context context, long instanceId) {
    Resources resources = context.getResources();
    Uri uri = null;
    String[] rawProjection = resources.getStringArray(R.array.instances_projection);
    String sortOrder = null;
    if (instanceId >= 0) {
      String uriString = resources.getString(R.string.instance_uri);
      uriString = String.format(uriString, context.getPackageName(), instanceId);
      uri = Uri.parse(uriString);
      sortOrder = null;
    } else {
      String uriString = resources.getString(R.string.instances_uri);
      uri = Uri.parse(String.format(uriString, context.getPackageName()));
      sortOrder = resources.getString(R.string.instances_sort);
    }
    return new CursorLoader(context, uri, rawProjection, null, null, sortOrder);
  }

  public static Cursor getInstancesCursor(Context context) {
    return getInstancesCursor(context, -1);
  }

  /**
   * Makes the same URI and sort choice as getInstancesLoader, but runs the query at once on the
   * calling thread and returns the raw cursor, which the caller must close.
   */
  public static Cursor getInstancesCursor(Context context, long instanceId) {
    Resources resources = context.getResources();
    Uri uri = null;
    String[] rawProjection = resources.getStringArray(R.array.instances_projection);
    String sortOrder = null;
    if (instanceId >= 0) {
      String uriString = resources.getString(R.string.instance_uri);
      uriString = String.format(uriString, context.getPackageName(), instanceId);
      uri = Uri.parse(uriString);
      sortOrder = null;
    } else {
      String uriString = resources.getString(R.string.instances_uri);
      uri = Uri.parse(String.format(uriString, context.getPackageName()));
      sortOrder = resources.getString(R.string.instances_sort);
    }
    return context.getContentResolver().query(uri, rawProjection, null, null, sortOrder);
  }

  /**
   * Reads the current row by column name, so the cursor must sit on a row that has _id, Name,
   * TimeZone and AccessCode.
   */
  public static EventInstance fromCursor(Cursor cursor) {
    EventInstance eventInstance = new EventInstance();
    eventInstance.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    eventInstance.setName(cursor.getString(cursor.getColumnIndex("Name")));
    eventInstance.setTimeZone(cursor.getString(cursor.getColumnIndex("TimeZone")));
    eventInstance.setAccessCode(cursor.getString(cursor.getColumnIndex("AccessCode")));
    return eventInstance;
  }

  /**
   * Returns null when no instance is selected (the stored id defaults to -1) or when the selected
   * id has no row; the cursor is closed in both cases.
   */
  public static EventInstance loadSelected(Context context, SettingsStore settings) {
    EventInstance result = null;
    long id = getSelectedInstanceId(settings);
    if (id >= 0) {
      Cursor cursor = getInstancesCursor(context, id);
      if (cursor.moveToFirst()) {
        result = fromCursor(cursor);
      }
      cursor.close();
    }
    return result;
  }

  public static long getSelectedInstanceId(SettingsStore settings) {
    return settings.getLong("Selected_InstanceID", -1);
  }

  public static String getSelectedInstanceName(SettingsStore settings) {
    return settings.getString("Selected_Instance_Name", "");
  }

  /**
   * Falls back to the device's default time zone ID when nothing has been selected.
   */
  public static String getSelectedInstanceTimeZone(SettingsStore settings) {
    return settings.getString("Selected_InstanceTimeZone", TimeZone.getDefault().getID());
  }

  /**
   * Removes the same three keys that saveSelected writes; the verified codes stored for each
   * instance stay in place.
   */
  public static boolean clearSelected(SettingsStore settings) {
    return settings
      .newEditor()
      .remove("Selected_InstanceID")
      .remove("Selected_Instance_Name")
      .remove("Selected_InstanceTimeZone")
      .commit();
  }

}
