/*
 * Shows the scavenger hunt list screen. onCreate skins the root view and the action bar with
 * images named through the skin path pattern, tells the ScavengerListFragment from the layout
 * which list type to show, and warns if there is no network. The Help menu item and the getHelp
 * click handler both open ScavengerInfoActivity with info type 4, while the home button just
 * finishes. onDestroy recycles the view tree that onCreate registered with setRootView, then
 * releases SQLite memory.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.fragments.ScavengerListFragment;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;

/**
 * Activity hosting the scavenger hunt list fragment.
 */
public class ScavengerListActivity extends BaseFragmentActivity {
    
    /**
     * List type handed to the fragment; onCreate fixes it at 5.
     */
    private int listMode;
    private ScavengerListFragment listFragment;

    /** Called when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Resources resources = getResources();
        setFlurryEventName("Scavenger List");

        listMode = 5; // list type passed to the fragment

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scavenger_list);     
        
        // setup custom-themed layout
        View root = findViewById(R.id.scavenger_list_layout_root);
        // String.format puts the file name into the skin path pattern's placeholder, so each skin
        // supplies its own back_list.png.
        root.setBackgroundDrawable(
                new BitmapDrawable(resources, String.format(getSkinPathPattern(), "back_list.png")));
        // Registering the root lets onDestroy find and recycle this view tree later.
        setRootView(root);

        getSupportActionBar().setBackgroundDrawable(
                new BitmapDrawable(resources,
                        String.format(getSkinPathPattern(), "back_title.png")));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        getSupportActionBar().setTitle("Scavenger Hunt");
        // The title color is stored in the preferences as a hex string under TitleColor.
        AppUtils.setTitleTextColor(this,
                ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "")));
        
        // setup fragment
        listFragment = (ScavengerListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.scavenger_list_list);
        // The fragment is declared in the layout, so it can only be found after setContentView has
        // run.
        listFragment.setType(listMode);     
        
        // This only warns; the list screen still opens without a connection.
        AppUtils.checkNetworkOrWarn(this);
    }

    @Override
    protected void onDestroy() {
        // Recycles while the root is still registered, then clears the reference before
        // super.onDestroy so the activity holds no view tree.
        AppUtils.recycleViewTree(getRootView());
        setRootView(null);

        super.onDestroy();
        SQLiteDatabase.releaseMemory();
    }
    
    /**
     * Click handler that opens the same help screen as the Help menu item.
     */
    public void getHelp(View v) {
        Intent myIntent = new Intent();
        // The target class name is built from a pattern, so the activity is resolved by name
        // inside this package.
        myIntent.setClassName(getPackageName(), 
                String.format(getActivityClassPattern(), "ScavengerInfoActivity"));
        myIntent.putExtra("com.dradetia.info_type", 4);
        startActivity(myIntent);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the ids handled here so dispatch stops; any other id returns false.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.help_action_item:
                Intent myIntent = new Intent();
                myIntent.setClassName(getPackageName(), 
                        String.format(getActivityClassPattern(), "ScavengerInfoActivity"));
                myIntent.putExtra("com.dradetia.info_type", 4);
                startActivity(myIntent);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // set density of the title button drawable
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        BitmapDrawable helpDrawable = new BitmapDrawable(getResources(),
                String.format(getSkinPathPattern(), "button_title_search.png"));
        helpDrawable.setTargetDensity(metrics);
        // Help always shows in the action bar, and its id sends the tap to the help case in
        // onOptionsItemSelected.
        menu.add(0, R.id.help_action_item, 0, "Help")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
}
