/*
 * Holds an id, name and count, and finds the count of the first collection element that a filter
 * accepts for an id.
 */
package com.dradetia.hot97summerjam.models;

import java.util.Collection;

import com.dradetia.hot97summerjam.util.itemmatchers.ItemFilter;

public class CountedItem {
  private int id;
  private String name;
  private int count;

  public CountedItem() {
  }

  public CountedItem(int id, String name, int count) {
    this.id = id;
    this.name = name;
    this.count = count;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }

  /**
   * Returns 0 if nothing matches; an accepted item must be a CountedItem, because it is cast to
   * one.
   */
  public static <T> int findCountById(int id, Collection<T> collection, ItemFilter<T> filter) {
    int count = 0;
    for (T item : collection) {
      if (filter.accept(item, id)) {
        CountedItem countedItem = (CountedItem) item;
        count = countedItem.getCount();
        break;
      }
    }
    return count;
  }

}
