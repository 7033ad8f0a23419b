/*
 * Declares no methods, so implementing it imposes no obligations.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface PlaceholderCallback {
}
