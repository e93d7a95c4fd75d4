/*
 * Tag selection callback in two forms: tag filters alone, or tag filters with two further lists of
 * simple filters.
 */
package com.brabetix.android.interfaces;

import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;

import java.util.ArrayList;

public interface ITagsSelectedListener {
	public void tagsSelected(ArrayList<TagFilter> myArrayList);

	public void tagsSelected(ArrayList<TagFilter> myArrayList, ArrayList<SimpleFilter> myArrayList2, ArrayList<SimpleFilter> myArrayList3);
}
