/*
 * Generic success and failure callback; FileEntry groups a file with its title, url and length.
 */
package com.dradetia.hot97summerjam.activities.list;

import java.io.File;

public interface DataCallback {
    class FileEntry {
        public File file;
        public String title;
        public String url;
        public long length;
    }
    
    public <T> void accept(T result);
    public <T> void reject(T error);    
}
