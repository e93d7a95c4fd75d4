/*
 * Opens the screen that belongs to an event described by a DataLink. The dispatch method compares
 * the link's event type against groups of DogadjajTypeEnum values and looks up the referenced
 * record through the application's database handler. If the record is missing, it shows an
 * event_not_available toast. If the record exists, it fills a Bundle with the record id, the back
 * link and an optional theme id, attaches the Bundle to an Intent and starts the activity.
 * Failures from startActivity go to the application exception handler instead of being thrown, and
 * a type that matches no branch does nothing.
 */
package com.brabetix.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.ui.client.ClientNoteDetailsActivity;

public class DogadjajOpenerHelper {

    /**
     * Starts from an empty Bundle, so the target screen receives only the extras this helper adds.
     */
    public static void openDogadjaj(DataLink dataLink, Context context) {
        Bundle extras = new Bundle();
        openDogadjaj(dataLink, context, extras);
    }

	/**
	 * Most branches write straight into the caller's extras Bundle, so keys such as Back or
	 * ThemeId set here replace any the caller put in. The work-time and client-note branches build
	 * their own Bundle and drop the caller's extras.
	 */
	public static void openDogadjaj(DataLink dataLink, Context context, Bundle extras) {
		// Five visit-related types share one target, and each of them refers to a location whose
		// id is in itemId.
		if (dataLink.dogadjajType == DogadjajTypeEnum.posjeta || dataLink.dogadjajType == DogadjajTypeEnum.noviKupac || 
				dataLink.dogadjajType == DogadjajTypeEnum.updateKupac || dataLink.dogadjajType == DogadjajTypeEnum.posjetaPocetak || dataLink.dogadjajType == DogadjajTypeEnum.posjetaKraj) {
			
			Lokacija lok = Lokacija.get(Application.getDbHandler(), dataLink.itemId);
			
			if (lok == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				// Only the location id is added here; this branch sets no Back or ThemeId extra.
				Intent intentVisitTab = new Intent("com.brabetix.android.VISIT_TAB");
				extras.putString("LokacijaId", dataLink.itemId);
				intentVisitTab.putExtras(extras);
				try {
					context.startActivity(intentVisitTab);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
			
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.anketa) {			
			
			Anketa anketa = null;
			
			// A NoDataException from the lookup is swallowed and leaves anketa null, so the same
			// toast branch as a missing record is taken.
			try {
				anketa = Application.getDbHandler().getAnketaById(dataLink.itemId);
			} catch (NoDataException ex) { }
			
			if (anketa == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentPoll = new Intent("com.brabetix.android.POLL_VIEW");
				extras.putString("AnketaId", dataLink.itemId);
				extras.putString("Back", dataLink.backLink);

				// themeId is put only when present, because unboxing a null Integer into putInt
				// would throw.
				if (dataLink.themeId != null)
					extras.putInt("ThemeId", dataLink.themeId);

				intentPoll.putExtras(extras);				
				try {
					context.startActivity(intentPoll);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
			
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.priceScan) {

			if (PriceScan.get(Application.getDbHandler(), dataLink.itemId) == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentPriceScanReview = new Intent("com.brabetix.android.PRICE_SCAN_REVIEW");
				extras.putString("PriceScanId", dataLink.itemId);
				// Price scans opened from an event are always shown in read-only mode.
				extras.putBoolean("ReadOnly", true);
				extras.putString("Back", dataLink.backLink);

				if (dataLink.themeId != null)
					extras.putInt("ThemeId", dataLink.themeId);

				intentPriceScanReview.putExtras(extras);				
				try {
					context.startActivity(intentPriceScanReview);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.dokument) {

			if (Dokument.get(Application.getDbHandler(), dataLink.itemId) == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentDocumentTab = new Intent("com.brabetix.android.DOCUMENT_TAB");
				extras.putString("DokumentId", dataLink.itemId);
				extras.putString("Back", dataLink.backLink);

				if (dataLink.themeId != null)
					extras.putInt("ThemeId", dataLink.themeId);

				intentDocumentTab.putExtras(extras);				
				try {
					context.startActivity(intentDocumentTab);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.radnoVrijemePocetak) {

			// For work-time events itemId holds an integer key. It is parsed here for the journal
			// lookup and again below for the Datum extra, so both use the same value.
			if (Application.getDbHandler().getDnevnikRada(StringUtil.parseInt(dataLink.itemId)) == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentWorkSet = new Intent("com.brabetix.android.WORK_TIME_SET");
				// A fresh Bundle is used here, so extras passed by the caller are not forwarded to
				// the work-time screen.
				Bundle workExtras = new Bundle();
				// Mode 0 marks the start-of-work variant; the end-of-work branch below sends 1 to
				// the same action.
				workExtras.putInt("Mode", 0);
				workExtras.putString("Back", dataLink.backLink);

				if (dataLink.themeId != null)
					workExtras.putInt("ThemeId", dataLink.themeId);

				workExtras.putInt("Datum", StringUtil.parseInt(dataLink.itemId));
				intentWorkSet.putExtras(workExtras);				
				try {
					context.startActivity(intentWorkSet);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.radnoVrijemeKraj) {
			
			if (Application.getDbHandler().getDnevnikRada(StringUtil.parseInt(dataLink.itemId)) == null) {
				Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
			} else {
				Intent intentWorkSet = new Intent("com.brabetix.android.WORK_TIME_SET");
				Bundle workExtras = new Bundle();
				// Mode 1 selects the end-of-work variant of the same screen.
				workExtras.putInt("Mode", 1);
				workExtras.putString("Back", dataLink.backLink);
				if (dataLink.themeId != null)
					workExtras.putInt("ThemeId", dataLink.themeId);

				workExtras.putInt("Datum", StringUtil.parseInt(dataLink.itemId));
				intentWorkSet.putExtras(workExtras);				
				try {
					context.startActivity(intentWorkSet);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.poruka || dataLink.dogadjajType == DogadjajTypeEnum.porukaOdgovor) {
            // A missing message returns early after the toast instead of using an else block.
            if (Application.getDbHandler().getPorukaById(dataLink.itemId) == null) {
                Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
                return;
            }

            // The stream screen is opened with Back, the optional ThemeId and the caller's extras;
            // the message id itself is not passed.
            Intent intentMessage = new Intent("com.brabetix.android.MESSAGES_STREAM");

            extras.putString("Back", dataLink.backLink);

            if (dataLink.themeId != null) {
                extras.putInt("ThemeId", dataLink.themeId);
            }

            intentMessage.putExtras(extras);
            try {
                context.startActivity(intentMessage);
            } catch (Exception e) {
                Application.getExceptionHandler().handle(e);
            }
        } else if (dataLink.dogadjajType == DogadjajTypeEnum.porukaKlijent) {
			if (dataLink.isClientNote || dataLink.dogadjajType.equals(DogadjajTypeEnum.porukaKlijent)) {
				// Client notes are shown in a dedicated activity that receives the note's content
				// directly instead of an id to look up.
				Poruka poruka = Application.getDbHandler().getPorukaById(dataLink.itemId);
				if (poruka == null) {
					Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intentClientNoteDetails = new Intent(context.getApplicationContext(), ClientNoteDetailsActivity.class);
				Bundle b = new Bundle();
				// The author falls back to putnikNaziv when autor is null or empty, so the screen
				// still gets a display name for notes without an author.
				b.putString("messageAuthor", StringUtil.isNullOrEmpty(poruka.autor) ? poruka.putnikNaziv : poruka.autor);
				b.putString("avatarUrl", poruka.avatarUrl);
				b.putString("messageText", poruka.tekst);
				// The timestamp is formatted here as date plus time, so the details screen
				// receives ready display text.
				b.putString("timeOfCreation", StringHelper.formatDateTimeWithTime(poruka.datumVrijeme, context.getApplicationContext()));
				if (dataLink.themeId != null) {
					b.putInt("ThemeId", dataLink.themeId);
				}
				intentClientNoteDetails.putExtras(b);
				// FLAG_ACTIVITY_NEW_TASK lets the activity start when the context is not an
				// Activity, such as a service or the application context.
				intentClientNoteDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intentClientNoteDetails);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			} else {
				Intent intentMessage = new Intent("com.brabetix.android.MESSAGES_STREAM");
				extras.putString("DokumentId", dataLink.itemId);
                extras.putString("Back", dataLink.backLink);
				extras.putString("LokacijaId", dataLink.itemId);
				if (dataLink.themeId != null)
					extras.putInt("ThemeId", dataLink.themeId);
				intentMessage.putExtras(extras);
				try {
					context.startActivity(intentMessage);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			}
		} else if (dataLink.dogadjajType == DogadjajTypeEnum.foto) {
	        if (Application.getDbHandler().getFoto(null, dataLink.itemId) == null) {
	        	Toast.makeText(context, R.string.event_not_available, Toast.LENGTH_SHORT).show();
	        } else {
		        // Photo review gets PhotoId and Back but no ThemeId.
		        Intent intentPhotoReview = new Intent("com.brabetix.android.PHOTO_REVIEW");
		        extras.putString("PhotoId", dataLink.itemId);
		        extras.putString("Back", dataLink.backLink);

		        intentPhotoReview.putExtras(extras);
				try {
					context.startActivity(intentPhotoReview);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
	        }
		}
	}

}
