/*
 * List row that adds one text string to BasicListView.
 */
package com.brabetix.android.core.entity.extended;

public class TwoLineListView extends BasicListView {
	public String tekst;
}
