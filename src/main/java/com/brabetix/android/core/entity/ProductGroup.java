/*
 * Plain public-field record with no methods or checks.
 */
package com.brabetix.android.core.entity;

public class ProductGroup {

    public String id;
    public String title;
    public String titleSearch;
    public String key;
    public String sort;
    public int active;
}
