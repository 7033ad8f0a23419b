/*
 * Shows one story's detail page, built from a JSON string. parseJson reads the string with Jackson
 * into a tree, takes ShowImage and the first LinkList entry, rebuilds the options menu, then calls
 * buildViews. buildViews appends, in order, a title, an optional image, a name-and-date subheading
 * and the content text to the detail_layout container, each wrapped in a DetailContentHolder.
 * parseJson needs the fragment's view to exist, since buildViews adds to it. getLinkUrl and
 * getTitle return the parsed values, and setEasyReaderMode forwards the mode to whichever sections
 * were built.
 */
package com.dradetia.hot97summerjam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.StoryDetailActivity;
import com.dradetia.hot97summerjam.controllers.DetailContentHolder;
import com.dradetia.hot97summerjam.controllers.SubheadingView;
import com.dradetia.hot97summerjam.util.DateFormatter;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.DetailTextControlView;
import com.dradetia.hot97summerjam.views.ThumbnailView;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

public class StoryDetailFragment extends BaseFragment {
    private String skinName;

    //JSON Objects    
    private MappingJsonFactory jsonFactory;
    private JsonParser jsonParser;
    /**
     * Null after a failed parse; buildViews then adds nothing.
     */
    private JsonNode jsonTree;
    //JSON specific objects
    private boolean showImage;
    private String linkUrl;
    /**
     * Null until a story with a non-blank Title has been built.
     */
    private String title;

    //Controller objects
    protected DetailContentHolder titleController;
    protected DetailContentHolder imageController;
    protected DetailContentHolder profileController;
    protected DetailContentHolder descriptionController;
    //Informational Objects
    protected DetailTextControlView titleView;
    protected DetailTextControlView descriptionView;
    protected SubheadingView infoController;
   
    
    public StoryDetailFragment() {
    	setLayoutId(R.layout.story_detail_fragment);
    }
    
    public void onSaveInstanceState(Bundle state) {
        // Copies the argument JSON into the saved state; it is an empty string when there are no
        // arguments.
        state.putString("com.dradetia.json_string", getJsonString());
        super.onSaveInstanceState(state);
    }
    
    public String getJsonString() {
        // The two-argument getString returns "" when the key is missing.
        return getArguments() != null ? getArguments().getString("com.dradetia.json_string", "") : "";
    }    
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View v = inflater.inflate(getLayoutId(), container, false);
    	setRootView(v);
    	return v;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if (savedInstanceState != null) {
            // Copies the id from the saved state back into the arguments; getLong gives 0 if it is
            // absent.
            getArguments().putLong("com.dradetia.id", savedInstanceState.getLong("com.dradetia.id"));
        }
	}
    
    public void parseJson(String jsonString) {
    	jsonFactory = new MappingJsonFactory();
        try { 
            jsonParser = jsonFactory.createJsonParser(jsonString);
            // Moves the parser onto the first token, which readValueAsTree reads from.
            jsonParser.nextToken();
            jsonTree = jsonParser.readValueAsTree();
            jsonParser.close();

        } catch (org.codehaus.jackson.JsonParseException e) {
            jsonTree = null;
            e.printStackTrace();
        } catch (IOException e) {
            jsonTree = null;
            e.printStackTrace();
        }
        
        if (jsonTree != null) {
            showImage = jsonTree.get("ShowImage").getValueAsBoolean();
            // An empty LinkList makes get(0) return null, and linkUrl becomes "".
            linkUrl = (jsonTree.get("LinkList").get(0) != null ? jsonTree.get("LinkList").get(0).getValueAsText() : "");
        }
        
        //Rebuild the options menu now that the story has been parsed
        getSherlockActivity().invalidateOptionsMenu();
        
        // getView must be non-null here, because each section is added to the view's
        // detail_layout.
        buildViews(jsonTree);
    }    
    
    private void buildViews(JsonNode jsonTree) {    	
        if (jsonTree != null) {
        	skinName = getSkinName();
        	// The key joins the skin name into the text, e.g. skin "Blue" reads
        	// "CustomBlueminimizedHeight", with 175 used when it is unset.
        	int minimizedHeight = getSettings().getInt("Custom" + skinName + "minimizedHeight", 175);
        	// Assumes the host is a StoryDetailActivity; any other host throws ClassCastException.
        	boolean easyReaderModeOn = ((StoryDetailActivity) getActivity()).isReaderMode();
        	
        	//Add title if we have one
        	String newInput = jsonTree.get("Title").getValueAsText();
            // A blank title adds no section and leaves the title field as it was.
            if (!StringUtils.isBlank(newInput)) {
                title = newInput;
                titleView = new DetailTextControlView(getActivity(), DetailTextControlView.TextType.Title, newInput, getSettings(), skinName, easyReaderModeOn);
                titleController = new DetailContentHolder(getActivity(), titleView, null, false, null, getSettings(), null);
                ((LinearLayout) getView().findViewById(R.id.detail_layout)).addView(titleController);
            }
        	
        	if (showImage) {
        		String string = ((jsonTree.get("ImageList").get(0) != null) ? jsonTree.get("ImageList").get(0).getValueAsText() : "");
                if (!StringUtils.isBlank(string)) {
                	ThumbnailView tv = new ThumbnailView(getActivity(), getSettings(), getFragmentManager(), getSkinName(), string);
                	imageController = new DetailContentHolder(getActivity(), tv, null, false, null, getSettings(), null);
                    ((LinearLayout) getView().findViewById(R.id.detail_layout)).addView(imageController);
                }
            }
        	
        	// Reads the field rather than the parameter; both are the same tree when called from
        	// parseJson.
        	String profileName = this.jsonTree.get("ProfileUserName").getValueAsText();
        	// CreationDate is in seconds and Date takes milliseconds, e.g. 90 becomes 90000.
        	Date date = new Date((this.jsonTree.get("CreationDate").getValueAsLong() * 1000));
        	final String published = DateFormatter.formatRelative(date);
        	// The subheading appears when either part is non-blank, and both are passed together
        	// as [name, relative date].
        	if (!StringUtils.isBlank(profileName) || !StringUtils.isBlank(published)) {
        		String[] text = new String[2];
        		text[0] = profileName;
        		text[1] = published;
        		infoController = new SubheadingView(getActivity(), text, Double.valueOf(0), 0, getSettings(), skinName, easyReaderModeOn);
        		profileController = new DetailContentHolder(getActivity(), infoController, null, true, null, getSettings(), null);
        		((LinearLayout) getView().findViewById(R.id.detail_layout)).addView(profileController);
        	}
        	
        	newInput = jsonTree.get("Content").getValueAsText();
            if (!StringUtils.isBlank(newInput)) {
            	// Triple newlines are replaced first, so "a\n\n\nb\nc" becomes "a<br /><br />b<br
            	// />c"; replacing single newlines first would turn the triple into three breaks.
            	newInput = newInput.trim().replace("\n\n\n", "<br /><br />").replace("\n", "<br />");
            	descriptionView = new DetailTextControlView(getActivity(), DetailTextControlView.TextType.Description, newInput, getSettings(), skinName, easyReaderModeOn);
            	// Only the description holder receives minimizedHeight; the other holders pass
            	// null there.
            	descriptionController = new DetailContentHolder(getActivity(), descriptionView, minimizedHeight, true, null, getSettings(), null);
            	descriptionController.disableShowMore();
                ((LinearLayout) getView().findViewById(R.id.detail_layout)).addView(descriptionController);
            }
        	
        }
    }
    
    public String getLinkUrl() {
    	return linkUrl;
    }
    
    
    public String getTitle() {
    	return title;
    }
    
    /**
     * Safe to call before parsing or after sections were skipped, since only the parts that were
     * built are updated.
     */
    public void setEasyReaderMode(boolean easyReaderMode) {
    	if (titleController != null)
    		titleController.setEasyReaderModeOn(easyReaderMode);
    	if (titleView != null)
    		titleView.setEasyReaderModeOn(easyReaderMode);
    	
    	if (profileController != null)
    		profileController.setEasyReaderModeOn(easyReaderMode);
    	if (infoController != null)
    		infoController.setEasyReaderModeOn(easyReaderMode);
    	
    	if (descriptionController != null)
    		descriptionController.setEasyReaderModeOn(easyReaderMode);
    	if (descriptionView != null)
    		descriptionView.setEasyReaderModeOn(easyReaderMode);
    }
    
}
