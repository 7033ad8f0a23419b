/*
 * Builds an embeddable map screen: a LinearLayout holding a WebView that shows a locally cached
 * HTML map template. The map's settings, layers, annotations and user flags are read from content
 * provider queries and injected into the page as JavaScript. loadMap drives everything: it
 * restores the pan-to name, builds the config script (which also records the map's id and file
 * name), then uses that file name to find the cached template and its completion marker. The page
 * talks back through JavaScript prompts and link navigations, both routed into handleMapCommand.
 * That method writes layer visibility and flag changes back to the provider, answers searches by
 * calling into the page, or launches other screens.
 */
package com.dradetia.hot97summerjam.views;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedMapView extends LinearLayout
{
    /**
     * Created anew by each loadMap call; stays null if loadMap finds no map name, so methods that
     * use it need a successful loadMap first.
     */
    private SeedWebView webView;
    private FrameLayout webContainer;
    /**
     * Holds the WebView; its layout height is the only thing that differs between inline and
     * full-screen mode.
     */
    private FrameLayout mapViewContainer;
    /**
     * Used to show the unavailable dialog and passed on to ActivityNavigator.launch for navigation
     * actions.
     */
    private FragmentManager fragmentManager;
    /**
     * Stays 0 until getMapJSON finds the map's row; getLayersJSON and getFlagsJSON skip their
     * queries while it is not positive, and every flag command scopes its rows by it.
     */
    private int mapID;
    /**
     * Read from the map row's FileName column; it names the cache subdirectory, the template file
     * and its completion marker, and it is the map extra handed to MapActivity.
     */
    private String fileName;
    private String mapName;
    /**
     * The pan-to name given to the constructor, kept unchanged so every loadMap call restores
     * panToName from it.
     */
    private String initialPanToName;
    /**
     * Never null (see setPanToName); when non-empty the map is built in single-location mode with
     * fixed zoom, no buttons, no flags and only matching annotations.
     */
    private String panToName;
    private File cacheDir;
    /**
     * Inline mode uses the scaled fixed height, opens the full map activity on tap, and does not
     * show a dialog when the map name is missing.
     */
    private boolean inline;
    /**
     * Source of the Term* strings used as screen titles when map actions launch other screens.
     */
    private SettingsStore settings;

    // the height is set at runtime based on the device density
    private final int defaultHeight = 320;
    /**
     * Holds the unscaled default only until the constructor calls setMapViewHeight, which every
     * constructor path does.
     */
    private int mapViewHeight = defaultHeight;

    /**
     * Builds the whole map synchronously. The settings and height must be set before loadMap runs,
     * because loadMap reads the height for the inline container and its command handlers read the
     * settings.
     */
    public SeedMapView(Context context, SettingsStore settings, FragmentManager fragmentManager, String mapName, String panToName, boolean inlineWebView, int height)
    {
        super(context);

        this.fragmentManager = fragmentManager;

        // center everything
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        this.setSettings(settings);

        // -1 means use the default height
        if (height == -1)
            this.setMapViewHeight(defaultHeight);
        else
            this.setMapViewHeight(height);

        // save the parameters
        this.mapName = mapName;
        this.initialPanToName = panToName;
        this.inline = inlineWebView;

        this.loadMap();
    }

    /**
     * Same as the full constructor with height -1, which selects the default height of 320 before
     * density scaling.
     */
    public SeedMapView(Context context, SettingsStore settings, FragmentManager fragmentManager, String mapName, String panToName, boolean inlineWebView)
    {
        this(context, settings, fragmentManager, mapName, panToName, inlineWebView, -1);
    }

    /**
     * Order matters: panToName must be restored before buildConfigScript, because the JSON
     * builders read hasPanToName. buildConfigScript must run before the cache directory is
     * resolved, because getMapJSON sets the fileName used there. Each call appends a new container
     * to this layout and nothing here removes an earlier one.
     */
    public void loadMap()
    {
        // Without a map name no queries run and no WebView is created.
        if (TextUtils.isEmpty(this.getMapName()))
        {
            Log.e(this.getClassName(), "The map's name has not been given.");

            // A non-inline map shows the unavailable dialog; an inline one just leaves the layout
            // empty.
            if (!this.inline)
                this.showUnavailableDialog();
        }
        else
        {
            // update the name to show on the map
            this.setPanToName(this.initialPanToName);

            // generate the map data as raw JSON
            String mapJSON = this.buildConfigScript(getMapName());

            // By this point getMapJSON has set mapID and fileName. The cache directory, template
            // path and marker file below all depend on that fileName, so these steps cannot move
            // above the config build.
            Log.d("MapJSON", mapJSON);

            // setup the cache directory for pages
            this.setCacheDir(FileUtils.getDir(this.getContext(), "maps", this.getFileName(), true, false));

            // configure the map view
            this.setWebView(new SeedWebView(this.getContext()));
            // Local copy of the new WebView so the anonymous listeners below and the template
            // loading share the same instance.
            SeedWebView webView = this.getWebView();
            webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            // JavaScript is required: the template reads the injected config variables and reports
            // user actions back through prompt() and link navigation.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(false);
            // Transparent so the container and layout behind show through until the page paints.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setGeolocationDatabasePath("/data/data/com.dradetia.hot97summerjam");

            // create the parent container
            this.mapViewContainer = new FrameLayout(this.getContext());
            this.mapViewContainer.setId(R.id.detail_map);
            // Inline maps get the density-scaled height from setMapViewHeight; full-screen maps
            // fill the parent.
            if (this.inline)
                this.mapViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, this.getMapViewHeight()));
            else
                this.mapViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            // add the webview to it's container
            this.mapViewContainer.addView(webView);

            // add the container to the root layout
            this.addView(this.mapViewContainer);

            // tell Android to call the custom method when the page requests something via JavaScript
            webView.setWebChromeClient(new WebChromeClient()
            {
                // use a simple "prompt" to communicate with the map
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
                {
                    // if the message starts with "debug" log it to the console
                    if (message.startsWith("debug"))
                    {
                        // Prompts starting with "debug" are only logged; any other text, for
                        // example a bridge URL ending in "hideLayer/12", is parsed as a command.
                        Log.e("MAP CONSOLE", message);

                        // logged the message and can continue
                        result.confirm();
                    }
                    else
                    {
                        // handle the command
                        handleMapCommand(message);

                        // handled the actions and can continue
                        result.confirm();
                    }

                    // Returning true tells the WebView the prompt was handled, so no prompt dialog
                    // appears; both branches confirm, so the page's prompt() call always
                    // completes.
                    return true;
                }

                // Grants geolocation to every origin; the final false means the grant is not
                // remembered, so this runs again on each request.
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
                {
                    // allow GPS use
                    callback.invoke(origin, true, false);
                }

                // Logs the page's console output, then leaves the rest to the default handling.
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                {
                    Log.e("MAP CONSOLE", consoleMessage.message());
                    return super.onConsoleMessage(consoleMessage);

                }

                // Older console callback that also receives line and source; only the message text
                // is logged.
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID)
                {
                    Log.e("MAP CONSOLE", message);
                }

                // Alerts are logged and then left to the default alert handling.
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result)
                {
                    Log.e("MAP CONSOLE", message);
                    return super.onJsAlert(view, url, message, result);
                }
            });

            // setup the url overriding client
            webView.setWebViewClient(new WebViewClient()
            {
                // Every navigation the page starts is treated as a command, and returning true
                // cancels the load, so the template stays loaded. A link to the bridge URL
                // therefore acts like the matching prompt.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    handleMapCommand(url);
                    return true;
                }
            });

            // launch full screen map view if we are in detail mode
            if (this.inline)
            {
                // Only inline maps get this listener; a full-screen map keeps normal touch
                // handling.
                webView.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        int action = event.getAction();

                        // The activity is launched once per tap, when the finger lifts, not on the
                        // down or move events.
                        if (action == MotionEvent.ACTION_UP)
                        {
                            Intent launchMapActivity = new Intent();
                            // getClassName yields the pattern "<package>.activities.%1$s", which
                            // this format call fills to "<package>.activities.MapActivity".
                            launchMapActivity.setClassName(getContext().getPackageName(), String.format(getClassName(), "MapActivity"));
                            // Passes the file name read from the map row, not the map name given
                            // to the constructor, plus the current pan-to name.
                            launchMapActivity.putExtra("com.dradetia.map", getFileName());
                            launchMapActivity.putExtra("com.dradetia.locationName", getPanToName());
                            getContext().startActivity(launchMapActivity);
                        }

                        // Returning true for every event consumes it, so the inline WebView itself
                        // never pans or zooms from touch; any tap just opens the full map.
                        return true;
                    }
                });
            }

            // load the map template into the web view
            StringBuilder pathBuilder = new StringBuilder(this.getCacheDir().getPath()).append("/").append(this.getFileName()).append(".html");
            // The template is read only when the marker exists. For example, with fileName "park"
            // the view reads "park.html" from the cache directory only if ".park_completed" is
            // present there.
            File done = new File(this.getCacheDir().getPath(), String.format(".%1$s_completed", this.getFileName()));

            if (done.exists())
            {
                try
                {
                    // Reads the whole template into memory line by line.
                    FileReader inputStreamReader = new FileReader(pathBuilder.toString());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // readLine strips line endings, so the '\n' is added back. Without it, the
                        // lines would join and a "//" comment in the template's script would
                        // swallow the code after it.
                        sb.append(line);
                        sb.append('\n');
                    }

                    // load the html template into the webview
                    String html = sb.toString();

                    // replace the string holding the map configs
                    html = html.replace("%%nativeReplaceBlock%%", mapJSON);

                    // The "%%nativeReplaceBlock%%" placeholder has just been replaced with the
                    // config script. The base URL is the cache directory with a trailing slash, so
                    // relative images and scripts in the template resolve to files cached beside
                    // it.
                    webView.loadDataWithBaseURL("file:///" + this.getCacheDir().getPath() + "/", html, "text/html", "UTF-8", null);
                }
                catch (FileNotFoundException ex)
                {
                    // The marker exists but the template file is missing.
                    this.showUnavailableDialog();
                }
                catch (Exception ex)
                {
                    // Any other failure is only logged and leaves the WebView blank.
                    ex.printStackTrace();
                }
            }
            else
            {
                // With no completion marker the map counts as unavailable, in both inline and
                // full-screen mode.
                this.showUnavailableDialog();
            }
        }
    }

    /**
     * Scales the height in three bands. At density 3.0 or more it is multiplied by 1.5, so 320
     * becomes 480. From 2.0 up to 3.0 it stays 320. Below 2.0 it is halved, so 320 becomes 160.
     */
    public void setMapViewHeight(int height)
    {
        // scale the height based on density
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        if (displayMetrics.density >= 3.0)
            this.mapViewHeight = (int)((double)height * 1.5);
        else if (displayMetrics.density >= 2.0)
            this.mapViewHeight = height;
        else
            this.mapViewHeight = height / 2;
    }

    /**
     * Returns the already-scaled value, which loadMap uses as the inline container height.
     */
    public int getMapViewHeight()
    {
        return this.mapViewHeight;
    }

    /**
     * Null until loadMap gets past the map-name check.
     */
    public FrameLayout getMapViewContainer()
    {
        return this.mapViewContainer;
    }

    public void setSettings(SettingsStore settings)
    {
        this.settings = settings;
    }

    public SettingsStore getSettings()
    {
        return this.settings;
    }

    /**
     * Returns a format pattern rather than a finished name: the package name plus
     * ".activities.%1$s", which callers fill in with String.format.
     */
    private String getClassName()
    {
        return new StringBuilder(this.getContext().getPackageName()).append(".activities.%1$s").toString();
    }

    /**
     * Returns -1 for null or non-numeric text, so a literal "-1" cannot be told apart from a parse
     * failure; callers treat -1 as "no id".
     */
    private int parseIntSafe(String value)
    {
        int toReturn = -1;

        try
        {
            toReturn = Integer.parseInt(value);
        }
        catch (Exception ex) { }

        return toReturn;
    }

    /**
     * Any failure while showing the dialog, such as a null fragment manager, is swallowed, so this
     * never throws to its callers.
     */
    public void showUnavailableDialog()
    {
        try
        {
            DialogFragment dialog = MessageDialog.newInstanceWithDismiss("This map is currently unavailabe, please try again later.",
                                                                         "OK", 
                                                                         true);
            dialog.show(this.fragmentManager, "dialog");
        }
        catch (Exception ex)
        {
            // do nothing
        }
    }

    public void setWebView(SeedWebView value)
    {
        this.webView = value;
    }

    public SeedWebView getWebView()
    {
        return this.webView;
    }

    public void setWebContainer(FrameLayout value)
    {
        this.webContainer = value;
    }

    public FrameLayout getWebContainer()
    {
        return this.webContainer;
    }

    public void setMapID(int id)
    {
        this.mapID = id;
    }

    public int getMapID()
    {
        return this.mapID;
    }

    public void setFileName(String name)
    {
        this.fileName = name;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setCacheDir(File value)
    {
        this.cacheDir = value;
    }

    public File getCacheDir()
    {
        return this.cacheDir;
    }

    /**
     * Normalises null to "" so hasPanToName and the equalsIgnoreCase comparison in getLayersJSON
     * never see null.
     */
    public void setPanToName(String name)
    {
        if (name == null)
            this.panToName = "";
        else
            this.panToName = name;
    }

    public String getPanToName()
    {
        return this.panToName;
    }

    public String getMapName()
    {
        return this.mapName;
    }

    /**
     * Passing false clears only the in-memory cache and keeps disk files. The WebView must already
     * exist, so a successful loadMap has to come first.
     */
    public void clearWebCache()
    {
        this.getWebView().clearCache(false);
    }

    /**
     * The single switch between full map mode and single-location mode for all three JSON
     * builders.
     */
    public boolean hasPanToName()
    {
        return !TextUtils.isEmpty(this.getPanToName());
    }

    /**
     * URL-decodes the text as UTF-8 (so "+" becomes a space) and then turns the "&#47;" entity
     * back into "/". If decoding throws, the input comes back unchanged.
     */
    protected String decodeUrl(String prompt)
    {
        String decodedString = prompt;

        try
        {
            decodedString = URLDecoder.decode(prompt, "UTF-8").replace("&#47;", "/");
        }
        catch (Exception ex) { }

        return decodedString;
    }

    /**
     * Produces a script of three assignments, each holding JSON text in single quotes, for example
     * "mapConfigJSON = '{...}'; layersJSON = '[...]'; flagsJSON = '[...]';". getMapJSON runs first
     * because it sets the mapID that the other two builders depend on.
     */
    protected String buildConfigScript(String mapName)
    {
        return new StringBuilder("mapConfigJSON = '").append(this.getMapJSON(mapName).toString())
                                                     .append("'; layersJSON = '").append(this.getLayersJSON().toString())
                                                     .append("'; flagsJSON = '").append(this.getFlagsJSON().toString())
                                                     .append("';").toString();
    }

    /**
     * Looks up the map by name through the provider URI pattern filled with the package name and
     * map name. As a side effect it sets mapID and fileName. If no row matches, an empty object is
     * returned and both fields keep their previous values.
     */
    protected JSONObject getMapJSON(String mapName)
    {
        JSONObject obj = new JSONObject();

        Cursor cursor = null;

        try
        {
            Resources resources = this.getResources();
            String uri = String.format(resources.getString(R.string.tiled_map_uri), this.getContext().getPackageName(), mapName);
            cursor = this.getContext().getContentResolver().query(Uri.parse(uri), resources.getStringArray(R.array.tiled_map_projection), null, null, null);

            // Only the first matching row is used.
            if (cursor.moveToFirst())
            {
                this.setMapID(cursor.getInt(cursor.getColumnIndex("_id")));
                this.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));

                int mapType = cursor.getInt(cursor.getColumnIndex("MapType"));
                int initialZoom = 0;
                int centerButton = 0;
                int layerButton = 0;
                int flagButton = 0;
                int searchButton = 0;
                
                // In full mode the zoom and button switches come from the row and zoom buttons are
                // turned on. In pan-to mode the buttons stay 0 and "zoomButtons" is left out
                // entirely.
                if (!this.hasPanToName())
                {
                    initialZoom = cursor.getInt(cursor.getColumnIndex("InitialZoom"));
                    centerButton = cursor.getInt(cursor.getColumnIndex("CenterButton"));
                    layerButton = cursor.getInt(cursor.getColumnIndex("LayerButton"));
                    flagButton = cursor.getInt(cursor.getColumnIndex("FlagButton"));
                    searchButton = cursor.getInt(cursor.getColumnIndex("SearchButton"));

                    obj.put("zoomButtons", 1);
                }
                else
                {
                    // In pan-to mode the zoom is fixed by map type: 3 for type 1, otherwise 15.
                    if (mapType == 1)
                        initialZoom = 3;
                    else
                        initialZoom = 15;
                }
                
                // The string values pass through encodeForScript because the JSON ends up inside a
                // single-quoted script literal.
                obj.put("id", this.getMapID());
                obj.put("name", StringUtils.encodeForScript(cursor.getString(cursor.getColumnIndex("Name"))));
                obj.put("mapType", mapType);
                obj.put("initialZoom", initialZoom);
                obj.put("lat", cursor.getDouble(cursor.getColumnIndex("CenterLatitude")));
                obj.put("lng", cursor.getDouble(cursor.getColumnIndex("CenterLongitude")));
                obj.put("topLeftLat", cursor.getDouble(cursor.getColumnIndex("TopLeftLatitude")));
                obj.put("topLeftLng", cursor.getDouble(cursor.getColumnIndex("TopLeftLongitude")));
                obj.put("bottomRightLat", cursor.getDouble(cursor.getColumnIndex("BottomRightLatitude")));
                obj.put("bottomRightLng", cursor.getDouble(cursor.getColumnIndex("BottomRightLongitude")));
                obj.put("centerButton", centerButton);
                obj.put("layerButton", layerButton);
                obj.put("flagButton", flagButton);
                obj.put("searchButton", searchButton);
                obj.put("panToName", StringUtils.encodeForScript(this.getPanToName()));
            }
        }
        catch (Exception e)
        {
            // Any failure returns whatever keys were put before it.
            e.printStackTrace();
        }
        finally
        {
            // The close is wrapped because cursor is still null if the query itself threw.
            try
            {
                cursor.close();
            }
            catch (Exception ex) { }
        }

        return obj;
    }

    /**
     * Builds one object per layer, in the provider's configured sort order, each with its nested
     * annotations. Returns an empty array when no map row was found.
     */
    protected JSONArray getLayersJSON()
    {
        JSONArray array = new JSONArray();

        if (this.getMapID() > 0)
        {
            Cursor cursor = null;

            try
            {
                Resources resources = this.getResources();
                String uri = String.format(resources.getString(R.string.tiled_map_layers_uri), this.getContext().getPackageName(), this.getMapID());
                cursor = this.getContext().getContentResolver().query(Uri.parse(uri), resources.getStringArray(R.array.tiled_map_layers_projection), null, null, resources.getString(R.string.tiled_map_layers_sort));

                if (cursor.moveToFirst())
                {
                    do
                    {
                        JSONObject obj = new JSONObject();

                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        obj.put("id", id);
                        obj.put("name", StringUtils.encodeForScript(cursor.getString(cursor.getColumnIndex("Name"))));
                        obj.put("image", StringUtils.encodeForScript(cursor.getString(cursor.getColumnIndex("Image"))));
                        obj.put("initialZoom", cursor.getInt(cursor.getColumnIndex("InitialZoom")));

                        // A stored Hidden flag only hides a layer in full mode; in pan-to mode
                        // every layer is visible, so the target annotation cannot sit on a hidden
                        // layer. showLayer and hideLayer commands write this flag.
                        if (cursor.getInt(cursor.getColumnIndex("Hidden")) > 0 && !this.hasPanToName())
                            obj.put("visible", 0);
                        else
                            obj.put("visible", 1);

                        JSONArray annotations = new JSONArray();
                        Cursor subCursor = null;

                        try
                        {
                            // Reuses the uri variable for the per-layer annotation query, keyed by
                            // this layer's id.
                            uri = String.format(resources.getString(R.string.tiled_map_annotations_uri), this.getContext().getPackageName(), id);
                            subCursor = this.getContext().getContentResolver().query(Uri.parse(uri), resources.getStringArray(R.array.tiled_map_annotations_projection), null, null, resources.getString(R.string.tiled_map_annotations_sort));

                            if (subCursor.moveToFirst())
                            {
                                do
                                {
                                    String name = subCursor.getString(subCursor.getColumnIndex("Name"));

                                    int action = -1;
                                    String filter = "";

                                    // either don't add the point or don't add any of the actions/filters
                                    if (this.hasPanToName())
                                    {
                                        // In a do-while, continue jumps to the moveToNext
                                        // condition, so a non-matching annotation is skipped and
                                        // the cursor still advances.
                                        if (!this.getPanToName().equalsIgnoreCase(name))
                                            continue;
                                    }
                                    else
                                    {
                                        // Action and filter are read only in full mode; in pan-to
                                        // mode the single annotation keeps action -1 and an empty
                                        // filter, so it triggers nothing.
                                        action = subCursor.getInt(subCursor.getColumnIndex("Action"));
                                        filter = subCursor.getString(subCursor.getColumnIndex("Filter"));
                                    }

                                    JSONObject annotationObject = new JSONObject();
                                    annotationObject.put("id", subCursor.getInt(subCursor.getColumnIndex("MapAnnotationId")));
                                    annotationObject.put("name", StringUtils.encodeForScript(name));
                                    annotationObject.put("image", StringUtils.encodeForScript(subCursor.getString(subCursor.getColumnIndex("Image"))));
                                    annotationObject.put("lat", subCursor.getDouble(subCursor.getColumnIndex("Latitude")));
                                    annotationObject.put("lng", subCursor.getDouble(subCursor.getColumnIndex("Longitude")));

                                    annotationObject.put("action", action);
                                    // The stored filter is URL-decoded first and then encoded
                                    // again for embedding in the script.
                                    annotationObject.put("filter", StringUtils.encodeForScript(this.decodeUrl(filter)));

                                    annotations.put(annotationObject);
                                }
                                while (subCursor.moveToNext());
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failed annotation query affects only this layer, which is still
                            // added with the annotations collected so far.
                            ex.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                subCursor.close();
                            }
                            catch (Exception ex) { }
                        }

                        obj.put("annotations", annotations);

                        // add the layer to the layers array
                        array.put(obj);
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception ex) { }
            }
        }

        return array;
    }

    /**
     * Returns the user's saved flags for this map. The array is empty in pan-to mode or when no
     * map row was found.
     */
    protected JSONArray getFlagsJSON()
    {
        JSONArray array = new JSONArray();

        if (this.getMapID() > 0 && !this.hasPanToName())
        {
            Cursor cursor = null;

            try
            {
                Resources resources = this.getResources();
                String uri = String.format(resources.getString(R.string.tiled_map_flags_uri), this.getContext().getPackageName(), this.getMapID());
                cursor = this.getContext().getContentResolver().query(Uri.parse(uri), resources.getStringArray(R.array.tiled_map_flags_projection), null, null, resources.getString(R.string.tiled_map_flags_sort));

                if (cursor.moveToFirst())
                {
                    do
                    {
                        JSONObject obj = new JSONObject();

                        // FlagID is the id the page itself supplied in addFlag; moveFlag and
                        // removeFlag match on it together with MapID.
                        obj.put("id", cursor.getInt(cursor.getColumnIndex("FlagID")));
                        obj.put("name", StringUtils.encodeForScript(cursor.getString(cursor.getColumnIndex("Name"))));
                        obj.put("lat", cursor.getDouble(cursor.getColumnIndex("Latitude")));
                        obj.put("lng", cursor.getDouble(cursor.getColumnIndex("Longitude")));

                        // add the marker to the marker array
                        array.put(obj);
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception ex) { }
            }
        }

        return array;
    }

    /**
     * The search text is formatted straight into the provider URI along with the package name and
     * map id. The matching annotation ids come back as a JSON array such as [4,9], or [] on no
     * match or error.
     */
    protected JSONArray searchAnnotationIds(String query)
    {
        JSONArray array = new JSONArray();
        Uri uri = Uri.parse(String.format(this.getResources().getString(R.string.tiled_map_search_uri), this.getContext().getPackageName(), this.getMapID(), query));
        String[] projection = this.getResources().getStringArray(R.array.tiled_map_search_projection);
        Cursor cursor = null;

        try
        {
            cursor = this.getContext().getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    array.put(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                cursor.close();
            }
            catch (Exception ex) { }
        }

        return array;
    }

    /**
     * Interprets a command, either a prompt message or a navigation URL. Exceptions from parsing
     * or provider calls are not caught here and propagate into the WebView callback.
     */
    protected void handleMapCommand(String prompt)
    {
        String baseUrl = "http://mapbridge.example/";
        // Strips the bridge base URL. A prompt without that prefix passes through unchanged, so
        // both channels share one format.
        String command = prompt.replace(baseUrl, "");
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
        splitter.setString(command);

        // Splits on every '/', so no segment can contain a raw slash. For example,
        // "addFlag/5/Home/40.7/-74.0" gives action addFlag, id 5, name Home, lat 40.7 and lng
        // -74.0.
        String action = splitter.next();
        Resources res = this.getResources();

        // Layer visibility is persisted to the provider rather than kept in memory, so the next
        // loadMap reads it back through the Hidden column.
        if (action.equalsIgnoreCase("showLayer"))
        {
            // show a layer or group
            int layerGroupId = Integer.parseInt(splitter.next());

            ContentValues values = new ContentValues();
            values.put("Hidden", 0);

            this.getContext().getContentResolver().update(Uri.parse(String.format(res.getString(R.string.tiled_map_layer_uri), this.getContext().getPackageName(), layerGroupId)), values, null, null);
        }
        else if (action.equalsIgnoreCase("hideLayer"))
        {
            // hide a layer or group
            int layerGroupId = Integer.parseInt(splitter.next());

            ContentValues values = new ContentValues();
            values.put("Hidden", 1);

            this.getContext().getContentResolver().update(Uri.parse(String.format(res.getString(R.string.tiled_map_layer_uri), this.getContext().getPackageName(), layerGroupId)), values, null, null);
        }
        else if (action.equalsIgnoreCase("addFlag"))
        {
            // add a user waypoint
            int flagId = Integer.parseInt(splitter.next());
            // Segment order is id, name, latitude, longitude; the name is decoded from its script
            // encoding.
            String flagName = StringUtils.decodeFromScript(splitter.next());
            double lat = Double.parseDouble(splitter.next());
            double lng = Double.parseDouble(splitter.next());

            ContentValues values = new ContentValues();
            values.put("Latitude", lat);
            values.put("Longitude", lng);
            values.put("FlagID", flagId);
            values.put("Name", flagName);
            values.put("MapID", this.getMapID());

            // The new flag is stored under the current map id, which getFlagsJSON later filters
            // on.
            this.getContext().getContentResolver().insert(Uri.parse(String.format(res.getString(R.string.tiled_map_flags_uri), this.getContext().getPackageName(), this.getMapID())), values);
        }
        else if (action.equalsIgnoreCase("moveFlag"))
        {
            // move a user waypoint
            int flagId = Integer.parseInt(splitter.next());
            double lat = Double.parseDouble(splitter.next());
            double lng = Double.parseDouble(splitter.next());

            ContentValues values = new ContentValues();
            values.put("Latitude", lat);
            values.put("Longitude", lng);

            // Only latitude and longitude change; the row is matched by the page's FlagID within
            // this map.
            this.getContext().getContentResolver().update(Uri.parse(String.format(res.getString(R.string.tiled_map_flags_uri), this.getContext().getPackageName(), this.getMapID())), values, "FlagID = " + flagId + " AND MapID = " + this.getMapID(), null);
        }
        else if (action.equalsIgnoreCase("removeFlag"))
        {
            // remove a user waypoint
            String flagId = splitter.next();

            // The flag id is bound as a selection argument and the delete is scoped to the current
            // map.
            this.getContext().getContentResolver().delete(Uri.parse(String.format(res.getString(R.string.tiled_map_flags_uri), this.getContext().getPackageName(), this.getMapID())), "FlagID = ? AND MapID = " + this.getMapID(), new String[] { flagId });
        }
        else if (action.equalsIgnoreCase("search"))
        {
            // get a list of ids found by search criteria
            String searchText = StringUtils.decodeFromScript(splitter.next());

            // An empty search sends nothing back. Otherwise the id array goes to the page's
            // NativeSearchComplete as a quoted string, for example NativeSearchComplete('[4,9]').
            if (!TextUtils.isEmpty(searchText))
                this.getWebView().loadUrl("javascript:NativeSearchComplete('" + this.searchAnnotationIds(searchText).toString() + "')");
        }
        else if (action.equalsIgnoreCase("action"))
        {
            // mapAction is the action index - mapActionParam is usually an id for navigation
            int mapAction = Integer.parseInt(splitter.next());
            // The second segment is decoded once and used both as raw text (a URI or web address)
            // and as a possible integer id.
            String mapActionParam = StringUtils.decodeFromScript(splitter.next());
            // -1 here means the parameter was not an integer; the detail actions below refuse to
            // navigate with it.
            int id = this.parseIntSafe(mapActionParam);

            // Action numbers not listed below are ignored without any message.
            switch (mapAction)
            {
                case 1: // MAP_ACTION_EVENTS
                    String eventPlural = this.getSettings().getString("TermEventPlural", "");
                    // Unlike the detail actions, the events list is launched even when id is -1,
                    // passing the id as an extra argument.
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, DataType.Event.getValue(), -1L, eventPlural, null, id);
                    break;

                case 2: // MAP_ACTION_EVENT_DETAIL
                    // Without a valid id, a toast replaces the navigation.
                    if (id == -1)
                    {
                        Toast.makeText(this.getContext(), R.string.crash_toast_text, Toast.LENGTH_LONG).show();

                        break;
                    }

                    String eventTitle = this.getSettings().getString("TermEvent", "");

                    // Opens the detail screen of data type 127 for the given id, titled with the
                    // TermEvent setting.
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 127, id, eventTitle, null);
                    break;

                case 3: // MAP_ACTION_ITEM_DETAIL
                    // when clicking on an item from a map       
                    if (id == -1)
                    {
                        Toast.makeText(this.getContext(), R.string.crash_toast_text, Toast.LENGTH_LONG).show();

                        break;
                    }

                    String itemTitle = this.getSettings().getString("TermItem", "");
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 128, id, itemTitle, null);

                    break;

                case 4: // MAP_ACTION_VENDOR_DETAIL
                    if (id == -1)
                    {
                        Toast.makeText(this.getContext(), R.string.crash_toast_text, Toast.LENGTH_LONG).show();

                        break;
                    }

                    String vendorTitle = this.getSettings().getString("TermVendor", "");
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 129, id, vendorTitle, null);

                    break;

                case 5: // MAP_ACTION_SUBITEM
                    Toast.makeText(this.getContext(), "MAP_ACTION_SUBITEM not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 6: // MAP_ACTION_VENDORITEM
                    Toast.makeText(this.getContext(), "MAP_ACTION_VENDORITEM not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 7: // MAP_ACTION_GET_DIRECTIONS
                    // mapActionParam would be the destination address
                    Intent nativeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapActionParam));
                    // The parameter is parsed as a URI and sent as a view intent to this explicit
                    // maps component.
                    nativeIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                    this.getContext().startActivity(nativeIntent);

                    break;

                case 8: // MAP_ACTION_WEB
                    // The parameter is handed to AppUtils.openUrl unchanged.
                    AppUtils.openUrl(this.getContext(), mapActionParam);

                    break;

                case 9: // MAP_ACTION_CHECKIN
                    Toast.makeText(this.getContext(), "MAP_ACTION_CHECKIN not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 10: // MAP_ACTION_FOURSQUARE
                    Toast.makeText(this.getContext(), "MAP_ACTION_FOURSQUARE not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 11: // MAP_ACTION_SPONSORS
                    String sponsorPlural = this.getSettings().getString("TermSponsorPlural", "");
                    // List screens take -1L as their id and a plural Term setting as their title.
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 20, -1L, sponsorPlural, null);

                    break;

                case 12: // MAP_ACTION_SPONSORITEM_DETAIL
                    Toast.makeText(this.getContext(), "MAP_ACTION_SPONSORITEM_DETAIL not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 13: // MAP_ACTION_ITEMS
                    String itemPlural = this.getSettings().getString("TermItemPlural", "");
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 3, -1L, itemPlural, null);

                    break;

                case 14: // MAP_ACTION_VENDORS
                    String vendorPlural = this.getSettings().getString("TermVendorPlural", "");
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 6, -1L, vendorPlural, null);

                    break;

                case 15: // MAP_ACTION_SUBITEM_LIST
                    Toast.makeText(this.getContext(), "MAP_ACTION_SUBITEM_LIST not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 16: // MAP_ACTION_VENDORITEM_LIST
                    Toast.makeText(this.getContext(), "MAP_ACTION_VENDORITEM_LIST not implemented", Toast.LENGTH_LONG).show();
                    break;

                case 17: // MAP_ACTION_SPONSOR_DETAIL
                    if (id == -1)
                    {
                        Toast.makeText(this.getContext(), R.string.crash_toast_text, Toast.LENGTH_LONG).show();

                        break;
                    }

                    String sponsorTitle = this.getSettings().getString("TermSponsor", "");
                    // Same id check as the other detail actions, opening data type 130 titled with
                    // TermSponsor.
                    ActivityNavigator.launch(this.getContext(), this.getSettings(), this.fragmentManager, 130, id, sponsorTitle, null);

                    break;
            }
        }
    }
}
