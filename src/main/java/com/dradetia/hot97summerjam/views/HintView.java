package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;

/**
 * A hint view component that displays the hints.
 */
public class HintView extends LinearLayout {
  
  private Context context; // The context

  // The array of hints
  private String[] hints;

  // The current hint index
  private int index = 0;
  
  // The listener for done action
  private OnClickListener doneListener;

  // UI components
  private Button prevButton, nextButton, doneButton;
  private TextView titleView, messageView;
  private ImageView imageView;

  /**
   * Constructor for programmatic constructions.
   *
   * @param context
   *          the context
   * @param content
   *          the initial hint content
   */
  public HintView(Context context, String content) {
    super(context);

    // Setup the layout and views
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.hint, this);
    this.context = context;
    bindViews();
    setContent(content);
  }

  /**
   * Constructor for constructions by layout file.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attribute set
   */
  public HintView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Setup the layout and views
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.hint, this);
    this.context = context;
    bindViews();
  }

  /**
   * Constructor for constructions by layout file.
   *
   * @param context
   *          the context
   * @param attrs
   *          the attribute set
   * @param defStyle
   *          the style definition
   */
  public HintView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Setup the layout and views
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.hint, this);
    this.context = context;
    bindViews();
  }
  
  /**
   * Sets up the hint view with the given hints content.
   *
   * @param content
   *          the hints content
   */
  public void setContent(String content) {
    // Hints are split on "||" and each hint's title, message and image on "|", as in
    // "Title|Message|noimage||Next|Text".
    hints = content.split("\\|\\|");
    // index is not reset here, so calling this again shows the hint at the current position of the
    // new list.
    showHint(hints[index]);
  }

  /**
   * Sets up the views corresponding to the view ID.
   */
  private void bindViews() {
    titleView = (TextView) findViewById(R.id.hint_title);
    messageView = (TextView) findViewById(R.id.hint_message);
    imageView = (ImageView) findViewById(R.id.hint_image);

    prevButton = (Button) findViewById(R.id.hint_prev);
    prevButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // No bounds check here; the button layout in showHint is what keeps index within the list.
        index--;
        showHint(hints[index]);
      }
    });

    doneButton = (Button) findViewById(R.id.hint_done);
    // Alpha 128 draws the done button background at about half opacity.
    doneButton.getBackground().setAlpha(128);
    doneButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Call the listener
        doneListener.onClick(v);
      }
    });

    nextButton = (Button) findViewById(R.id.hint_next);
    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        index++;
        showHint(hints[index]);
      }
    });
  }

  /**
   * Shows the hint content.
   *
   * @param hint
   *          the hint content
   */
  private void showHint(String hint) {
    String[] hintContents = hint.split("\\|");

    // Update the views
    if (hintContents.length > 0) {
      titleView.setText(hintContents[0]);
      if (hintContents.length > 1)
        messageView.setText(hintContents[1]);
      // The image name is looked up as a drawable resource after dropping ".png", so "tip.png"
      // resolves to the drawable named tip.
      if ((hintContents.length > 2) && !hintContents[2].equalsIgnoreCase("noimage")) {
        imageView.setVisibility(VISIBLE);
        int resID = getResources().getIdentifier(
            hintContents[2].replace(".png", ""), "drawable", context.getPackageName());
        imageView.setImageDrawable(getResources().getDrawable(resID));
      } else
        imageView.setVisibility(GONE);

      if (index == 0) {
        prevButton.setVisibility(GONE);
        if (hints.length > 1) {
          nextButton.setVisibility(VISIBLE);
          doneButton.setVisibility(GONE);
        } else {
          nextButton.setVisibility(GONE);
          doneButton.setVisibility(VISIBLE);
        }
      } else if (index == (hints.length - 1)) {
        prevButton.setVisibility(VISIBLE);
        nextButton.setVisibility(GONE);
        doneButton.setVisibility(VISIBLE);
      } else {
        prevButton.setVisibility(VISIBLE);
        nextButton.setVisibility(VISIBLE);
      }
    }
  }
  
  /**
   * Sets the listener for done action.
   *
   * @param listener
   *          the listener for done action
   */
  public void setListener(OnClickListener listener) {
    doneListener = listener;
  }
}
