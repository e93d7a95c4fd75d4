/*
 * List row that adds a group string and a price to BasicListView.
 */
package com.brabetix.android.core.entity.extended;

public class ProizvodListView extends BasicListView {
	public String grupa;
	public double cijena;
}
