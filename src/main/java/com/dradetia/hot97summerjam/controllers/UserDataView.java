package com.dradetia.hot97summerjam.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.tasks.UserDataUpdateTask;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base view for per-item user data: subclasses fill in the values through onUserDataChanged, and
 * this class writes them as an upsert to the provider.
 */
public abstract class UserDataView extends LinearLayout {
    private long dataId;
    private DataType dataType;
    private int dataTypeIndex = 0;
    private SettingsStore settings;
    private String skinPath;
    private List<UserDataListener> userDataListeners;

    /**
     * Base user data control, takes user data id, type, and type index
     *
     * @param context      a reference to the parent context.
     * @param settings     a reference to the settings wrapper.
     * @param skinPath     a pattern representing the skin images path. Use %1$s as the image name's place-holder.
     * @param userDataId   the internal key (ie DB id) for the data
     * @param userDataType the data type
     */
    public UserDataView(Context context, SettingsStore settings, String skinPath, long userDataId, DataType userDataType,
                        int userDataTypeIndex) {
        super(context);
        initialize(settings, skinPath, userDataId, userDataType, userDataTypeIndex);
    }

    private void initialize(SettingsStore settings, String skinPath, long userDataId, DataType userDataType,
                            int userDataTypeIndex) {
        setSettings(settings);
        setSkinPath(skinPath);
        setDataID(userDataId);
        setDataType(userDataType);
        setDataTypeIndex(userDataTypeIndex);
    }

    protected void saveUserData(long userDataId, DataType userDataType, int userDataTypeIndex) {
        saveUserData(userDataId, userDataType, userDataTypeIndex, true);
    }

    /**
     * Save updated data to the database through the userdata_uri content provider Uri.
     */
    protected void saveUserData(long userDataId, DataType userDataType, int userDataTypeIndex, boolean notifyListeners) {
        // Non-positive ids are rejected with a logged stack trace and no write.
        if (userDataId <= 0) {
            new Exception("User data not submitted; data ID is unknown." +
                    "  Call setDataId() on this control or pass a valid id into the constructor. (ie \"_id\" from the appropriate data table.").printStackTrace();
        } else {
            // The URI receives the DataType object itself, whereas the stored ParentType column
            // uses getValue().
            Uri uri = Uri.parse(String.format(getResources().getString(R.string.userdata_uri),
                    getContext().getPackageName() ,
                    userDataId ,
                    userDataType ,
                    userDataTypeIndex));
            ContentValues values = new ContentValues();
            values.put("ParentID", userDataId);
            values.put("ParentType", userDataType.getValue());
            values.put("ParentTypeIndex", userDataTypeIndex);

            // Call child-defined onUserDataChange method
            onUserDataChanged(values);

            // Upsert: a row is inserted only when the update changed no rows.
            if (getContext().getContentResolver().update(uri, values, null, null) == 0) {
                getContext().getContentResolver().insert(uri, values);
            }

            // Notify (optional) listeners of the change.
            if (notifyListeners) {
                notifyUserDataChanged(values);
            }

            // Runs after the database write, whether or not listeners were notified.
            UserDataUpdateTask userDataUpdateTask = new UserDataUpdateTask(getContext(), userDataId, userDataType);
            userDataUpdateTask.execute();
        }
    }

    /**
     * Save the user data again using the current data id, type and type index.
     * Must have previously set dataId attribute in order to use this method.
     */
    public void refresh() {
        saveUserData(getDataID(), getDataType(), getDataTypeIndex());
    }

    /**
     * @return the {long} dataId attribute set in setDataId();
     */
    public long getDataID() {
        return dataId;
    }

    /**
     * Set the data ID for the item being acted upon. (ie "_id" from the associated data table)
     *
     * @param id the data id to set.
     */
    public void setDataID(long id) {
        this.dataId = id;
    }

    /**
     * @return the {DataType} dataType attribute set in setDataType();
     */
    public DataType getDataType() {
        return dataType;
    }

    protected void setDataType(DataType type) {
        this.dataType = type;
    }

    public int getDataTypeIndex() {
        return dataTypeIndex;
    }

    protected void setDataTypeIndex(int index) {
        dataTypeIndex = index;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    protected void setSettings(SettingsStore settings) {
        this.settings = settings;
    }

    public String getSkinPath() {
        return skinPath;
    }

    protected void setSkinPath(String path) {
        // A value containing a separator is taken as a full pattern. Otherwise it is a skin name,
        // e.g. "dark" becomes <skins dir>/dark/%1$s.
        if (path.contains(File.separator)) {
            this.skinPath = path;
        } else {
            this.skinPath = FileUtils.getDir(getContext(), "skins" , false , true ).getPath() + File.separator
                    + path + File.separator + "%1$s";
        }
    }

    /**
     * Must be implemented by child-classes in order to handle triggered save events.
     *
     * @param values contains values to be saved to the database. (prepopulated)
     */
    abstract public void onUserDataChanged(ContentValues values);

    protected void notifyUserDataChanged(ContentValues values) {
        if (values == null) {
            new Exception("Null content values passed into " +
                    "onUserDataChange()").printStackTrace();
        } else if (userDataListeners != null &&
                userDataListeners.size() > 0) {
            for (int i = 0; i < userDataListeners.size(); i++) {
                userDataListeners.get(i).onUserDataChange2(values);
            }
        }
    }

    /**
     * Define a callback handler for when user data gets changed.
     */
    public interface UserDataListener {
        public void onUserDataChange2(ContentValues values);
    }

    /**
     * Returns false for a null listener. Listeners are held in order and can be added more than
     * once.
     */
    public boolean addUserDataListener(UserDataListener userDataListener) {
        boolean response = true;
        if (userDataListener == null) {
            response = false;
        } else {
            if (userDataListeners == null) {
                userDataListeners = new ArrayList<UserDataListener>();
            }
            response = userDataListeners.add(userDataListener);
        }
        return response;
    }
}
