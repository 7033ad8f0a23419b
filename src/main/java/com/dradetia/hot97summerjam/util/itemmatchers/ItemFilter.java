/*
 * Generic predicate deciding whether an item at a given position is accepted.
 */
package com.dradetia.hot97summerjam.util.itemmatchers;

public interface ItemFilter<T> {

    boolean accept(T item, int position);

}
