/*
 * Makes one check box per TagFilter of the passed list and ties each box to its TagFilter through
 * the box's tag, so every toggle writes straight into that list entry. The optional new-tag field
 * appends a selected TagFilter flagged newItem to the same list and gives it a box. Submit sends
 * back that same changed list, so the caller gets old selections and new entries in one place. The
 * "TAG_LIST" extra is required, because onCreate iterates it with no null check.
 */
package com.brabetix.android.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.view.CheckBoxView;

import java.util.ArrayList;

/**
 * Photo tags of NavigationPhotoActivity: one check box per TagFilter of the "TAG_LIST" extra, and
 * with "CREATE_NEW" a field that adds a new selected tag. Submit returns the whole list under
 * "TAG_LIST"; Back returns nothing.
 */
public class PhotoTagActivity extends Activity {

    /**
     * Menu.FIRST is the id of the only menu item this activity adds.
     */
    public static final int MENU_SUBMIT = Menu.FIRST;

    /**
     * This is the same list object that is finally returned; the check-box listener and the add
     * button both change its entries in place.
     */
    private ArrayList<TagFilter> tagList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.tag_add_title);
        setContentView(R.layout.photo_tags);

        // A null extra would fail in the loop below, so callers must always pass the list, even an
        // empty one.
        tagList = getIntent().getParcelableArrayListExtra("TAG_LIST");
        for (TagFilter tf : tagList) {
            addTag(tf);
        }

        if (getIntent().getBooleanExtra("CREATE_NEW", false)) {
            ViewHelper.setVisibility(this, R.id.layoutNewTag, View.VISIBLE);
            ViewHelper.setClick(this, R.id.buttonAddTag, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String naziv = ViewHelper.getText(PhotoTagActivity.this, R.id.editNewTag);
                    // Null, empty or whitespace-only text is ignored; a name equal to an existing
                    // tag is not checked and simply becomes a second entry.
                    if (naziv == null || naziv.trim().length() == 0)
                        return;
                    TagFilter tf = new TagFilter(naziv);
                    tf.selected = true;
                    tf.newItem = true;
                    // The tag goes into tagList before its box is made, so Submit returns it even
                    // if it is never toggled.
                    tagList.add(tf);
                    addTag(tf);
                    // The field is emptied so the next name can be typed at once.
                    ViewHelper.setText(PhotoTagActivity.this, R.id.editNewTag, "");
                }
            });
        }
    }

    private void addTag(TagFilter tf) {
        CheckBoxView cb = new CheckBoxView(this);
        cb.setText(tf.naziv);
        // The listener reads the TagFilter back with getTag() on the button that fires, so this
        // call must put the tag on that same button, or the cast in onCheckedChanged fails.
        cb.setCheckboxTag(tf);
        // The checked state is set before the listener is attached, so the initial state causes no
        // callback.
        cb.setChecked(tf.selected);
        cb.setOnCheckedChangeListener(mTagListener);
        ((LinearLayout) findViewById(R.id.layoutTagovi)).addView(cb);
    }

    /**
     * One shared listener serves every box; it finds its TagFilter through the button's tag, not
     * by position.
     */
    private CompoundButton.OnCheckedChangeListener mTagListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((TagFilter) buttonView.getTag()).selected = isChecked;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps Submit on the action bar rather than in the overflow menu.
        menu.add(0, MENU_SUBMIT, 0, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SUBMIT) {
            Intent intent = new Intent();
            // Unselected entries are returned too, so the caller must filter by the selected flag.
            intent.putExtra("TAG_LIST", tagList);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
