/*
 * Reads the "PhotoId" extra, looks the Foto up through the database handler, and chooses the
 * picture in onCreate from one of three sources: the local file decoded at most at screen size, a
 * download from the URL over a placeholder, or the placeholder alone. A missing id and an id with
 * no stored Foto both end the activity with a short message. The up arrow in the action bar simply
 * closes it.
 */
package com.brabetix.android.ui.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.ImageDownloader;
import com.brabetix.android.ui.ProtoActivity;

/**
 * Shows one photo full screen (action PHOTO_REVIEW): the Foto with the "PhotoId" extra, from its
 * local file when that is still there, else from its fileUrl. A form question passes its text as
 * "QuestionText", which becomes the title.
 */
public class PhotoReviewActivity extends ProtoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_review);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // An absent or empty "QuestionText" falls back to the generic act_photo title.
        String questionText = getIntent().getStringExtra("QuestionText");
        if (!StringUtil.isNullOrEmpty(questionText))
            setTitle(questionText);
        else
            setTitle(R.string.act_photo);

        String fotoId = getIntent().getStringExtra("PhotoId");
        Foto foto = null;
        if (!StringUtil.isNullOrEmpty(fotoId))
            foto = Application.getDbHandler().getFoto(null, fotoId);

        // The return matters: without it the rest of onCreate would read fields of a null foto,
        // since finish() does not stop this method.
        if (foto == null) {
            Toast.makeText(this, R.string.event_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ImageView slika = (ImageView) findViewById(R.id.imageViewPhoto);
        if (FileHelper.isFileAvailable(foto.filePath)) {
            int width = CameraHelper.getScreenPixelWidth(getWindowManager());
            int heigth = CameraHelper.getScreenPixelHeight(getWindowManager());
            // A non-positive screen dimension is replaced by 1280, so the decode always gets a
            // positive bound on that side.
            if (width <= 0)
                width = 1280;
            if (heigth <= 0)
                heigth = 1280;

            Bitmap picture = CameraHelper.loadBitmapFromUri(foto.filePath, width, heigth);
            // The file can exist and still fail to decode; the "no" drawable is then shown instead
            // of an empty view.
            if (picture != null)
                slika.setImageBitmap(picture);
            else
                slika.setImageResource(R.drawable.no);
        } else if (!StringUtil.isNullOrEmpty(foto.fileUrl)) {
            // The placeholder is set before the download call, so it stays visible until the
            // downloader supplies an image, or for good if it never does.
            slika.setImageResource(R.drawable.no);
            new ImageDownloader().download(foto.fileUrl, slika, this, null, false);
        } else {
            slika.setImageResource(R.drawable.no);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the up-arrow event, so the superclass never handles it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
