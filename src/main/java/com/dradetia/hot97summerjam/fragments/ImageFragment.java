/*
 * Shows one image from a URL inside a web view that fits it to the screen width and allows
 * zooming. The URL arrives through newInstance, both as a field and as an argument.
 * onActivityCreated builds a SeedWebView in code, adds it to the layout's container, falls back to
 * the argument when the field is empty, and loads a small HTML page around an escaped img tag.
 * onDestroy removes and destroys the web view before the view tree is recycled.
 */
package com.dradetia.hot97summerjam.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.views.SeedWebView;

public class ImageFragment extends BaseFragment {

   private String imageUrl;

   /**
    * Created in onActivityCreated and nulled in releaseWebView; onLowMemory checks for null
    * because it can run when no web view exists.
    */
   private SeedWebView webView;
   private ViewGroup container;

   public ImageFragment() {

   }

   /**
    * The URL is also kept in arguments, so a fragment recreated by the system still has it.
    */
   public static ImageFragment newInstance(String imageUrl) {
      ImageFragment fragment = new ImageFragment();
      Bundle args = new Bundle();
      args.putString("imageUrl", imageUrl);
      fragment.setArguments(args);
      fragment.setImageUrl(imageUrl);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      setLayoutId(R.layout.image_fragment);

      final View rootView = inflater.inflate(getLayoutId(), container, false);
      setRootView(rootView);

      return rootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      container = (FrameLayout)getView().findViewById(R.id.image_fragment_web_container);
      webView = new SeedWebView(getActivity());

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      webView.setLayoutParams(params);

      // Background comes from the ImageViewerBackgroundColor setting, 00000000 by default.
      webView.setBackgroundColor(ColorUtils.parseHexColor(getSettings().getString("ImageViewerBackgroundColor", "00000000")));
      // Scale 1 together with overview mode and wide viewport lets the page open zoomed out to
      // fit.
      webView.setInitialScale(1);
      webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
      webView.setScrollbarFadingEnabled(true);

      container.addView(webView);

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);

      // After recreation by the system the field is empty, so the URL comes back from arguments.
      if (imageUrl == null && getArguments() != null) {
         imageUrl = getArguments().getString("imageUrl");
      }
      // Escape the URL so it cannot break out of the src attribute
      String html = imageUrl == null ? null : TextUtils.htmlEncode(imageUrl);
      // The img width rule of 100% stretches the image to the page width.
      html = "<html><head><style type='text/css'> img{width:100%} </style></head><body><img src=\"" + html + "\"></body></html>";

      webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
   }

   @Override
   public void onDestroy() {
      // The web view is removed and destroyed before the rest of the tree is recycled.
      releaseWebView();

      AppUtils.recycleViewTree(getRootView());
      setRootView(null);

      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      if (webView != null) {
         webView.clearCache(false);
         webView.freeMemory();
      }
   }

   public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
   }

   private void releaseWebView() {
      // Detaches the web view from the layout before it is destroyed.
      if (container != null) {
         container.removeAllViews();
      }

      if (webView != null) {
         webView.destroy();
         webView = null;
      }
   }
}
