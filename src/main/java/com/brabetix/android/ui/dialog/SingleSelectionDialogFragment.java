package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;

/**
 * List picker: choosing a row reports it and dismisses. The title, list and color are plain fields
 * and must be set before showing.
 */
public class SingleSelectionDialogFragment extends DialogFragment {
	private IDialogSelection mListener;
	private String mTitle = null;
	private ListItem[] mList = null;
	/**
	 * Kept nullable so "no color" can be told apart from any resource id. When it is null, the
	 * layout defaults apply.
	 */
	private Integer colorId;

	public interface IDialogSelection {
		void selectedItem(DialogFragment dialog, ListItem listItem);
		
		void canceledSelection();
	}

	/**
	 * ArrayAdapter shows each row through toString, so name is the visible text.
	 */
	public static class ListItem {
		public String id;
		public String name;
		
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Creates new {@link SingleSelectionDialogFragment} with specified style.
	 * 
	 * @param style A style to be applied to Dialog.
	 * @return new {@link SingleSelectionDialogFragment} instance.
	 */
	public static SingleSelectionDialogFragment newInstance(int style) {
		SingleSelectionDialogFragment f = new SingleSelectionDialogFragment();
		f.setStyle(DialogFragment.STYLE_NO_TITLE, style);
		return f;
	}
	
	/**
	 * Creates new {@link SingleSelectionDialogFragment} with specified style, and {@link Fragment} to be used as target.
	 * 
	 * @param style A style to be applied to Dialog.
	 * @param targetFragment A Fragment that will be used as target.
	 * @return new {@link SingleSelectionDialogFragment} instance.
	 */
	public static SingleSelectionDialogFragment newInstance(int style, Fragment targetFragment) {
		SingleSelectionDialogFragment f = newInstance(style);
		f.setTargetFragment(targetFragment, 0);
		return f;
	}

	/**
	 * The listener is optional. Without one, picking still dismisses and cancelling is silent.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// first check if fragment is attached to another fragment
		if (getTargetFragment() != null) {
			try {
				mListener = (IDialogSelection) getTargetFragment();
			} catch (ClassCastException e) {
				// listener is optional
			}
		} else { // if it's not, check if it's attached to Activity
			try {
				mListener = (IDialogSelection) activity;
			} catch (ClassCastException e) {
				// listener is optional
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dlgLayout = View.inflate(getActivity(), R.layout.dialog_list, null);
		TextView title = (TextView) dlgLayout.findViewById(R.id.title);
		ListView list = (ListView) dlgLayout.findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int res = R.layout.list_item_single_styled;
		// The gray color also swaps the row layout. colorId is unboxed for this comparison.
		if (colorId != null) {
			View topLine = dlgLayout.findViewById(R.id.topLine);
			topLine.setBackgroundResource(colorId);
			if (colorId == R.color.gray)
				res = R.layout.list_item_single_gray;
		}

		if (mTitle != null) {
			title.setVisibility(View.VISIBLE);
			ViewHelper.setVisibility(dlgLayout, R.id.topLine, View.VISIBLE);
			title.setText(mTitle);
		}

		// A null or empty list gets no adapter, so nothing can be picked and only cancelling
		// closes the dialog.
		if (mList != null && mList.length > 0) {
			ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(getActivity(), res, mList);
			list.setAdapter(adapter);
			// Checks the first row up front, so single-choice mode shows a selection from the
			// start.
			list.setItemChecked(0, true);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					if (mListener != null)
						mListener.selectedItem(SingleSelectionDialogFragment.this, (ListItem) parent.getItemAtPosition(position));
			
					dismiss();
				}
				
			});
		}

		builder.setView(dlgLayout);

		return builder.create();
	}

	public SingleSelectionDialogFragment setTitleText(String text) {
		mTitle = text;
		return this;
	}

	public SingleSelectionDialogFragment setList(ListItem[] list) {
		mList = list;
		return this;
	}

	public SingleSelectionDialogFragment setColorId(int id) {
		colorId = id;
		return this;
	}

	/**
	 * Only a cancel reports canceledSelection. A pick closes with dismiss, which does not reach
	 * onCancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Send the cancel button event back to the host activity
		if (mListener != null)
			mListener.canceledSelection();
	}

}
