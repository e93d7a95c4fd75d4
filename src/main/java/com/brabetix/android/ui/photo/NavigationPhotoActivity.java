/*
 * Captures a photo for one location with the system camera, resizes it in the background, shows
 * it, lets the user pick tags, and on submit stores a Foto record and starts a write sync.
 * onCreate needs a "LokacijaId" extra, builds the tag list and launches the camera with its target
 * Uri kept in newFileUri. onActivityResult hands that Uri to AsyncSavePicture, whose result
 * reaches pictureSaved, which makes the capture the accepted fileUri. Those Uris, the location id
 * and tagFilter are saved and restored across recreation. Exit and error dialogs are told apart by
 * fragment tag in the dialog callbacks.
 */
package com.brabetix.android.ui.photo;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.view.FlowLayout;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The dialog callbacks tell the confirmation, message and error dialogs apart only by fragment
 * tag, so each dialog must be shown with one of the TAG_* constants below.
 */
public class NavigationPhotoActivity extends SingleFragmentActivity implements
        IDialogFragmentListener {

    /**
     * Candidate tags, each with a selected flag; it feeds the note text, Foto.tags and the label
     * row, and is replaced by the list returned from the tag screen.
     */
    private ArrayList<TagFilter> tagFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_new);

        // A null state means a fresh start; without a location id the activity finishes before any
        // camera is launched.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (!extras.containsKey("LokacijaId")) {
                finish();
                return;
            }
            this.lokacijaId = extras.getString("LokacijaId");
            this.tagFilter = getTagFilter(lokacijaId);


            // The camera opens right away; newFileUri is null if no output file could be made.
            this.newFileUri = startCameraActivity();
        } else {
            this.lokacijaId = savedInstanceState.getString("LokacijaId");
            this.fileUri = savedInstanceState.getParcelable(STATE_FILE_URI);
            this.newFileUri = savedInstanceState.getParcelable(STATE_NEW_FILE_URI);
            this.tagFilter = savedInstanceState.getParcelableArrayList(STATUS_TAG_FILTER);
            // newFileUri is restored too, so a camera result that arrives after recreation still
            // knows where the image was written.
            showPicture(fileUri);
        }

        ViewHelper.setClick(this, R.id.imageViewPhoto, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A retake goes to newFileUri while fileUri keeps the earlier photo until the new
                // one has been resized.
                newFileUri = startCameraActivity();
            }
        });

        ViewHelper.setClick(this, R.id.editTags, mButtonEditTags);


        // The tag row is shown only when the configuration enables photo tags.
        if (ConfigHelper.hasFotoTags()) {
            ViewHelper.setVisibility(this, R.id.layoutTag, View.VISIBLE);
            setSelectedTags(tagFilter);
        } else {
            ViewHelper.setVisibility(this, R.id.layoutTag, View.GONE);
        }


    }

    private OnClickListener mButtonEditTags = new OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NavigationPhotoActivity.this, PhotoTagActivity.class);
            // The current list goes to the tag screen; its answer comes back in onActivityResult
            // under REQUEST_CODE_TAGS.
            intent.putExtra("TAG_LIST", tagFilter);
            intent.putExtra("CREATE_NEW", ConfigHelper.isCreateNewPhotoTag());
            startActivityForResult(intent, REQUEST_CODE_TAGS);
        }
    };


    private static final String STATE_FILE_URI = "fileUri";
    private static final String STATE_NEW_FILE_URI = "newFileUri";
    private static final String STATUS_TAG_FILTER = "tagFilter";

    private String lokacijaId;
    /**
     * fileUri is the accepted, resized photo; newFileUri is the target of a capture still in
     * progress.
     */
    private Uri fileUri;
    private Uri newFileUri;

    /**
     * Request codes separate camera results from tag screen results in onActivityResult.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY = 1665;
    private static final int REQUEST_CODE_TAGS = 1;
    /**
     * The message dialog only informs; the exit error dialog finishes the activity on OK or
     * cancel; the exit-with-delete dialog deletes the file and finishes on OK.
     */
    private static final String TAG_MESSAGE_DIALOG = "message_dialog";
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private static final String TAG_EXIT_ERROR_DIALOG = "exit_dialog_error";
    private static final String TAG_EXIT_WITH_DELETE = "tag_exit_with_delete";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("LokacijaId", this.lokacijaId);
        outState.putParcelable(STATE_FILE_URI, this.fileUri);
        outState.putParcelable(STATE_NEW_FILE_URI, this.newFileUri);
        outState.putParcelableArrayList(STATUS_TAG_FILTER, this.tagFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 1 is the submit action handled in onOptionsItemSelected.
        menu.add(0, 1, 1, this.getString(R.string.submit)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 0:
                newFileUri = startCameraActivity();
                break;
            case 1:
                saveFotoAndSend();
                break;
            // Up navigation and back both go through the discard confirmation instead of leaving
            // at once.
            case android.R.id.home:
                checkExitActivity(true, fileUri);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        this.checkExitActivity(true, fileUri);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        // The back key is consumed here by returning true, so it only opens the discard dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkExitActivity(true, fileUri);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

    private Uri startCameraActivity() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // CameraHelper supplies the output file Uri, and EXTRA_OUTPUT makes the camera write the
        // full image there instead of returning a thumbnail.
        Uri uri = CameraHelper.getOutputMediaFileUri(1, this);
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            this.startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY);
        } else {
            Toast.makeText(getBaseContext(), "Cannot save picture", Toast.LENGTH_SHORT).show();
            uri = null;
        }

        // The caller stores this in newFileUri; null means the camera was not started.
        return uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // The background task resizes the image at newFileUri and then calls pictureSaved.
                AsyncSavePicture task = new AsyncSavePicture(NavigationPhotoActivity.this);
                task.execute(newFileUri);
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled capture drops the pending Uri; with no earlier photo the activity
                // exits, otherwise the earlier photo is shown again.
                newFileUri = null;
                if (fileUri == null) {
                    exitActivity(true, fileUri);
                } else {
                    showPicture(fileUri);
                }
            } else {
                // Any other result code is a failure; with an earlier photo the dialog only
                // informs, without one its exit error tag makes closing it finish the activity.
                newFileUri = null;
                DialogFragmentStyled f = DialogFragmentStyled
                        .newInstance(R.style.Theme_Turqouise)
                        .setTitleText(getString(R.string.act_photo))
                        .setMessageText(getString(R.string.photo_failed))
                        .setOkButtonText(getString(R.string.ok));

                if (fileUri != null) {
                    f.show(getFragmentManager(), TAG_MESSAGE_DIALOG);
                    showPicture(fileUri);
                } else {
                    f.show(getFragmentManager(), TAG_EXIT_ERROR_DIALOG);
                }
            }

        }

        if (requestCode == REQUEST_CODE_TAGS) {
            // If the tag screen returns no list, the old one is kept, and the label row is rebuilt
            // either way.
            if (data != null && data.hasExtra("TAG_LIST")) {
                this.tagFilter = data.getParcelableArrayListExtra("TAG_LIST");
            }
            this.tagsSelected(tagFilter);
        }

    }

    /**
     * Called from AsyncSavePicture.onPostExecute. On success the old fileUri goes to
     * FileHelper.deleteFile and the pending capture becomes the accepted one; on failure the
     * pending Uri is dropped and the earlier photo stays.
     */
    private void pictureSaved(boolean pictureSaved) {
        showProgress(false);

        if (pictureSaved) {
            if (newFileUri != null) {
                FileHelper.deleteFile(fileUri);
                fileUri = newFileUri;
                newFileUri = null;
            }

        } else {
            newFileUri = null;
            DialogFragmentStyled fd = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
            fd.setTitleText(getString(R.string.act_photo));
            fd.setMessageText(getString(R.string.photo_failed));
            fd.setOkButtonText(getString(R.string.ok));
            fd.show(getFragmentManager(), TAG_MESSAGE_DIALOG);
        }
        // Runs in both branches, so the view shows the accepted photo or the placeholder.
        showPicture(fileUri);
    }

    /**
     * Swaps the photo and its caption for the progress bar while resizing runs.
     */
    private void showProgress(boolean show) {
        if (show) {
            ViewHelper.setVisibility(this, R.id.imageViewPhoto, View.GONE);
            ViewHelper.setVisibility(this, R.id.progressBar, View.VISIBLE);
            ViewHelper.setVisibility(this, R.id.textNewPhoto, View.GONE);
        } else {
            ViewHelper.setVisibility(this, R.id.imageViewPhoto, View.VISIBLE);
            ViewHelper.setVisibility(this, R.id.progressBar, View.GONE);
            ViewHelper.setVisibility(this, R.id.textNewPhoto, View.VISIBLE);
        }
    }

    private void showPicture(Uri fileUri) {
        if (fileUri != null) {
            this.showPicture(fileUri.getPath());
        } else {
            this.showPicture((String) null);
        }
    }

    private void showPicture(String fileUri) {
        ImageView slika = (ImageView) this.findViewById(R.id.imageViewPhoto);

        if (fileUri != null) {
            // The bitmap is scaled to the screen size; an unknown size of 0 falls back to 1280,
            // giving a 1280x1280 bound.
            int width = CameraHelper.getScreenPixelWidth(this.getWindowManager());
            int heigth = CameraHelper.getScreenPixelHeight(this.getWindowManager());
            if (width <= 0)
                width = 1280;

            if (heigth <= 0)
                heigth = 1280;

            Bitmap picture = CameraHelper.loadBitmapFromUri(fileUri, width, heigth);
            if (picture != null) {
                // The old bitmap is cleared before the new one is set; if loading returns null,
                // the previous image stays on screen.
                slika.setImageBitmap(null);
                slika.setImageBitmap(picture);
            }
        } else {
            // A null path shows the placeholder drawable.
            slika.setImageResource(R.drawable.no);
        }

    }

    /**
     * Builds a Foto with a new id, the current location, GPS, user and note, and saves it; it
     * returns false and writes nothing when the path or location id is null.
     */
    private boolean savePicture(String filePath, String lokacijaId, String napomena) {

        boolean result = true;

        if (filePath == null || lokacijaId == null) {
            result = false;
        } else {

            DbHandler db = Application.getDbHandler();

            Foto foto = new Foto();
            foto.init();
            foto.id = GuidUtil.newId();
            foto.lokacijaId = lokacijaId;
            foto.status = 1;
            foto.gps = BrabetixApplication.getLocation();
            foto.filePath = filePath;
            foto.napomena = napomena;
            foto.putnikId = Application.getPutnikId(db);
            foto.putnikNaziv = Application.getPutnikNaziv(db);
            
            StringBuilder sb = new StringBuilder();
            // Only selected tags with non-empty names are joined by commas: selected "a",
            // unselected "b", selected "c" gives "a,c".
            for (TagFilter tf : this.tagFilter) {
                if (tf.selected && !StringUtil.isNullOrEmpty(tf.naziv)) {
                    if (sb.length() > 0)
                        sb.append(",");
                    
                    sb.append(tf.naziv);
                }
            }
            foto.tags = sb.toString();
            
            
            db.saveFoto(db.getDatabase(), foto);
        }

        return result;

    }

    /**
     * With showDialog the user is asked first and a yes reaches onDialogPositiveClick, which
     * deletes the file; without it the activity finishes and keeps the file, as needed after a
     * save.
     */
    private void checkExitActivity(boolean showDialog, Uri fileUri) {

        if (showDialog) {

            DialogFragmentStyled f = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
                    .setTitleText(getString(R.string.act_photo))
                    .setMessageText(getString(R.string.photo_discard_question))
                    .setOkButtonText(getString(R.string.yes))
                    .setNoButtonText(getString(R.string.no));

            f.show(getFragmentManager(), TAG_EXIT_WITH_DELETE);

        } else {
            exitActivity(false, fileUri);
        }

    }

    private void exitActivity(boolean deleteFile, Uri fileUri) {

        // Deletion happens only on discard paths; a submitted photo's file must stay for the
        // stored record.
        if (deleteFile) {
            FileHelper.deleteFile(fileUri);
        }

        this.finish();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // Either tag finishes the activity; only the discard confirmation also passes the file to
        // FileHelper.deleteFile.
        if (TAG_EXIT_ERROR_DIALOG.equals(dialog.getTag())) {
            this.finish();
        } else if (TAG_EXIT_WITH_DELETE.equals(dialog.getTag())) {
            this.exitActivity(true, fileUri);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Not supported
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        // Cancelling the discard dialog keeps the activity open; only the exit error dialog
        // finishes on cancel.
        if (TAG_EXIT_ERROR_DIALOG.equals(dialog.getTag())) {
            this.finish();
        }
    }

    /**
     * Submitting needs an accepted photo still present on disk; the record is saved, a write sync
     * is started and the activity finishes without deleting the file.
     */
    private void saveFotoAndSend() {
        if (fileUri != null) {
            File f = new File(fileUri.getPath());
            if (f != null && f.exists()) {
                this.savePicture(fileUri.getPath(), lokacijaId, this.getNapomena());

                this.StartServerWriteService();
                this.checkExitActivity(false, fileUri);
            } else {
                // The exit error tag means acknowledging this dialog finishes the activity.
                DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
                        .setTitleText(getString(R.string.act_photo))
                        .setMessageText(getString(R.string.photo_picture_not_found))
                        .setOkButtonText(getString(R.string.ok))
                        .show(getFragmentManager(), TAG_EXIT_ERROR_DIALOG);
            }
        } else {
            DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
                    .setTitleText(getString(R.string.act_photo))
                    .setMessageText(getString(R.string.photo_picture_not_found))
                    .setOkButtonText(getString(R.string.ok))
                    .show(getFragmentManager(), TAG_EXIT_ERROR_DIALOG);
        }
    }

    private void StartServerWriteService() {
        ServiceStarter starter = new ServiceStarter(this);
        starter.startWriteSync();
    }

    /**
     * Appends " #name" for each selected, non-empty tag to the note text: note "Shelf" with tags a
     * and c gives "Shelf #a #c", and an empty note gives " #a #c".
     */
    private String getNapomena() {
        StringBuilder sb = new StringBuilder();
        if (ViewHelper.getText(this, R.id.editTextPhotoNote) != null) {
            sb.append(ViewHelper.getText(this, R.id.editTextPhotoNote));
        }

        for (TagFilter tf : this.tagFilter) {
            if (tf.selected) {
                if (!StringUtil.isNullOrEmpty(tf.naziv)) {
                    sb.append(" ").append("#").append(tf.naziv);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Resizes the captured image off the main thread; getActivity supplies the activity the task
     * was built with.
     */
    private class AsyncSavePicture extends ManagedAsyncTask<Uri, Void, Boolean> {

        /**
         * Stays false when resizing throws, so onPostExecute reports failure.
         */
        boolean pictureSavedDone = false;

        public AsyncSavePicture(Activity activity) {
            super(activity);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                pictureSavedDone = CameraHelper.resizeCameraImage(getActivity(),
                        params[0], 1280);
            } catch (IOException e) {
                // An IOException is passed to the app exception handler and logged to Mint instead
                // of reaching the caller, and the task returns false.
                Application.getExceptionHandler().handle(e);
                Mint.logExceptionMessage("Photo error - handled",
                        "Photo error - handled", e);
            }

            return pictureSavedDone;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and the inline progress bar both show before the background work
            // starts.
            ProgressDialogFragment pd = ProgressDialogFragment.getInstance(
                    null, R.string.photo_saving, false);
            pd.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
            showProgress(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            DialogFragment f = (DialogFragment) getActivity()
                    .getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
            if (f != null) {
                // commitAllowingStateLoss lets the dialog be removed even if the activity's state
                // was already saved.
                getActivity().getFragmentManager().beginTransaction()
                        .remove(f).commitAllowingStateLoss();
            }

            ((NavigationPhotoActivity) getActivity()).pictureSaved(result);
        }
    }
    
    /**
     * Rebuilds the label row from scratch, adding one label per selected tag.
     */
    private void setSelectedTags(ArrayList<TagFilter> tagFilter) {

        FlowLayout fl = (FlowLayout) this.findViewById(R.id.tags);

        fl.removeAllViews();

        boolean hasFilters = false;

        if (tagFilter != null && tagFilter.size() > 0) {
            hasFilters = true;
        }

        if (hasFilters) {
            fl.setVisibility(View.VISIBLE);
            if (tagFilter != null && tagFilter.size() > 0) {
                for (TagFilter s : tagFilter) {
                    if (s.selected)
                        fl.addView(TagHelper.getNewTagLabel(s.naziv, null, this));
                }
            }
        } else {
            // INVISIBLE keeps the row's space when there are no tags; a non-empty list with
            // nothing selected leaves the row visible but empty.
            fl.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Starts from the FOTOTAG tag list; when configured, the location's comma-separated tags are
     * marked selected in it, and names not found are appended as new selected entries.
     */
    private ArrayList<TagFilter> getTagFilter(String lokacijaId) {
        ArrayList<TagFilter> result = TagHelper.getTagFilter("FOTOTAG", null);
        if (ConfigHelper.hasCopyTagsFromLocation()) {
            Lokacija lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
            if (lokacija == null)
                return result;
            
            if (lokacija == null || StringUtil.isNullOrEmpty(lokacija.tags)) {
                return result;
            }
            
            // With base tags [a, b] and location tags "b,x", b becomes selected and x is added
            // selected; the match is exact and case-sensitive, so " x" and "x" differ.
            String[] tagovi = lokacija.tags.split(",");
            for (int i = 0; i < tagovi.length; i++) {
                boolean exists = false;

                if (result != null) {
                    for (TagFilter tag : result) {
                        if (tagovi[i].equals(tag.naziv)) {
                            tag.selected = true;
                            exists = true;
                        }
                    }
                }

                if (!exists) {
                    TagFilter tf = new TagFilter();
                    tf.naziv = tagovi[i];
                    tf.selected = true;
                    result.add(tf);
                }
            }
        }

        return result;
    }

    
    public void tagsSelected(ArrayList<TagFilter> tagList) {
        // Stores the list from the tag screen; the label row is then rebuilt from it by
        // setSelectedTags.
        this.tagFilter = tagList;

        if (tagFilter != null && tagFilter.size() > 0) {
            StringBuilder out = new StringBuilder();
            for (TagFilter tf : tagFilter) {

                if (out.length() > 0)
                    out.append(",");

                out.append(tf.naziv);
            }

            if (out.toString().trim().length() == 0) {
            }

        }

        setSelectedTags(this.tagFilter);
    }



}
