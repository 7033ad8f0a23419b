/*
 * Builds a themed dialog shell. The constructor inflates a fixed layout, stores the filter model
 * and settings, and turns the skin folder into a format string that loads images by file name.
 * setupViews then colors the header and title from stored settings, sets the title text, and puts
 * the skin's close image on the done button. It also wires both the done button and the outer
 * parent view to dismiss the dialog. Subclasses get the context, settings and skin path through
 * protected fields, and can replace the done-button binding or the empty item-click handler.
 */
package com.dradetia.hot97summerjam.controllers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.CheckBoxListItemView;
import com.dradetia.hot97summerjam.views.GenericButton;

import java.io.File;

public class BaseDialog
  extends Dialog
  implements CheckBoxListItemView.OnItemClickListener
{
  protected Context context = null;
  private DataType filterModel = null;
  protected SettingsStore appPreferences;
  protected String skinPathFormat;
  
  // UI References
  protected TextView headerTitle;
  protected ImageView headerImage;
  protected GenericButton doneButton;
  private RelativeLayout controllerParent;
  
  // Constructor
  public BaseDialog(Context context, DataType filterModel, SettingsStore appPreferences, String skinName, String dialogTitle)
  {
    super(context, R.style.Filter_Control_Dialog);
    
    this.setContentView(R.layout.base_dialog_controller);
    
    this.context = context;
    this.setFilterModel(filterModel);
    this.appPreferences = appPreferences;
    
    File skinBasePath = FileUtils.getDir(this.context, "skins", false, true);
    // The format keeps a single %1$s slot, so String.format(skinPathFormat,
    // "button_title_close.png") gives <skins dir>/<skinName>/button_title_close.png; it must be
    // set before setupViews runs, because that method reads it.
    skinPathFormat = skinBasePath.getPath() + "/" + skinName + "/%1$s";
    
    setupViews(dialogTitle);
    
    // A touch outside the dialog window cancels it, alongside the two dismiss paths bound in
    // setupViews.
    this.setCanceledOnTouchOutside(true);
  }
  
  // Events
  private void setupViews(String dialogTitle)
  {
    // Setup header image
    headerImage = (ImageView) this.findViewById(R.id.header_image_bg);
    headerImage.setBackgroundColor(ColorUtils.parseHexColor(
      appPreferences.getString("ModalBarColor", "FF0400ff")));
    
    // Setup header title
    headerTitle = (TextView) this.findViewById(R.id.header_title);
    headerTitle.setText(dialogTitle);
    
    // Get references to views
    doneButton = (GenericButton) this.findViewById(R.id.done_button);
    controllerParent = (RelativeLayout) this.findViewById(R.id.filter_controller_parent);
    
    // Set images
    doneButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_title_close.png")));
    headerTitle.setTextColor(ColorUtils.parseHexColor(
      appPreferences.getString("TitleColor", "#000000")));
    
    // Bind events
    bindDoneButton();
    bindParentDismiss();
  }

  /**
   * This is protected so a subclass can bind other behavior; because setupViews calls it from the
   * constructor, an override runs before the subclass's own field initializers have run.
   */
  protected void bindDoneButton()
  {
    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View button)
      {
        BaseDialog.this.dismiss();
      }
      
    });
  }
  
  /**
   * A click on the filter_controller_parent view dismisses the dialog exactly as the done button
   * does.
   */
  private void bindParentDismiss()
  {
    controllerParent.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view)
      {
        BaseDialog.this.dismiss();
      }
    });
  }
  
  /**
   * Empty here, so item clicks have no effect unless a subclass overrides this method.
   */
  @Override
  public void onItemClick(CheckBoxListItemView button, Integer buttonId)
  {
  }
  
  // Accessors
  public DataType getFilterModel()
  {
    return filterModel;
  }
  protected void setFilterModel(DataType filterModel)
  {
    this.filterModel = filterModel;
  }
}
