/*
 * Items with equal id are equal and hash alike, whatever their names.
 */
package com.dradetia.hot97summerjam.models;

public class KeyedItem {
	public int id;
	public String name;

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof KeyedItem && this.id == ((KeyedItem)o).id;
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}
}
