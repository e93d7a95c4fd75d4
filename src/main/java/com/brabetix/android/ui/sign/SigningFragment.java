/*
 * Backs the signing screen with a drawing view. It preloads any signature already stored for an
 * event, and it saves a new one as an image file plus a Foto record. On first creation the
 * navigation data comes from the hosting activity's intent extras, and after recreation it comes
 * from saved state. onCreateView reads the event id and entry type from that data to find the
 * earlier image, and savePicture reads them again to replace it. The activity calls clearPaintView
 * and savePicture from its buttons, and both rely on onCreateView having already created mView.
 */
package com.brabetix.android.ui.sign;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.helpers.CameraHelper;
import com.brabetix.android.ui.sign.view.SignatureView2;

import java.io.File;
import java.io.IOException;

public class SigningFragment extends Fragment {

	private SignatureView2 mView;

	private Bundle navData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment object and its navData across configuration
		// changes, such as the orientation lock the activity requests.
		setRetainInstance(true);
		if (savedInstanceState == null) {
			navData = getActivity().getIntent().getExtras();	
		} else {
			// onSaveInstanceState copies every navData entry into the saved bundle, so a clone of
			// that bundle restores the same keys.
			navData = (Bundle) savedInstanceState.clone();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bitmap bitmap = null;

		String dogadjajId = null;
		if (navData != null && navData.containsKey("DogadjajId"))
			dogadjajId = navData.getString("DogadjajId");

		if(dogadjajId != null){
			// The stored type name must match an EntryType constant exactly, because valueOf
			// rejects any other string.
			Foto.EntryType sigType = Foto.EntryType.valueOf(navData.getString(SigningActivity.STATE_DOGADJAJ_TIP));
			
			Foto sig = Application.getDbHandler().getFotoForDogadjaj(Application.getDbHandler().getDatabase(),
					navData.getString("DogadjajId"), sigType);
			
			if (sig != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888; // to render alpha
				bitmap = BitmapFactory.decodeFile(sig.filePath, options);
				// The copy is requested as mutable (second argument true), so the view receives a
				// bitmap it can draw on rather than the one returned by decodeFile.
				if(bitmap != null)
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
		}

		// If there is no stored record, or its file can't be decoded, the view starts blank.
		if(bitmap != null)
			mView = new SignatureView2(getActivity(), bitmap);
		else
			mView = new SignatureView2(getActivity());
		mView.setId(R.id.paintView);

		return mView;
	}

	public void clearPaintView() {
		mView.clear();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(navData);
		super.onSaveInstanceState(outState);
	}

	public boolean savePicture() {
		Bitmap sig = mView.getSignature();
		
		// A save needs a drawn signature plus both the event id and the entry type. If any of them
		// is missing, the user sees the error toast and the method returns false.
		if(sig != null
			&& navData.getString("DogadjajId") != null
			&& navData.getString(SigningActivity.STATE_DOGADJAJ_TIP) != null)
		{
			Foto.EntryType sigType = Foto.EntryType.valueOf(navData.getString(SigningActivity.STATE_DOGADJAJ_TIP));
			
			//Obrisi staru sliku, ako postoji
			Foto sigOld = Application.getDbHandler().getFotoForDogadjaj(Application.getDbHandler().getDatabase(), navData.getString("DogadjajId"), sigType);
			// The earlier image file and its database record are removed before the new image is
			// written, so the new record takes the place of the old one for the same event and
			// entry type.
			if(sigOld != null){
				File file = new File(sigOld.filePath);
				file.delete();
				Application.getDbHandler().deleteFoto(Application.getDbHandler().getDatabase(), sigOld.id);
			}
			
			final String filename;
			try {
				// On an IOException the error is shown to the user and passed to the application
				// exception handler, and returning false keeps the signing screen open.
				filename = CameraHelper.saveImageToSDCard(sig);
			} catch (IOException e) {
				Toast.makeText(getActivity(), R.string.signing_save_error, Toast.LENGTH_LONG).show();
				Application.getExceptionHandler().handle(e);
				return false;
			}
			
			DbHandler dbHandler = Application.getDbHandler();
			Foto foto = new Foto();
			foto.init();
			foto.entryType = sigType;
			// A new id is generated for every save instead of reusing the id of the deleted
			// record.
			foto.id = GuidUtil.newId();
			foto.lokacijaId = navData.getString("LokacijaId");
			foto.vezanoDogadjajId = navData.getString("DogadjajId");
			foto.putnikId = Application.getPutnikId(dbHandler);
			foto.putnikNaziv = Application.getPutnikNaziv(dbHandler);
			foto.status = 0;
			foto.gps = BrabetixApplication.getLocation();
			// The record stores the path returned by the save helper, and the next save of the
			// same event and type uses this path to delete the file.
			foto.filePath = filename;
			
			dbHandler.saveFoto(dbHandler.getDatabase(), foto);
			
			return true;
		} else {
			Toast.makeText(getActivity(), R.string.signing_save_error, Toast.LENGTH_LONG).show();
			return false;
		}
	}
}
