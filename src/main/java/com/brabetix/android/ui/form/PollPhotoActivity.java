/*
 * Captures a new photo for a poll question through the system camera, resizes it off the main
 * thread, stores it as a Foto row and returns the new photo id with the question id to the caller.
 * onCreate reads the ids and any existing photo path from the intent, then launches the camera
 * with a fresh output Uri kept in newFileUri. onActivityResult starts AsyncSavePicture, whose
 * onPostExecute calls pictureSaved. Both Uris and the ids go into the saved state, so a camera
 * result can still be handled after the activity is recreated. Failures show an exit dialog whose
 * positive button finishes the activity.
 */
package com.brabetix.android.ui.form;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.async.ManagedAsyncTask;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.photo.PhotoLoader;

import java.io.File;
import java.io.IOException;

public class PollPhotoActivity extends ProtoActivity implements LoaderManager.LoaderCallbacks<Bitmap>, IDialogFragmentListener {
	// region Private fields, properties
	private String fotoId = null; 
	private String questionId = null; 	
	private String anketaId = null; 	
	private boolean readOnly = false;
	/**
	 * Points to the photo already attached to this question, if any; once a new capture is saved,
	 * this file is deleted and the field takes the new Uri.
	 */
	private Uri fileUri;
	/**
	 * Output Uri handed to the camera; null when no Uri could be made, and cleared after a capture
	 * is saved or fails.
	 */
	private Uri newFileUri;
	// endregion

	// region Private constants
	private static final String STATUS_FILE_URI = "fileUri";
	private static final String STATUS_NEW_FILE_URI = "newFileUri";
	private static final String TAG_EXIT_DIALOG = "exit_dialog";
	private static final int REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY = 1665;
	// endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Turqouise);
		super.onCreate(savedInstanceState);
			
		// Only a fresh start reads the intent and launches the camera; on recreation the fields
		// are restored from the bundle and the camera is not opened again.
		if (savedInstanceState == null) {								
			Bundle b = getIntent().getExtras();
			// Without a PhotoId extra the other extras are ignored and the camera opens directly.
			if (b != null && b.containsKey("PhotoId")) {
				fotoId = b.getString("PhotoId");				
				questionId = b.getString("QuestionId");
				readOnly = b.getBoolean("ReadOnly");	
				anketaId = b.getString("AnketaId");
				// An existing Foto's file becomes fileUri so the earlier picture can be deleted
				// when the new one replaces it.
				if (!StringUtil.isNullOrEmpty(fotoId)) {
					Foto f = Application.getDbHandler().getFoto(Application.getDbHandler().getDatabase(), fotoId);
					if (f != null && !StringUtil.isNullOrEmpty(f.filePath)) {
						fileUri = Uri.fromFile(new File(f.filePath));
					}
				}							
				newFileUri = startCameraActivity();					
			} else {
				newFileUri = startCameraActivity();					
			}
			
		} else {	
			fotoId = savedInstanceState.getString("PhotoId");		
			questionId = savedInstanceState.getString("QuestionId");			
			anketaId = savedInstanceState.getString("AnketaId");			
			fileUri = savedInstanceState.getParcelable(STATUS_FILE_URI);
			newFileUri = savedInstanceState.getParcelable(STATUS_NEW_FILE_URI);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("PhotoId", fotoId);
		outState.putString("QuestionId", questionId);
		outState.putString("AnketaId", anketaId);
		outState.putBoolean("ReadOnly", readOnly);
		outState.putParcelable(STATUS_FILE_URI, fileUri);		
		outState.putParcelable(STATUS_NEW_FILE_URI, newFileUri);		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns the Uri the camera will write to. When CameraHelper gives no Uri, a toast is shown,
	 * no camera activity starts and null is returned.
	 */
	private Uri startCameraActivity() {	
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = CameraHelper.getOutputMediaFileUri(1, this);
		if (uri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY);
		} else {
			Toast.makeText(getBaseContext(), "Cannot save picture", Toast.LENGTH_SHORT).show();
			uri = null;
		}
		return uri;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		if (requestCode == REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY) {
			// The camera has written to newFileUri, which is resized in the background before
			// anything is stored.
			if (resultCode == Activity.RESULT_OK) {		
				AsyncSavePicture task = new AsyncSavePicture(this);
				task.execute(newFileUri);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED.
				finish();
			} else {
				// Any other result code clears the pending Uri and shows the failure dialog tagged
				// TAG_EXIT_DIALOG, which onDialogPositiveClick uses to finish.
				newFileUri = null;
				
				SimpleQuestionDialogFragment f = SimpleQuestionDialogFragment.getInstance(R.string.photo_failed, null, this, 1);
				f.show(this.getFragmentManager(), TAG_EXIT_DIALOG);			
			}
		}			
	}	
	
	/**
	 * Resizes the captured image in the background behind a progress dialog and reports success or
	 * failure to pictureSaved on the main thread.
	 */
	private class AsyncSavePicture extends ManagedAsyncTask<Uri, Void, Boolean> {
		private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
		boolean pictureSavedDone = false;
		
		public AsyncSavePicture(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Boolean doInBackground(Uri... params) {				
			try {
				pictureSavedDone = CameraHelper.resizeCameraImage(getActivity(), params[0], 1280);
			} catch (IOException e) {
				// The exception is handed to the application handler and pictureSavedDone stays
				// false, so the failure dialog follows.
				Application.getExceptionHandler().handle(e);
			}
			return pictureSavedDone;
		}

		@Override
		protected void onPreExecute() {			
			ProgressDialogFragment pd = ProgressDialogFragment.getInstance(null, R.string.photo_saving, false);
			pd.show(PollPhotoActivity.this.getFragmentManager(), TAG_PROGRESS_DIALOG);
			PollPhotoActivity.this.showProgress(true);		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);		
			// Removing with commitAllowingStateLoss lets the progress dialog go even if the
			// activity state was already saved, where a plain commit would throw.
			DialogFragment f = (DialogFragment)getActivity().getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
			if (f != null)
				getActivity().getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();		
			
			((PollPhotoActivity)getActivity()).pictureSaved(result);				
		}
		
	}

	/**
	 * On success the new file replaces the old one: the old file is deleted, newFileUri moves into
	 * fileUri, a Foto row is created for that path and the result intent carries the new Foto id
	 * and the question id. On failure the pending Uri is cleared and the exit dialog is shown.
	 */
	private void pictureSaved(boolean result) {	
		showProgress(false);
		if (result) {
			if (newFileUri != null) {
				// delete old file
				FileHelper.deleteFile(fileUri);			
				// copy reference
				fileUri = newFileUri;
				newFileUri = null;
			}
			Foto foto = savePicture(fileUri.getPath());
			Intent i = new Intent();
			i.putExtra("PhotoId", foto.id);
			i.putExtra("QuestionId", questionId);
			setResult(RESULT_OK, i);
			finish();
		} else {
			newFileUri = null;
			SimpleQuestionDialogFragment fd = SimpleQuestionDialogFragment.getInstance(R.string.photo_failed, null, this, 1);
			fd.show(this.getFragmentManager(), TAG_EXIT_DIALOG);			
		}
	}
	
	private void showProgress(boolean enable) {
	}
	
	/**
	 * Stores a Foto row with a new id, status 0, the current location, the current putnik id and
	 * name, type anketaFoto and a link to anketaId. A null path saves nothing and returns null.
	 */
	private Foto savePicture(String path) {	
		Foto foto = null;
		if (path != null) {
			DbHandler dbHandler = Application.getDbHandler();
			foto = new Foto();
			foto.init();
			foto.id = GuidUtil.newId();
			foto.status = 0;
			foto.gps = BrabetixApplication.getLocation();
			foto.filePath = path;
			foto.putnikId = Application.getPutnikId(dbHandler);
			foto.putnikNaziv = Application.getPutnikNaziv(dbHandler);
			foto.entryType = Foto.EntryType.anketaFoto;
			foto.vezanoDogadjajId = anketaId;
			dbHandler.saveFoto(dbHandler.getDatabase(), foto);
		}
		
		return foto;
	}


	// region IDialogFragmentListener
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Only the exit dialog finishes the activity; dialogs with other tags are ignored.
		if (TAG_EXIT_DIALOG.equals(dialog.getTag())) {
			finish();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {}
	@Override
	public void onDialogCancel(DialogFragment dialog) {}
	// endregion

	// region LoaderManager.LoaderCallbacks<Bitmap>
	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
		// The progress bar is shown and the image hidden until onLoadFinished swaps them back.
		ProgressBar pBar = (ProgressBar)findViewById(R.id.progressBar);
		pBar.setVisibility(View.VISIBLE);

		ImageView iv = (ImageView)findViewById(R.id.imageViewPhoto);
		iv.setVisibility(View.GONE);
		
		Loader<Bitmap> loader = null;
		// Only loader id 0 is handled, reading the "url" entry of the bundle; any other id returns
		// null.
		switch (id) {
			case 0:
				loader = new PhotoLoader(this, bundle.getString("url"));			
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
		ImageView iv = (ImageView)findViewById(R.id.imageViewPhoto);
		// A null bitmap leaves the previous image in place, but the progress bar is still hidden
		// and the view shown.
		if (image != null) {
			iv.setImageBitmap(null);
			iv.setImageBitmap(image);
		}
		
		ProgressBar pBar = (ProgressBar)findViewById(R.id.progressBar);
		pBar.setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}
	// endregion
}
