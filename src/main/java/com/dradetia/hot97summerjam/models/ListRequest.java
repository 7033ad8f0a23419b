/*
 * Carries the title, description, filter text and paging values of a list request through plain
 * getters and setters, with no checks on any value.
 */
package com.dradetia.hot97summerjam.models;

public class ListRequest {
  private String title;
  private String description;
  private String filterText;
  /**
   * pageNumber starts at 1, and pageSize starts at 0 until a caller sets it.
   */
  private int pageNumber = 1;
  private int pageSize = 0;

  public ListRequest() {
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public String getFilterText() {
    return filterText;
  }

  public void setFilterText(String filterText) {
    this.filterText = filterText;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
