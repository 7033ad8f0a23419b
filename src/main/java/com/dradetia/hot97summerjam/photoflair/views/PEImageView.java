/*
 * An ImageView that keeps its own copy of the displayed bitmap so that it can draw it rotated by a
 * stored angle into a box of chosen size. On a touch-down it can hand the gesture to a DragArea
 * instead of handling it itself. It also reports the image matrix scale, the on-screen and raw
 * bitmap sizes and their ratio, and clamps widths and heights to a 75–600 range. Drag and rotation
 * start off; setDragArea turns dragging on, and setImageDrawable must run before the size and
 * rotation code, because that code reads the stored bitmap.
 */
package com.dradetia.hot97summerjam.photoflair.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.doffman.dragarea.DragArea;
import com.doffman.dragarea.b;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;

import java.io.File;

public class PEImageView extends ImageView {

    //Drag functionality
    private boolean dragEnabled;

    private Rect bounds;
    private Paint paint;
    private Bitmap bitmap;

    //Scaling functionality
    private boolean scalingEnabled;

    //Rotation functionality
    private boolean rotationEnabled;

    //Size limits
    private int maxWidth, minWidth;
    private int maxHeight, minHeight;
    private int absoluteWidth, absoluteHeight;

    /**
     * In degrees. It is read only by onDraw when rotation is enabled.
     */
    private float rotationAngle;

    private DragArea dragArea;

    public PEImageView(Context context){
        super(context);
        init(context);
    }

    public PEImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public PEImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        dragEnabled = false;

        scalingEnabled = false;

        rotationEnabled = false;

        //Initiate reusable objects
        bounds = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);

        // Limits in pixels used by clampWidth and clampHeight.
        maxWidth = Math.round(600.0F);
        minWidth = Math.round(75.0F);
        maxHeight = Math.round(600.0F);
        minHeight = Math.round(75.0F);

        //Make invalid, so the view's own size is used instead
        absoluteWidth = -1;
        absoluteHeight = -1;
    }

    public void setScalingEnabled(boolean enabled){
        this.scalingEnabled = enabled;
    }

    public boolean isRotationEnabled(){
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean rotated){
        this.rotationEnabled = rotated;
    }

    public boolean isDragEnabled(){
        return dragEnabled;
    }

    public void setDragEnabled(boolean drag){
        this.dragEnabled = drag;
    }

    /**
     * Enables dragging as a side effect. A null area still sets the flag, but onTouchEvent then
     * skips the drag hand-off.
     */
    public void setDragArea(DragArea area){
        this.setDragEnabled(true);
        this.dragArea = area;
    }

    public DragArea getDragArea(){
        return this.dragArea;
    }

    public void setRotationAngle(float angle){
        this.rotationAngle = angle;
    }

    public float getRotationAngle(){
        return rotationAngle;
    }

    public int getAbsoluteWidth(){
        // For example, absoluteWidth of -1 in a view 480 px wide returns 480, and a value of 0
        // does the same.
        return absoluteWidth <=0 ? getWidth() : absoluteWidth;
    }

    public void setAbsoluteWidth(int width){
        this.absoluteWidth = width;
    }

    public int getAbsoluteHeight(){
        return absoluteHeight <= 0 ? getHeight() : absoluteHeight;
    }

    public void setAbsoluteHeight(int height){
        this.absoluteHeight = height;
    }

    public Bitmap getImageBitmap(){
        return bitmap;
    }

    public void setImageFile(File imgFile) {
        // Both target dimensions come from converting 300 through AppUtils.dpToPx for this
        // context. The decoded bitmap then goes through setImageDrawable via
        // ImageView.setImageBitmap.
        int width = AppUtils.dpToPx(300, this.getContext());
        int height = AppUtils.dpToPx(300, this.getContext());
        setImageBitmap(ImageLoader.decodeSampledFile(imgFile, width, height));
    }

    @Override
    public void setImageDrawable(Drawable drawable){
        // A BitmapDrawable's own bitmap is kept, with no copy.
        if (drawable instanceof BitmapDrawable){
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            super.setImageDrawable(drawable);
        } else if (drawable instanceof ColorDrawable){
            // A ColorDrawable is refused: only a stack trace is printed, and the previous bitmap
            // and image stay in place.
            new Exception("This view is not compatible with ColorDrawables").printStackTrace();
        } else {
            // Any other drawable is rendered once into a new ARGB_8888 bitmap at its intrinsic
            // size, so onDraw has pixels to rotate. Bitmap.createBitmap needs a positive width and
            // height.
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            super.setImageDrawable(drawable);
        }
    }

    //The purpose of this method is to manage rotation, simply displaying
    //any other effects via super.onDraw()
    @Override
    public void onDraw(Canvas canvas){
        // The rotated path runs only with a drawable set and rotation enabled. Otherwise ImageView
        // draws normally, using its image matrix.
        if(getDrawable() != null && isRotationEnabled()){

            // The destination box starts at the view origin and uses the absolute size. It ignores
            // padding and the image matrix.
            bounds.set(0, 0, getAbsoluteWidth(), getAbsoluteHeight());

            int[] rawSize = getRawBitmapSize();

            canvas.save();
            Matrix rotMatrix = new Matrix();
            rotMatrix.reset();
            // The pivot is the raw bitmap centre; for example, 400x300 gives (200,150). With a
            // matrix, createBitmap sizes the result to the rotated bounds, so 90° gives 300x400,
            // which is then stretched to fill the box.
            int px = rawSize[0] / 2;
            int py = rawSize[1] / 2;
            rotMatrix.postRotate(rotationAngle, px, py);
            // A new bitmap is allocated on every frame while rotation is active.
            Bitmap bitmap1 = Bitmap.createBitmap(this.bitmap, 0, 0, rawSize[0], rawSize[1], rotMatrix, true);
            canvas.drawBitmap(bitmap1, null, bounds, paint);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        int action = event.getAction();
        int pointerId = event.getPointerId(event.getActionIndex());
        switch(action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // Only ACTION_DOWN with dragging enabled and an area set is taken over. Every
                // other event goes to ImageView.
                if (isDragEnabled() && getDragArea() != null){
                    Bundle extras = new Bundle();
                    extras.putFloat("drag_start_x", event.getX());
                    extras.putFloat("drag_start_y", event.getY());
                    // Sends the raw touch point in a Bundle, along with a callback that holds the
                    // same point minus the left and top padding.
                    getDragArea().a(extras, new DragCallback(this,
                            new Point((int)event.getX() - getPaddingLeft(), (int)event.getY() - getPaddingTop())
                    ));
                    String logString = "--PEImage_DOWN--   pointerID:  " + pointerId;
                    Log.d("TouchListeners", logString);
                    // Returning false means the view does not consume the gesture, so the events
                    // that follow in it are not delivered here.
                    return false;
                }
        }
        return super.onTouchEvent(event);
    }

    public float[] getMatrixScaling(){
        // Reads only the x and y scale entries of the 3x3 image matrix.
        float[] intvals = new float[9];
        getImageMatrix().getValues(intvals);
        return new float[]{intvals[Matrix.MSCALE_X], intvals[Matrix.MSCALE_Y]};
    }

    /**
     *
     * @return size of bitmap in screen layout
     */
    public int[] getBitmapSizeInLayout(){
        int[] dim = new int[2];
        float[] curScale = getMatrixScaling();
        // Drawable bounds times matrix scale; for example, bounds of 800x600 at scale 0.5 give
        // 400x300.
        Rect contentRect = this.getDrawable().getBounds();
        int rawHeight = contentRect.height();
        int rawWidth = contentRect.width();
        int contentWidth = Math.round(rawWidth * curScale[0]);
        int contentHeight = Math.round(rawHeight * curScale[1]);
        dim[0] = contentWidth;
        dim[1] = contentHeight;
        return dim;
    }

    /**
     *
     * @return ratio of raw size to layout size
     */
    public float[] getScaleRatio(){
        int[] contentSize = getBitmapSizeInLayout();
        int[] rawSize = getRawBitmapSize();
        // Raw size divided by on-screen size; for example, 800 raw and 400 on screen give 2.0. An
        // on-screen size of 0 produces Infinity or NaN.
        float widthRatio = rawSize[0]/(float)contentSize[0];
        float heightRatio = rawSize[1]/(float)contentSize[1];
        float[] matrixScaling = getMatrixScaling();
        return new float[]{widthRatio, heightRatio};
    }

    /**
     *
     * @return raw dims of assigned bitmap
     */
    public int[] getRawBitmapSize(){
        // Needs a bitmap from setImageDrawable; before that, this.bitmap is null and the call
        // throws NullPointerException.
        return new int[]{this.bitmap.getWidth(), this.bitmap.getHeight()};
    }

    public int clampWidth(int width){
        // The limits are inclusive. For example, 700 becomes 600, 50 becomes 75, and 300 stays
        // unchanged.
        if (width >= maxWidth) {
            width = maxWidth;
        } else if (width <= minWidth) {
            width = minWidth;
        }
        return width;
    }

    public int clampHeight(int height){
        if (height >= maxHeight) {
            height = maxHeight;
        } else if (height <= minHeight) {
            height = minHeight;
        }
        return height;
    }

    /**
     * Holds the view and the padding-adjusted touch point so that they can be supplied through the
     * b interface.
     */
    public static class DragCallback implements b {
        private PEImageView view;
        private Point startPoint;

        public DragCallback(PEImageView view, Point startPoint) {
            this.view = view;
            this.startPoint = startPoint;
        }

        @Override
        public void a(Point dragViewDim, Point startOffset) {
            // Writes into the Point objects it is given: the size is the view's current width and
            // height, and the offset is the stored touch point.
            dragViewDim.x = view.getWidth();
            dragViewDim.y = view.getHeight();
            startOffset.x = startPoint.x;
            startOffset.y = startPoint.y;
        }

        @Override
        public void a(Canvas dragCanvas) {
            // Draws the whole view, including its background, onto the supplied canvas.
            view.draw(dragCanvas);
        }
    }

}
