/*
 * Shows the signed-in account screen: the avatar loads from the server URL plus putnik.avatarUrl,
 * and the name, company and version lines are filled from the "activation" and "putnik" entries
 * kept in the app dictionary. Every styled dialog reports back to this fragment, and the click
 * handlers branch on the dialog's tag to log out, open the gallery or camera, send a new name, or
 * upload the database report. Gallery and camera results pass through a square crop in
 * onActivityResult. The cropped file is rotated by its EXIF data, scaled to 350x350, rewritten as
 * JPEG and sent on a background task as an avatar update. The fields photoFile and mAvatarPath
 * carry file paths from the dialog handlers, across the activity round trips, to onActivityResult.
 */
package com.brabetix.android.ui.system;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.Config;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.amazon.AmazonHelper;
import com.brabetix.android.helpers.view.CircleTransform;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccountFragment extends Fragment implements IDialogFragmentListener,
        ProgressDialogFragment.OnProgressCanceledListener {

    /**
     * Each show() call passes one of these tags, and the dialog click handlers compare
     * dialog.getTag() against them, so a dialog shown under a new tag needs a matching branch
     * there.
     */
    private static final String TAG_LOGOUT = "tag_logout";
    private static final String TAG_CHOOSE_AVATAR = "tag_choose_avatar";
    private static final String TAG_NEW_NAME = "new_name";
    private static final String TAG_SEND_REPORT = "tag_send_report";
    /**
     * Request codes for the camera and gallery launches; the crop library's Crop.REQUEST_CROP is
     * the third code handled in onActivityResult.
     */
    private static final int RESULT_CAMERA = 1;
    private static final int RESULT_GALLERY = 2;

    private View rootView;
    private ProgressBar pbLoadingAvatar;
    private CPutnik putnik;
    private ImageView avatar;
    /**
     * Pixel size from the avatar_size dimension, used for both the first load and the reload after
     * a successful upload.
     */
    private int avatarSize;
    /**
     * Kept so onPostExecute can show the name once the server answers "OK".
     */
    private String newName;
    /**
     * Target file the camera writes into through EXTRA_OUTPUT; its path is read back in
     * onActivityResult.
     */
    private File photoFile;
    /**
     * Overwritten by every createImageFile call as well as by onActivityResult, so it holds the
     * most recently created or chosen file.
     */
    private String mAvatarPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a Theme_Gray wrapper gives the views that theme whatever the host
        // activity's theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Gray);
        rootView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.account_fragment, container, false);

        // Either entry may be null; a null activation hides the company line and skips the first
        // name assignment below.
        JsonActivateObject activation = (JsonActivateObject) Application.getDbHandler().getAppDictionary("activation");
        putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
        avatar = (ImageView) rootView.findViewById(R.id.avatar);
        pbLoadingAvatar = (ProgressBar) rootView.findViewById(R.id.pb_loading_avatar);
        avatarSize = (int) getResources().getDimension(R.dimen.avatar_size);

        // The progress bar is hidden on both success and error so it never keeps spinning; the
        // placeholder stays when the load fails.
        Picasso.with(getActivity())
                .load(Application.getAppConfig().getServerUrl() + "/" + putnik.avatarUrl)
                .transform(new CircleTransform())
                .resize(avatarSize, avatarSize)
                .placeholder(R.drawable.icon_no_avatar)
                .into(avatar, new Callback() {
                    @Override
                    public void onSuccess() {
                        pbLoadingAvatar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        pbLoadingAvatar.setVisibility(View.GONE);
                    }
                });

        if (putnik != null && activation != null) {
            ViewHelper.setText(rootView, R.id.textName, putnik.putnik);
        }
        // Paid users see the company and a "name version X" line; for other users the company line
        // is hidden and the block below replaces the version text with putnikPrefiks.
        if (activation != null && CommonFunctions.isPaidUser()) {
            ViewHelper.setText(rootView, R.id.textCompany, activation.tvrtka);
            ViewHelper.setText(rootView, R.id.textVersion,
                    getString(R.string.app_name)
                            + " " + getString(R.string.system_settings_version)
                            + " " + Application.getAppConfig().getAppVersion());
        } else {
            ViewHelper.setVisibility(rootView, R.id.textCompany, View.GONE);
        }

        ViewHelper.setClick(rootView, R.id.buttonSystemLogout, mLogoutListener);

        // The hidden button only appears while the upload flag is set; the transfer listener
        // clears the flag after a completed upload.
        if (BrabetixApplication.getInstance().isUploadData()) {
            ViewHelper.setVisibility(rootView, R.id.buttonHiddenOption, View.VISIBLE);
            ViewHelper.setClick(rootView, R.id.buttonHiddenOption, sendDbListener);
        }

        // Non-paid users may edit the name and avatar; if the stored name still equals the login
        // username (for example both "ana"), a lighter "edit name" prompt is shown instead of the
        // name.
        if (!CommonFunctions.isPaidUser()) {
            String username = CommonFunctions.getUserData().username;
            if (!StringUtil.isNullOrEmpty(username) && username.equals(putnik.putnik)) {
                ViewHelper.setText(rootView, R.id.textName, getString(R.string.personal_edit_name));
                ViewHelper.setTextColor(rootView, R.id.textName, getResources().getColor(R.color.gray_letter4));
            }
            else {
                ViewHelper.setText(rootView, R.id.textName, putnik.putnik);
                ViewHelper.setTextColor(rootView, R.id.textName, getResources().getColor(R.color.gray_letter1));
            }
            ViewHelper.setClick(rootView, R.id.avatar, mAvatarListener);
            ViewHelper.setClick(rootView, R.id.textName, mNameListener);
            ViewHelper.setText(rootView, R.id.textVersion, putnik.putnikPrefiks);
        }

        return rootView;
    }

    /**
     * Asks for confirmation first; the Yes button comes back through onDialogPositiveClick under
     * TAG_LOGOUT.
     */
    private final View.OnClickListener mLogoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Gray, AccountFragment.this)
                    .setNoButtonText(getString(R.string.no))
                    .setOkButtonText(getString(R.string.yes))
                    .setMessageText(getString(R.string.system_logout_question))
                    .setTitleText(getString(R.string.app_name));
            dialog.show(getFragmentManager(), TAG_LOGOUT);
        }
    };

    /**
     * The dialog holds an edit field; Submit returns through onDialogPositiveClick, which reads
     * the typed text.
     */
    private final View.OnClickListener mNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragmentStyled.newInstance(R.style.Theme_Gray, AccountFragment.this)
                    .setTitleText(getString(R.string.personal_set_new_name))
                    .setEditText(getString(R.string.personal_new_name))
                    .setCancelButtonText(getString(R.string.cancel))
                    .setOkButtonText(getString(R.string.submit))
                    .show(getFragmentManager(), TAG_NEW_NAME);
        }
    };

    /**
     * The OK button stands for the gallery and the No button for the camera, so the positive
     * handler opens the gallery and the negative handler opens the camera.
     */
    private final View.OnClickListener mAvatarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragmentStyled.newInstance(R.style.Theme_Gray, AccountFragment.this)
                    .setTitleText(getString(R.string.personal_avatar_upload_options))
                    .setMessageText(getString(R.string.personal_account_avatar_camera_or_gallery))
                    .setOkButtonText(getString(R.string.personal_account_gallery))
                    .setNoButtonText(getString(R.string.personal_account_camera))
                    .show(getFragmentManager(), TAG_CHOOSE_AVATAR);
        }
    };

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (TAG_LOGOUT.equals(dialog.getTag())) {
            logout();
        }
        else if (TAG_CHOOSE_AVATAR.equals(dialog.getTag())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_GALLERY);
        }
        else if (TAG_NEW_NAME.equals(dialog.getTag())) {
            // An empty name is ignored, and the rootView check makes sure the view exists to show
            // the result later.
            newName = ((DialogFragmentStyled) dialog).getEditText().getText().toString();
            if (rootView != null && !StringUtil.isNullOrEmpty(newName)) {
                // When offline, only a toast is shown and no request is sent.
                if (!CommonFunctions.isNetworkAvailable(getActivity()))
                    Toast.makeText(getActivity(), R.string.visit_no_internet_connection, Toast.LENGTH_SHORT).show();
                else {
                    SendNewAccountRequest nameRequest = new SendNewAccountRequest(AccountRequestType.NAME);
                    nameRequest.execute(newName);
                }
            }
        }
        else if (TAG_SEND_REPORT.equals(dialog.getTag())) {
            new SendReportToBrabetix().execute();
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (TAG_CHOOSE_AVATAR.equals(dialog.getTag())) {
            PackageManager packageManager = getActivity().getPackageManager();
            // Either a back or a front camera is enough to continue.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                Toast.makeText(getActivity(), R.string.visit_camera_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no activity handles image capture, nothing happens and no message is shown.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                photoFile = null;
                // createImageFile also sets mAvatarPath; the camera writes the photo into this
                // file, so the result intent's data is not used for the camera case.
                photoFile = createImageFile();
                if (photoFile != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intent, RESULT_CAMERA);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The network check comes first, so any result that arrives while offline, crop results
        // included, is dropped with only a toast.
        if (!CommonFunctions.isNetworkAvailable(getActivity()))
            Toast.makeText(getActivity(), R.string.visit_no_internet_connection, Toast.LENGTH_SHORT).show();
        else {
            // Cleared so a cancelled or unmatched result leaves no stale path behind.
            mAvatarPath = "";
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case RESULT_CAMERA:
                        mAvatarPath = photoFile.getAbsolutePath();
                        cropImage(mAvatarPath);
                        break;
                    case RESULT_GALLERY:
                        // Tries the MediaStore DATA column first; if that yields no path, the
                        // image stream is copied into a new temp file and that copy is cropped.
                        mAvatarPath = getRealPathFromURI(data.getData());
                        if (StringUtil.isNullOrEmpty(mAvatarPath)) {
                            mAvatarPath = getImageFromCloud(data.getData());
                        }
                        cropImage(mAvatarPath);
                        break;
                    // The crop output is the destination file that cropImage created, so the
                    // processing below rewrites that file.
                    case Crop.REQUEST_CROP:
                        mAvatarPath = Crop.getOutput(data).getEncodedPath();
                        Bitmap bitmapAvatar = BitmapFactory.decodeFile(mAvatarPath);

                        ExifInterface ei;
                        try {
                            ei = new ExifInterface(mAvatarPath);
                            // If EXIF cannot be read, the bitmap stays unrotated and processing
                            // continues.
                            bitmapAvatar = CameraHelper.rotateImage(bitmapAvatar, ei);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The crop was square, so scaling to 350x350 keeps the aspect ratio.
                        bitmapAvatar = Bitmap.createScaledBitmap(bitmapAvatar, 350, 350, false);
                        try {
                            // Writes the scaled JPEG over the crop output file, which is the path
                            // sent in the request.
                            FileOutputStream out = new FileOutputStream(mAvatarPath);
                            bitmapAvatar.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The avatar URL stays the same after an upload, so the cached copy is
                        // dropped; the reload in onPostExecute then fetches the new image.
                        Picasso.with(getActivity()).invalidate(Application.getAppConfig().getServerUrl() + "/" + putnik.avatarUrl);
                        SendNewAccountRequest avatarRequest = new SendNewAccountRequest(AccountRequestType.AVATAR);
                        avatarRequest.execute(mAvatarPath);
                        break;
                }
            }
        }
    }

    /**
     * Returns the file path from the DATA column of the first row; a null cursor falls back to the
     * URI's own path, and a null URI gives null.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = null;
        if (contentUri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } else {
                path = contentUri.getPath();
            }
        }
        return path;
    }

    /**
     * Decodes the content stream and re-encodes it as JPEG in a fresh temp file; returns "" when
     * decoding, file creation or any I/O step fails, and cropImage ignores an empty path.
     */
    private String getImageFromCloud(Uri selectedImage) {

        try {
            InputStream input = getActivity().getContentResolver().openInputStream(selectedImage);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (input != null) {
                input.close();
            }
            File imageFile = createImageFile();
            if (bitmap == null || imageFile == null) {
                return "";
            }
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The parameter shadows the field, but createImageFile still sets the field to the destination
     * path. The crop result comes back to this fragment's onActivityResult under
     * Crop.REQUEST_CROP.
     */
    private void cropImage(String mAvatarPath) {
        if (!StringUtil.isNullOrEmpty(mAvatarPath)) {
            Uri avatarUri = Uri.fromFile(new File(mAvatarPath));
            File destinationFile = createImageFile();
            if (destinationFile != null) {
                Uri destinationUri = Uri.fromFile(destinationFile);
                Crop.of(avatarUri, destinationUri).asSquare().start(getActivity(), this);
            }
        }
    }

    private void logout() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(ns);
        CommonFunctions.logOut(notificationManager, getActivity());
        getActivity().finish();
    }

    /**
     * params[0] is the new name for NAME and the local avatar file path for AVATAR.
     * accountInfoToJson takes the avatar first and the name second, with null for the other one.
     * The task returns the parsed response only on HTTP 200 and null otherwise.
     */
    private class SendNewAccountRequest extends AsyncTask<String, Void, String> {

        private final AccountRequestType requestType;
        ProgressDialogFragment progressDialogFragment;
        public static final String TAG_PROGRESS = "tag_progress";

        public SendNewAccountRequest(AccountRequestType requestType) {
            this.requestType = requestType;
        }

        @Override
        protected void onPreExecute() {
            // The listener is this fragment, whose onProgressCancel does nothing, so the request
            // keeps running if the dialog is cancelled.
            progressDialogFragment = ProgressDialogFragment.getInstance(R.string.app_name,
                    R.string.personal_waiting_for_response, true);
            progressDialogFragment.setTargetFragment(AccountFragment.this, 0);
            progressDialogFragment.show(getFragmentManager(), TAG_PROGRESS);
            progressDialogFragment.setListener(AccountFragment.this);
        }

        @Override
        protected String doInBackground(String... params) {

            RestClient client = new RestClient(Application.getAppConfig(),
                    Application.getDbHandler());

            // The request goes to the login server with its service path, not to the app config
            // server URL.
            client.serverUrl = Config.getLoginServerWithService();

            // If building the JSON throws, no "data" parameter is added, but the request is still
            // sent.
            if (requestType == AccountRequestType.NAME)
                try {
                    client.AddParam("data", SPJsonWriter.accountInfoToJson(null, params[0]));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            else if (requestType == AccountRequestType.AVATAR)
                try {
                    client.AddParam("data", SPJsonWriter.accountInfoToJson(params[0], null));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            try {
                int responseStatus = client.Execute(RestClient.RequestMethod.POST, ServerActionEnum.PERSONAL_UPDATE_ACCOUNT);

                if (responseStatus == 200) {
                    String response = (String) client.getResponseParsed();
                    return response;
                } else
                    Toast.makeText(getActivity(), R.string.no_connection_text, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {

            // A null or empty response dismisses the dialog silently; only an exact "OK" counts as
            // success, and any other text shows the unknown-response toast.
            if (!StringUtil.isNullOrEmpty(response)) {
                if (response.equals("OK")) {
                    switch (requestType) {
                        case NAME:
                            ViewHelper.setText(rootView, R.id.textName, newName);
                            ViewHelper.setTextColor(rootView, R.id.textName, getResources().getColor(R.color.gray_letter1));
                            break;
                        case AVATAR:
                            // Reloads the same URL; its cache entry was invalidated before the
                            // upload, so the new image is fetched.
                            Picasso.with(getActivity()).load(Application.getAppConfig().getServerUrl() + "/" + putnik.avatarUrl)
                                    .transform(new CircleTransform())
                                    .resize(avatarSize, avatarSize)
                                    .into(avatar);
                            break;
                    }
                    // Each accepted change also starts a write sync through ServiceStarter.
                    StartServerWriteService();
                } else {
                    Toast.makeText(getActivity(), R.string.email_server_response_unknown, Toast.LENGTH_SHORT).show();
                }
            }
            // Reached on every outcome, so the progress dialog always closes after the request.
            progressDialogFragment.dismiss();
        }
    }

    public enum AccountRequestType {
        AVATAR,
        NAME
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, named like "JPEG_yyyyMMdd_HHmmss_"
     * plus the random digits createTempFile adds, so two calls in the same second still differ. It
     * stores the path in mAvatarPath as a side effect. On IOException it shows a toast and returns
     * null, and callers then skip their step.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error_opening_file, Toast.LENGTH_SHORT).show();
        }

        if (image != null) {
            mAvatarPath = image.getAbsolutePath();
        }

        return image;
    }

    private void StartServerWriteService() {
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startWriteSync();
    }

    /**
     * Confirmation for the hidden report upload; the OK button returns under TAG_SEND_REPORT and
     * starts the report task.
     */
    private final View.OnClickListener sendDbListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogFragmentStyled.newInstance(R.style.Theme_Gray, AccountFragment.this)
                    .setTitleText(getString(R.string.system_hidden_send_db_title))
                    .setMessageText(getString(R.string.system_hidden_send_db_message))
                    .setOkButtonText(getString(R.string.system_hidden_send_db_start))
                    .setNoButtonText(getString(R.string.cancel))
                    .show(getFragmentManager(), TAG_SEND_REPORT);
        }
    };

    /**
     * Zips the database file and passes it to AmazonHelper for upload. The finish is handled by
     * the S3 transfer listener below, not by onPostExecute, so the progress dialog stays open
     * until a transfer callback closes it.
     */
    private class SendReportToBrabetix extends AsyncTask<Void, Void, Void> {

        ProgressDialogFragment progressDialogFragment;
        AmazonHelper amazon;
        public static final String TAG_PROGRESS = "tag_progress";

        @Override
        protected Void doInBackground(Void... params) {
            amazon = new AmazonHelper();
            File file = DbHandler.getDBFile(getActivity(), Application.getAppConfig());
            // A null database file skips both zipping and upload.
            if (file != null) {
                File zipedFile = amazon.zipFile(file, file.getAbsolutePath());
                amazon.sendToAmazon(getActivity(), zipedFile, listener);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialogFragment = ProgressDialogFragment.getInstance(R.string.system_hidden_send_db_title,
                    R.string.system_hidden_send_db_progress, true);
            progressDialogFragment.setTargetFragment(AccountFragment.this, 0);
            progressDialogFragment.show(getFragmentManager(), TAG_PROGRESS);
            progressDialogFragment.setListener(AccountFragment.this);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        /**
         * Checks the state by its name. On COMPLETED it deletes the zip, closes the dialog, hides
         * the button and clears the upload flag, so the option does not appear again on the next
         * onCreateView.
         */
        private final TransferListener listener = new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.toString().equals("COMPLETED")) {
                    amazon.deleteZipFile();
                    progressDialogFragment.dismiss();
                    ViewHelper.setVisibility(rootView, R.id.buttonHiddenOption, View.GONE);
                    BrabetixApplication.getInstance().setUploadData(false);
                    Toast.makeText(getActivity(), R.string.system_hidden_send_db_done, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            // On error the upload flag stays set, so the hidden button stays visible for another
            // try.
            @Override
            public void onError(int id, Exception ex) {
                progressDialogFragment.dismiss();
                Toast.makeText(getActivity(), R.string.system_hidden_send_db_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onProgressCancel() {
    }

}
