/*
 * After UrlFetchTask's fetch, writes the HTML to a file in an app directory on the main thread and
 * points the WebView at that local file. An empty body means nothing is written or loaded.
 */
package com.dradetia.hot97summerjam.tasks;

import android.webkit.WebView;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class WebPageLoader extends UrlFetchTask {

    private WebView webView;

    public WebPageLoader(WebView webView) {
        this.webView = webView;
    }

    @Override protected void onPostExecute(String result) {
        cacheAndLoad(result);
    }

    protected void cacheAndLoad(String result) {
        try {
            if (!StringUtils.isEmpty(result)) {
                File cacheDir = null;
                String localUrl = getUrl();

                // The file name is the last URL segment, and the directory is that name without
                // its extension: ".../pages/info.html" gives info.html inside "info". A name with
                // no dot makes substring throw, and the outer catch skips loading.
                String fileName = localUrl.substring(localUrl.lastIndexOf("/") + 1, localUrl.length());

                cacheDir = FileUtils.getDir(EventApplication.getInstance(), "html", fileName.substring(0, fileName.lastIndexOf(".")),
                        true, false);

                FileOutputStream fos = null;
                OutputStreamWriter out = null;

                try {
                    File f = new File(cacheDir, fileName);
                    fos = new FileOutputStream(f);
                    out = new OutputStreamWriter(fos);

                    out.write(result);
                    out.flush();
                    // Syncs the file to storage before the WebView is pointed at it.
                    fos.getFD().sync();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String loadPath = cacheDir.getPath();

                // Loads the page from the written copy rather than from the network URL.
                webView.loadUrl("file:///" + loadPath + "/" + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
