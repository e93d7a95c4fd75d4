package com.brabetix.android.interfaces;

import com.brabetix.android.core.entity.extended.BasicListView;

import java.util.ArrayList;

/**
 * Receives multiple-selection results; data is passed through untyped alongside the selected
 * values.
 */
public interface IMultipleSelection {
	
	/**
	 * Vraca rezultat multiple selection boba za trenutni page
	 * 
	 * @param myArrayList
	 *            odabrane vrijednosti
	 */
	public void multipleResult(ArrayList<BasicListView> myArrayList, Object data);
}
