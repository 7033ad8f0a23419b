package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.models.KeyedItem;

/**
 * Custom view with text and checkbox. Used to handle the change of image when
 * the checkbox state is changed.
 * 
 */
public class CheckBoxListItemView extends RelativeLayout {
    /** Item Id. */
    private Integer itemId;
    /** {@link KeyedItem} used as filter object. */
    private KeyedItem filterObject;
    /** Checked state. */
    private Boolean checkedState;
    /**
     * Only 1101, 1102 and 1103 change the image in updateRadioImage; any other value leaves the
     * current image in place.
     */
    private int radioState; // 1102 unchecked, 1101 checked, 1103 all selected.
    /** Check image. */
    private ImageView checkImage;
    /** Name Text View.. */
    private TextView nameText;
    /** Skin file path. */
    private String skinPathFormat;
    /** Context object. */
    private Context context;
    /** Listener for the click. */
    private OnItemClickListener listener;
    /** Boolean to check if view is pushed. */
    private boolean pressed;
    /** Bounds of the view for the click effect. */
    private Rect touchRect;

    /**
     * OnItemClickListener interface for the custom view.
     * 
     * 
     */
    public interface OnItemClickListener {
        /**
         * Method called when the user clicks on the custom view.
         * 
         * @param chkBoxView
         *            Custom view that was clicked.
         * @param itemId
         *            Id of the clicked item.
         */
        void onItemClick(CheckBoxListItemView chkBoxView, Integer itemId);
    }

    /**
     * Custom view constructor.
     * 
     * @param context
     *            Context object.
     * @param aSet
     *            Attribute set of the view.
     */
    public CheckBoxListItemView(final Context context, final AttributeSet aSet) {
        // Child views are looked up in the bind methods, not here, so the layout must be inflated
        // before either bind method is called.
        super(context, aSet);
        this.context = context;
    }

    /**
     * Bind custom View.
     * 
     * @param listener
     *            Listener to respond to the view clicks.
     * @param itemId
     *            Id of the clicked item.
     * @param skinPathFormat
     *            File path to the current skin.
     * @param checkedState
     *            State of the checkbox to display inintially.
     * @param itemName
     *            The item name to display besides the checkbox.
     * @param showDivider
     *            Boolean to show/hide the divider.
     */
    public void bindCheckBox(final OnItemClickListener listener, final Integer itemId, final String skinPathFormat, final Boolean checkedState, final String itemName, final Boolean showDivider) {
        this.listener = listener;
        this.itemId = itemId;
        this.skinPathFormat = skinPathFormat;
        this.checkedState = checkedState;
        // The bind methods call findViewById, so this view must already contain checkbox_image and
        // item_name_textview; otherwise the setImageDrawable call below throws a
        // NullPointerException.
        checkImage = (ImageView) findViewById(R.id.checkbox_image);
        nameText = (TextView) findViewById(R.id.item_name_textview);
        // This off image is replaced at once by updateCheckImage at the end of this method, so the
        // starting state is whatever checkedState holds.
        checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(this.skinPathFormat, "filter_check_off.png")));
        nameText.setText(itemName);
        // Unboxing a null showDivider throws; the divider is only ever made visible here, never
        // hidden, so a recycled view keeps a divider it showed before.
        if (showDivider) {
            showDivider();
        }
        // Only one click listener can be set on a view, so binding as a checkbox replaces any
        // radio click handling set earlier, and the reverse.
        initCheckClick();
        updateCheckImage();
    }
    /**
     * Bind custom View.
     * 
     * @param pListener
     *            Listener to respond to the view clicks.
     * @param pItemId
     *            Id of the clicked item.
     * @param pSkinPathFormat
     *            File path to the current skin.
     * @param pRadioState
     *            State of the checkbox to display inintially.
     * @param pItemName
     *            The item name to display besides the checkbox.
     * @param pShowDivider
     *            Boolean to show/hide the divider.
     */
    public void bindRadio(final OnItemClickListener pListener, final Integer pItemId, final String pSkinPathFormat, final int pRadioState, final String pItemName, final Boolean pShowDivider) {
        // Unlike bindCheckBox, checkedState is not set here, so a radio-bound view must not rely
        // on getCheckedState.
        this.listener = pListener;
        this.itemId = pItemId;
        this.skinPathFormat = pSkinPathFormat;
        this.radioState = pRadioState;

        checkImage = (ImageView) findViewById(R.id.checkbox_image);
        nameText = (TextView) findViewById(R.id.item_name_textview);
        
        checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_radio_off.png")));
      
        nameText.setText(pItemName);
        
        if (pShowDivider) {
            showDivider();
        }
       

        // initRadioClick must run after radioState is set, because the click handler reads that
        // field when the view is clicked.
        initRadioClick();
        updateRadioImage(pRadioState);
    }

    private void initRadioClick() {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // All and off switch to on, on switches to off.
                if (radioState == 1103) {
                    setRadioState(1101);
                } else if (radioState == 1102) {
                    setRadioState(1101);
                } else if (radioState == 1101) {
                    setRadioState(1102);
                }
                // The image is refreshed before the listener runs, so the listener already sees
                // the new state through getRadioState.
                updateRadioImage(radioState);
                if (listener != null) {
                    listener.onItemClick((CheckBoxListItemView) v, itemId);
                }
            }
        });
        initTouchListener();
    }
    private void initCheckClick() {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Toggle the state.
                if (checkedState) {
                    setCheckedState(false);
                } else {
                    setCheckedState(true);
                }
                updateCheckImage();
                if (listener != null) {
                    listener.onItemClick((CheckBoxListItemView) v, itemId);
                }
            }
        });
        initTouchListener();
    }

    /**
     * Implementing a click effect when the view is clicked.
     */
    public void initTouchListener() {
        // onTouch returns false, so the event still reaches the click listener; this handler only
        // draws the pressed colour.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent e) {

                boolean handled = false;
                final int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    // The rect is in parent coordinates, so the MOVE test below adds the view's
                    // left and top to the touch point to match.
                    touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    pressed = true;
                    setBackgroundColor(Color.LTGRAY);

                } else if (action == MotionEvent.ACTION_UP) {
                    setBackgroundColor(Color.WHITE);

                } else if (action == MotionEvent.ACTION_CANCEL) {

                    setBackgroundColor(Color.WHITE);

                } else if (action == MotionEvent.ACTION_MOVE) {
                    // touchRect is set on DOWN; a MOVE with no earlier DOWN would find it null and
                    // throw.
                    final boolean contains = touchRect.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY());
                    if (!contains) {
                        pressed = false;
                        setBackgroundColor(Color.WHITE);
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Update the checkbox image for the radio buttons.
     * 
     * @param state
     *            State of the checkbox.
     */
    public void updateRadioImage(final int state) {
        switch (state) {
        case 1101:
            checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_radio_on.png")));
            break;
        case 1102:
            checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_radio_off.png")));
            break;
        case 1103:
            checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_radio_all.png")));
            break;
        default:
            break;
        }
        invalidate();
    }
    
    /**
     * Update the checkbox image for the check buttons.
     * 
     */
    public void updateCheckImage() {
        // Unboxing throws if checkedState is null.
        if (!checkedState) {
            checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_check_off.png")));
        } else {
            checkImage.setImageDrawable(new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "filter_check_on.png")));
        }
        invalidate();
    }

    /**
     * Method to show the divider line.
     * 
     */
    private void showDivider() {
        final View divider = findViewById(R.id.divide_line);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Set the filter object in this wrapper.
     * 
     * @param filterObject
     *            Filter object of {@link KeyedItem}.
     */
    public void setFilterObject(final KeyedItem filterObject) {
        this.filterObject = filterObject;
    }

    /**
     * Get the filter object in this wrapper.
     * 
     * @return The {@link KeyedItem} object.
     */
    public KeyedItem getFilterObject() {
        return filterObject;
    }

    /**
     * Get the current checked state.
     * 
     * @return The current state of the checkbox.
     */
    public Boolean getCheckedState() {
        return checkedState;
    }
    
    /**
     * Set the current check state.
     * 
     * @param isChecked
     *            The new state of the checkbox.
     */
    public void setCheckedState(final Boolean isChecked) {
        this.checkedState = isChecked;
    }

    /**
     * Get the current radio state.
     * 
     * @return The current state of the checkbox.
     */
    public int getRadioState() {
        return radioState;
    }

    /**
     * Set the current radio state.
     * 
     * @param checkstate
     *            The new state of the checkbox.
     */
    public void setRadioState(final int checkstate) {
        this.radioState = checkstate;
    }
}
