/*
 * Shows an editable client form above a map and saves the result as a Lokacija record together
 * with a Dogadjaj event that is queued for server sync. The user can set the client's position by
 * tapping the map, or pick a nearby place that fills the form and moves the marker. onCreateView
 * inflates the layout and sets up the map. onActivityCreated then loads or creates the Lokacija,
 * positions the map, builds the AnketaQuestion list in loadData and renders it in setupScreen. The
 * text watcher and spinner listener call checkRequired and set changed, and sendData reads the
 * views back, validates them and writes the records. layoutQuestions is only assigned in
 * setupScreen, so every helper that walks the question rows needs onActivityCreated to have run
 * first.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.SPJsonReader;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.entity.CNaciniPlacanja;
import com.brabetix.android.core.comm.entity.CStatusKupca;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Contact;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.core.entity.ZoomLevel;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.QuestionItem;
import com.brabetix.android.helpers.AnketaHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.FileHelper;
import com.brabetix.android.helpers.MapHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.client.nearby.NavigationNearbyPlacesActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFormFragment extends Fragment implements IDialogFragmentListener {
	
	/**
	 * Root view kept from onCreateView, because getView() is still null while onCreateView runs
	 * and blockMapScroll and isGoogleMapAvailable need to find children at that point.
	 */
	private View view;
	/**
	 * Null when the map fragment cannot supply a map; every later use is guarded by mapsAvailable.
	 */
	private GoogleMap googleMap;
	private RelativeLayout layNearby;
	
	/**
	 * Tag of the confirmation dialog; onDialogPositiveClick compares the dialog's tag with it to
	 * know which question was answered.
	 */
	private static final String TAG_UPDATE_CLIENT_POSITION = "tag_update_client_position";

	/**
	 * Holds the rendered questions. Only children whose tag is a QuestionItem are treated as
	 * question rows; the other children, such as separators, are skipped by every loop.
	 */
	private LinearLayout layoutQuestions;

	/**
	 * Built by loadData and sorted in setupScreen. AnketaHelper.fillAnswers replaces it each time
	 * the answers are read back from the views.
	 */
	private AnketaQuestion[] anketaQuestions = null;
	private Lokacija lokacija = null;
	/**
	 * Set by the text watcher and the spinner listener, restored from saved state, and reported
	 * through isChanged.
	 */
	private boolean changed = false;
	private boolean isNew = false;
	/**
	 * After onActivityCreated this is either the device fix or an empty GPS when no fix was
	 * available; loadData geocodes from it.
	 */
	private GPS gps = new GPS();
	/**
	 * Position that sendData stores. Map taps and a chosen nearby place overwrite it.
	 */
	private LatLng location = new LatLng(0, 0);
	private CNaciniPlacanja[] naciniPlacanja;
	private CStatusKupca[] statusKupca;

    /**
     * True when no device fix was available while positioning the map; sendData returns it as the
     * third list element.
     */
    private boolean gpsIsNull;

	/**
	 * True once the user tapped the map or the stored client had non-zero coordinates; for an
	 * existing client, sendData writes the position only when this is set.
	 */
	private boolean locationChangedOrAlreadyInDb = false;

    private boolean mapsAvailable = true;

	/**
	 * Registers the nearby-places button, sets up the map if it is available, and returns the
	 * inflated form. The fragment is stored in thisFragment because inside the anonymous listeners
	 * `this` refers to the listener object.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisFragment = this;

		View view = inflater.inflate(R.layout.client_form, container, false);
		this.view = view;

		layNearby = (RelativeLayout) view.findViewById(R.id.layNearby);
		layNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if(ConfigHelper.hasGooglePlaces()) {
                    // Request code 1 must match the check in onActivityResult, which reads the
                    // chosen place from the result.
                    startActivityForResult(new Intent(getActivity(), NavigationNearbyPlacesActivity.class), 1);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.google_places_integration), Toast.LENGTH_LONG).show();
                }
			}
		});

        MapFragment frgMap = MapHelper.getMapFragment(this,R.id.client_form_map);
        final ScrollView mainScrollView = (ScrollView) view.findViewById(R.id.scrollClient);
        // The scroll view is passed in so touches on the map overlay can stop it from stealing
        // drag gestures.
        blockMapScroll(mainScrollView);

        // isGoogleMapAvailable also assigns googleMap, so it must run before initGoogleMaps.
        mapsAvailable = isGoogleMapAvailable(frgMap);
        if(mapsAvailable){
            initGoogleMaps();
        }

		return view;
	}

    /**
     * A transparent image lies over the map. On down and move it forbids the ScrollView from
     * intercepting, so a drag pans the map instead of scrolling the page; on up it hands control
     * back. Down and move return false, so the event also reaches the map beneath; up and every
     * other action are reported as consumed.
     */
    private void blockMapScroll(final ScrollView mainScrollView) {
        ImageView transparentImageView = (ImageView)view.findViewById(R.id.transparent_image);
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    default:
                        consumed = true;
                }
                return consumed;
            }
        });
    }

    /**
     * getMap returns null when the map cannot be created. In that case the map layout is hidden
     * and a layout with an update button is shown instead; the return value becomes mapsAvailable.
     */
    private boolean isGoogleMapAvailable(MapFragment frgMap) {
        boolean available = false;
        googleMap = frgMap.getMap();
        if(googleMap == null){
            view.findViewById(R.id.rl_map_layout_client_form).setVisibility(View.GONE);
            view.findViewById(R.id.no_google_play_layout).setVisibility(View.VISIBLE);
            Button btnUpdateGooglePlay= (Button) view.findViewById(R.id.btn_update_google_play);
            btnUpdateGooglePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Sends the PendingIntent that GooglePlayServicesUtil returns for this
                        // status code; a cancelled intent is dropped without any message.
                        GooglePlayServicesUtil.getErrorPendingIntent(2,
                                getActivity(), 0).send();
                    } catch (PendingIntent.CanceledException e) {}
                }
            });
        }else{
            available = true;
        }
        return available;
    }

    /**
     * Shows the map layout and installs the tap handler. A tap always moves the single marker and
     * the stored location. A new client is geocoded at once; an existing client is first asked to
     * confirm, and only a yes refills the address fields.
     */
    private void initGoogleMaps(){
        view.findViewById(R.id.rl_map_layout_client_form).setVisibility(View.VISIBLE);
        view.findViewById(R.id.no_google_play_layout).setVisibility(View.GONE);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				// Set before the dialog is shown, so answering no only skips the address refill:
				// the new position and the flag are kept and sendData will save them.
				locationChangedOrAlreadyInDb = true;
				location = latLng;
				// Removes the previous marker, so at most one marker is on the map.
				googleMap.clear();
				MarkerOptions markerOptionsNew = new MarkerOptions();
				markerOptionsNew.position(latLng);
				markerOptionsNew.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				googleMap.addMarker(markerOptionsNew);
				if (isNew)
				{
					updateFromGeocoder(location.latitude,location.longitude,false);
				}
				else
				{
					// thisFragment is passed as the listener, so the dialog's yes, no and cancel
					// callbacks arrive in this fragment.
					final DialogFragmentStyled frgUpdateLocation = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise, thisFragment);
					
					frgUpdateLocation.setTitleText(getString(R.string.client_edit_update_location));
					frgUpdateLocation.setMessageText(getString(R.string.client_edit_update_location_message));
					frgUpdateLocation.setOkButtonText(getString(R.string.yes));
					frgUpdateLocation.setNoButtonText(getString(R.string.no));
					
					frgUpdateLocation.show(getFragmentManager(), TAG_UPDATE_CLIENT_POSITION);
				}
			}
		});
			
		
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		UiSettings ui = googleMap.getUiSettings();
		ui.setScrollGesturesEnabled(true);
		ui.setZoomControlsEnabled(true);
    }

	private Fragment thisFragment;
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (dialog.getTag().equals(TAG_UPDATE_CLIENT_POSITION))
		{
			updateFromGeocoder(location.latitude,location.longitude,false);
		}
	}
	
	/**
	 * Reverse-geocodes one address for the given point and writes street, city, zip, state and
	 * country into the form by matching question labels. Any part the geocoder does not return is
	 * written as an empty string, which clears that field. No result leaves the form unchanged,
	 * and an exception is only printed. Both callers in this class pass false for showToast.
	 */
	private void updateFromGeocoder(double latitude, double longitude, boolean showToast)
	{
		if(CommonFunctions.isNetworkAvailable(getActivity()))
		{
			Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
			try
			{
				List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
				if (addresses.size() > 0)
				{
					Address address = addresses.get(0);
					String city = "";
					String street = "";
					String number = "";
					String zip = "";
					String countryCode = "";
					String countryName = "";
					if (!StringUtil.isNullOrEmpty(address.getLocality()))
					{
						city = address.getLocality();
					}
					if (!StringUtil.isNullOrEmpty(address.getThoroughfare()))
					{
						street = address.getThoroughfare();
					}
					if (!StringUtil.isNullOrEmpty(address.getSubThoroughfare()))
					{
						number = address.getSubThoroughfare();
					}
					if (!StringUtil.isNullOrEmpty(address.getPostalCode()))
					{
						zip = address.getPostalCode();
					}
					if (!StringUtil.isNullOrEmpty(address.getCountryCode()))
					{
						countryCode = address.getCountryCode();
					}
					if (!StringUtil.isNullOrEmpty(address.getCountryName()))
					{
						countryName = address.getCountryName();
					}
					// For example, number "12" and street "Main St" give "12 Main St".
					String streetAddress = getAddress(street, number);
					
					// setAnswer finds fields by their visible label, so these strings must be the
					// same resources that loadData uses as each question's pitanje.
					setAnswer(getString(R.string.client_form_street), streetAddress);
					setAnswer(getString(R.string.client_form_city), city);
					setAnswer(getString(R.string.client_form_zip), zip);
					// The state field receives the country name, and the country field receives
					// the ISO country code.
					setAnswer(getString(R.string.client_form_state), countryName);
					setAnswer(getString(R.string.client_form_country), countryCode);
					if (showToast && !StringUtil.isNullOrEmpty(streetAddress))
					{
						Toast.makeText(getActivity(), streetAddress, Toast.LENGTH_LONG).show();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.no_internet_connection_to_update_location), Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {		
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
	}
	
	
	/**
	 * Writes the answer into the answer EditText of every row whose QuestionItem label equals the
	 * question exactly. Requires layoutQuestions, so it only works after setupScreen.
	 */
	private void setAnswer(String question, String answer)
	{
		int count = layoutQuestions.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = layoutQuestions.getChildAt(i);
			QuestionItem qi = (QuestionItem) v.getTag();
			if (qi != null)
			{
				if (qi.question.equals(question))
				{
					EditText text = (EditText) qi.layout.findViewById(R.id.answer);
					text.setText(answer);
				}
			}
		}
	}
	
	/**
	 * Joins house number and street, putting the number first. ("Main St", "12") gives "12 Main
	 * St"; ("Main St", "") gives "Main St"; ("", "12") gives "12"; two empty parts give "".
	 */
	private String getAddress(String street, String number)
	{
		String streetAddress = "";
		if (!StringUtil.isNullOrEmpty(number))
		{
			streetAddress += number;
		}
		
		if (!StringUtil.isNullOrEmpty(street))
		{
			if (streetAddress.isEmpty())
			{
				streetAddress += street;
			}
			else
			{
				streetAddress += " " + street;
			}
		}
		return streetAddress;
	}

	/*
	 * Restores the form from the saved bundle on recreation, otherwise loads the client from the arguments and the local database
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String lokacijaId = null;
		ArrayList<String> values = null;
        String newName = null;


        // A fresh start reads the fragment arguments, including an optional preset name; a
        // recreation reads the saved bundle, which also carries the values typed before.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                lokacijaId = b.getString("LokacijaId");
				newName = b.getString("Name", null);
				isNew = b.getBoolean("NewClient", false);
            }
        } else {
            lokacijaId = savedInstanceState.getString("LokacijaId");
            values = savedInstanceState.getStringArrayList("Values");
			isNew = savedInstanceState.getBoolean("NewClient");
        }
        
        SpDbHelper dbHandler = Application.getDbHandler();

        // No id means a brand-new client with a fresh GUID and an empty contact.
        if (StringUtil.isNullOrEmpty(lokacijaId)) {
            lokacija = new Lokacija();
            lokacija.id = GuidUtil.newId();
            lokacija.kontakt = new Contact();
        } else {
            lokacija = Lokacija.get(dbHandler, lokacijaId);
            // An id that is not in the database yields an empty client that keeps the given id.
            if (lokacija == null) {
                lokacija = new Lokacija();
                lokacija.id = lokacijaId;
                lokacija.kontakt = new Contact();
            }
        }
		ZoomLevel zoomLevel = ZoomLevel.zoom_current;
		// The map-click hint appears every time the form is created, including after recreation.
		Toast.makeText(getActivity(), getString(R.string.hint_map_click), Toast.LENGTH_LONG).show();
		boolean displayMarker;
        gpsIsNull = false;

        // A new client is centred on the device fix, and a marker is shown only when a fix exists.
        // The nearby-places button is offered only in this case.
        if (isNew)
		{
			layNearby.setVisibility(View.VISIBLE); // Show Layout with places
			
			gps = BrabetixApplication.getLocation();
			if (gps == null)
            {
                gpsIsNull = true;
                gps = new GPS();

                displayMarker = false;
            }
			else
			{
				displayMarker = true;
			}

			// Without a fix, the empty GPS created above supplies these coordinates.
			location = new LatLng(gps.latitude, gps.longitude);
		}
		else
		{
			layNearby.setVisibility(View.GONE);

            // The stored position is parsed from the gps string, and exactly (0.0, 0.0) is taken
            // to mean there is no stored position. The fallback is the device fix at country zoom,
            // or an empty GPS at earth zoom when there is no fix.
            double latitude = StringUtil.getLatitude(lokacija.gps);
			double longitude = StringUtil.getLongitude(lokacija.gps);
			if (latitude == 0.0 && longitude == 0.0)
			{
				displayMarker = false;
				
				gps = BrabetixApplication.getLocation();
				if (gps == null)
                {
                    gpsIsNull = true;
					gps = new GPS();

                    zoomLevel = ZoomLevel.zoom_level_earth;
                }
				else
                {
					zoomLevel = ZoomLevel.zoom_level_country;
				}

                latitude = gps.latitude;
                longitude = gps.longitude;
			}
			else
			{
                gpsIsNull = false;

				displayMarker = true;
				// A real stored position counts as already in the database, so sendData writes the
				// current location back even if the user never taps the map.
				locationChangedOrAlreadyInDb = true;
			}

            location = new LatLng(latitude, longitude);
          }
        // Without a map the position is still kept in location, so sendData can save it.
        if(mapsAvailable)
            MapHelper.showLocation(googleMap, location, displayMarker, gpsIsNull, zoomLevel);

        // Loaded before loadData because statusKupca supplies the status options, and sendData
        // later maps the chosen option index back into this same array.
        naciniPlacanja = ConfigHelper.getNaciniPlacanja();
		statusKupca = ConfigHelper.getStatusKupca();
		
        // Must follow the gps assignment above, since loadData geocodes new clients from gps.
        anketaQuestions = loadData(lokacija, newName,statusKupca);

        // The rows are built from the loaded data first; for a recreation, the saved view values
        // then overwrite them in the same row order.
        setupScreen();

        if(values != null) {
            fillWithStringArrayList(values);
        }
        // Assigned after the form is filled, so any watcher call triggered while filling does not
        // decide the value; a fresh start always begins unchanged.
        changed = savedInstanceState != null && savedInstanceState.getBoolean("changed");

        // Hide the keyboard by default
        if(this.getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("LokacijaId", lokacija.id);
        outState.putStringArrayList("Values", createStringArrayList());
		outState.putBoolean("changed", changed);
		outState.putBoolean("NewClient", isNew);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Refreshes the required-field markers on every resume; this relies on onActivityCreated
        // having already built layoutQuestions.
        super.onResume();
        checkRequired();
    }
    
    /**
     * Sorts the questions with AnketaQuestion's own ordering, then adds one row per known type,
     * each followed by a separator. The index i is passed to the helper. A question of a type not
     * listed here gets only a separator.
     */
    private void setupScreen() {
    	layoutQuestions = (LinearLayout) view.findViewById(R.id.layoutQuestions);

        // sort questions
        Arrays.sort(anketaQuestions);

        // add questions
    	for (int i = 0; i < anketaQuestions.length; i++) {
            if (anketaQuestions[i].type == AnketaQuestionEnum.text) {
            	AnketaHelper.addText(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            } 
            else if (anketaQuestions[i].type == AnketaQuestionEnum.select) {
            	AnketaHelper.addDropdown(anketaQuestions[i], i, getActivity(), layoutQuestions, mSelectedListener);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.textarea) {
            	AnketaHelper.addTextArea(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.photo) {
            	// Photo rows get no text watcher, so taking a photo does not set changed or
            	// recheck required fields.
            	AnketaHelper.addPhoto(anketaQuestions[i], i, getActivity(),	layoutQuestions, null);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.integer) {
            	AnketaHelper.addNumber(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.decimal) {
            	AnketaHelper.addDecimal(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.phone) {
            	AnketaHelper.addPhone(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.email) {
                AnketaHelper.addTextEmail(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }
            else if (anketaQuestions[i].type == AnketaQuestionEnum.uri) {
                AnketaHelper.addTextUri(anketaQuestions[i], i, getActivity(), layoutQuestions, watcherTextChanged);
            }

			AnketaHelper.addSeperator(getActivity(),layoutQuestions);
    	}
    }
    
    /**
     * Returns false at the first required question that still counts as unanswered, and true
     * otherwise. For text, textarea, integer, decimal and phone, unanswered means null or empty.
     * For select, the "..." placeholder also counts. For yesNo, the first value in
     * AnketaHelper.yesNoOdgovorToServer also counts. Required questions of other types are never
     * reported. Of the questions built by loadData, only name is required.
     */
    private boolean requiredQuestions() {
    	boolean result = false;

		for (AnketaQuestion anketaQuestion : anketaQuestions) {
            if (anketaQuestion.isRequired == 1
                    && StringUtil.isNullOrEmpty(anketaQuestion.odgovor)
                    && (anketaQuestion.type == AnketaQuestionEnum.text
                        || anketaQuestion.type == AnketaQuestionEnum.textarea
                        || anketaQuestion.type == AnketaQuestionEnum.integer
                        || anketaQuestion.type == AnketaQuestionEnum.decimal || anketaQuestion.type == AnketaQuestionEnum.phone)) {

                return result;
            }
            
            else if (anketaQuestion.isRequired == 1
                    && (StringUtil.isNullOrEmpty(anketaQuestion.odgovor) || anketaQuestion.odgovor.equals("..."))
                    && anketaQuestion.type == AnketaQuestionEnum.select) {

                return result;
            }
            else if (anketaQuestion.isRequired == 1
                    && (StringUtil.isNullOrEmpty(anketaQuestion.odgovor) || anketaQuestion.odgovor.equals(AnketaHelper.yesNoOdgovorToServer[0]))
                    && anketaQuestion.type == AnketaQuestionEnum.yesNo) {

                return result;
            }
		}

		result = true;
		return result;
    }

   /**
    * Builds the fixed list of client questions from the Lokacija, each carrying its id (used by
    * sendData), label, type and current answer. The status question is added only when statuses
    * are configured, and oib only when configuration allows editing it. For a new client with
    * network access, the geocoded address of gps replaces the stored street, city, state, zip and
    * country values, even with empty strings when the lookup fails or finds nothing.
    */
   private AnketaQuestion[] loadData(Lokacija l, String name, CStatusKupca[] sk) {
       ArrayList<AnketaQuestion> items = new ArrayList<AnketaQuestion>();

       AnketaQuestion aq;

       boolean isNetworkAvailable = ServiceStarter.isNetworkAvailable(getActivity());

       boolean showGeocoding = isNetworkAvailable && isNew;
       String city = "";
       String street = "";
       String number = "";
       String zip = "";
       String countryCode = "";
       String countryName = "";

       if (showGeocoding)
       {
	       Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
	       try
	       {
	    	   if (gps != null)
	    	   {
		           // One reverse-geocoding result is requested, and any exception leaves every
		           // geocoded part as an empty string.
		           List<Address> addresses = geoCoder.getFromLocation(gps.latitude, gps.longitude, 1);
		           if (addresses.size() > 0)
		           {
		        	   Address address = addresses.get(0);
		        	   if (!StringUtil.isNullOrEmpty(address.getLocality()))
		        	   {
		        		   city = address.getLocality();
		        	   }
		        	   if (!StringUtil.isNullOrEmpty(address.getThoroughfare()))
		        	   {
		        		   street = address.getThoroughfare();
		        	   }
		        	   if (!StringUtil.isNullOrEmpty(address.getSubThoroughfare()))
		        	   {
		        		   number = address.getSubThoroughfare();
		        	   }
		        	   if (!StringUtil.isNullOrEmpty(address.getPostalCode()))
		        	   {
		        		   zip = address.getPostalCode();
		        	   }
		        	   if (!StringUtil.isNullOrEmpty(address.getCountryCode()))
		        	   {
		        		   countryCode = address.getCountryCode();
		        	   }
		        	   if (!StringUtil.isNullOrEmpty(address.getCountryName()))
		        	   {
		        		   countryName = address.getCountryName();
		        	   }
		           }
	    	   }
	       }
	       catch(Exception ex)
	       {
	    	   ex.printStackTrace();
	       }
       }

       // name
       aq = new AnketaQuestion();

       aq.id = "name";
       aq.isRequired = 1;
       aq.odgovor = l.naziv;
       // A name passed in the arguments overrides the stored name.
       if(!StringUtil.isNullOrEmpty(name)){
    	   aq.odgovor = name;
       }
       aq.pitanje = getString(R.string.client_form_name) ;
       // The sort key is the zero-padded position: the first question gets "000" and the second
       // "001", so string order follows insertion order up to 999 questions.
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;

       items.add(aq);

       // client status options
       if(sk != null && sk.length > 0) {
       	// first element is '...' for null answer
           String[] data = new String[sk.length + 1];
           for(int i = 1; i < data.length; i++) {
               data[i] = sk[i - 1].naziv;
           }
           data[0] = "..."; // null answer !!!

           aq = new AnketaQuestion();

           aq.id = "status";
           aq.isRequired = 0;
           // The answer is the status name that ConfigHelper finds for the stored id; the spinner
           // is later matched against the option texts.
           aq.odgovor = ConfigHelper.getStatusKupcaById(l.statusKupcaId, sk);
           aq.pitanje = getString(R.string.client_form_status);
           aq.sort = String.format("%03d", items.size());
           aq.type = AnketaQuestionEnum.select;
           aq.options = data;

           items.add(aq);
       }
       
       // street address (defaulted from geocoder)       
       aq = new AnketaQuestion();

       aq.id = "street";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.streetAddress;
       aq.pitanje = getString(R.string.client_form_street) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;
       
       if (showGeocoding)
       {
    	   aq.odgovor = getAddress(street, number);
       }

       items.add(aq);

       // city name (defaulted from geocoder)
       aq = new AnketaQuestion();

       aq.id = "city";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.city;
       aq.pitanje = getString(R.string.client_form_city) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;
       
       if (showGeocoding)
       {
    	   aq.odgovor = city;
       }

       items.add(aq);

       // state (defaulted from geocoder)
       aq = new AnketaQuestion();

       aq.id = "state";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.state;
       aq.pitanje = getString(R.string.client_form_state) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;
       
       if (showGeocoding)
       {
    	   aq.odgovor = countryName;
       }

       items.add(aq);

       // zip (defaulted from geocoder)
       aq = new AnketaQuestion();

       aq.id = "zip";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.zip;
       aq.pitanje = getString(R.string.client_form_zip) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;
       
       if (showGeocoding)
       {
    	   aq.odgovor = zip;
       }

       items.add(aq);

       // zipEx
       aq = new AnketaQuestion();

       aq.id = "zipEx";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.zipEx;
       aq.pitanje = getString(R.string.client_form_zip_e) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;

       items.add(aq);

       // country (defaulted from geocoder)
       aq = new AnketaQuestion();

       aq.id = "country";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.country;
       aq.pitanje = getString(R.string.client_form_country) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;
       
       if (showGeocoding)
       {
    	   aq.odgovor = countryCode;
       }

       items.add(aq);

       // oib
	   if (ConfigHelper.isKupacEditOIB()) {
        aq = new AnketaQuestion();

        aq.id = "oib";
        aq.isRequired = 0;
        aq.odgovor = l.kontakt.oib;
        aq.pitanje = getString(R.string.client_form_oib) ;
        aq.sort = String.format("%03d", items.size());
        aq.type = AnketaQuestionEnum.text;

        items.add(aq);
	   }

       // email
       aq = new AnketaQuestion();

       aq.id = "email";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.email;
       aq.pitanje = getString(R.string.client_form_email) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.email;

       items.add(aq);

       // website
       aq = new AnketaQuestion();

       aq.id = "website";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.webSite;
       aq.pitanje = getString(R.string.client_form_web) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.uri;

       items.add(aq);

       // contact name
       aq = new AnketaQuestion();

       aq.id = "contactName";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.contactName;
       aq.pitanje = getString(R.string.contact_name) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;

       items.add(aq);

       // title
       aq = new AnketaQuestion();

       aq.id = "contactTitle";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.contactTitle;
       aq.pitanje = getString(R.string.contact_title) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.text;

       items.add(aq);

       // phone
       aq = new AnketaQuestion();

       aq.id = "phone";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.phone;
       aq.pitanje = getString(R.string.client_form_phone) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.phone;

       items.add(aq);

       // cell/mobile
       aq = new AnketaQuestion();

       aq.id = "mobile";
       aq.isRequired = 0;
       aq.odgovor = l.kontakt.mobile;
       aq.pitanje = getString(R.string.client_form_cell) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.phone;

       items.add(aq);

       // note
       aq = new AnketaQuestion();

       aq.id = "note";
       aq.isRequired = 0;
       // Uses the contact's note when it has one, and otherwise falls back to the location's
       // napomena.
       aq.odgovor = StringUtil.isNullOrEmpty(l.kontakt.note) ? l.napomena : l.kontakt.note;
       aq.pitanje = getString(R.string.client_form_note) ;
       aq.sort = String.format("%03d", items.size());
       aq.type = AnketaQuestionEnum.textarea;

       items.add(aq);

       return items.toArray(new AnketaQuestion[items.size()]);
   }
    
    
    /**
     * Produces one string per question row, in view order, for saving state. Text-like rows store
     * their text. A spinner stores its selected item id, or "0" when nothing is selected.
     * Product-list and photo rows store answerData, and any other row stores the text of its
     * answer field. The count and order must match what fillWithStringArrayList consumes.
     */
    private ArrayList<String> createStringArrayList() {
    	
       ArrayList<String> values = new ArrayList<String>();
       // Serialize values from the question views
       for (int i=0;i<layoutQuestions.getChildCount(); i++) {
           View v = layoutQuestions.getChildAt(i);
           QuestionItem qi = (QuestionItem) v.getTag();
           if (qi != null) {
               if ((qi.questionType == QuestionItem.QuestionType.SINGLE_LINE)||(qi.questionType == QuestionItem.QuestionType.MULTI_LINE)
            		   ||(qi.questionType == QuestionItem.QuestionType.DECIMAL)||(qi.questionType == QuestionItem.QuestionType.INTEGER))
               {
            	   // store value from textbox
            	   EditText text = (EditText) qi.layout.findViewById(R.id.answer);               	   
          		   values.add(text.getText().toString());               	              	   	                             	   
               }
               else if (qi.questionType == QuestionItem.QuestionType.SPINNER) 
               {
            	   // store position of selected option (spinner)
            	   Spinner spin =  (Spinner) qi.layout.findViewById(R.id.answer_spinner);
                   if(spin.getSelectedItemPosition() != Spinner.INVALID_POSITION){
                       values.add(String.valueOf(spin.getSelectedItemId()));
                   }else{
                       values.add("0");
                   }
               }
               else if (qi.questionType == QuestionItem.QuestionType.PRODUCT_LIST)
        	   {          	   
	        	   values.add(qi.answerData);                 
        	   } 
               else if (qi.questionType == QuestionItem.QuestionType.PHOTO)
        	   {          	   
	        	   values.add(qi.answerData);                 
        	   } 
               else  
               {
                   EditText text = (EditText) qi.layout.findViewById(R.id.answer);
                   values.add(text.getText().toString());
        	   }        		   
           } 
        }
       
       return values;
    }
    
    /**
     * Walks the rows in the same order, with a counter j that advances once per question row. It
     * therefore lines up with createStringArrayList only when the rows are rebuilt from the same
     * sorted questions, as onActivityCreated does. A negative spinner value selects position 0.
     */
    private void fillWithStringArrayList(ArrayList<String> values) {
       // called on orientation change 
       int j=0;
    	
       for (int i=0;i<layoutQuestions.getChildCount(); i++) {
           View v = layoutQuestions.getChildAt(i);
           QuestionItem qi = (QuestionItem) v.getTag();
           if (qi != null) {
               if ((qi.questionType == QuestionItem.QuestionType.SINGLE_LINE)||(qi.questionType == QuestionItem.QuestionType.MULTI_LINE)
            		   ||(qi.questionType == QuestionItem.QuestionType.DECIMAL)||(qi.questionType == QuestionItem.QuestionType.INTEGER))
               {
            	   // put value into textbox
            	   EditText text = (EditText) qi.layout.findViewById(R.id.answer);               	   
          		   text.setText(values.get(j));                           		            		   
          		   j++;
               }
               else if (qi.questionType == QuestionItem.QuestionType.SPINNER) 
               {
            	   Spinner spin =  (Spinner) qi.layout.findViewById(R.id.answer_spinner);
                   if(StringUtil.parseInt(values.get(j))>=0){
                       spin.setSelection(StringUtil.parseInt(values.get(j)));
                   } else {
                       spin.setSelection(0);
                   }

          		   j++;         		   
               }
               else if (qi.questionType == QuestionItem.QuestionType.PRODUCT_LIST)
        	   {  
            	   // The row view itself is the product-list EditText. Its JSON answer is parsed
            	   // and shown as readable text, and a parse failure clears both the text and
            	   // answerData.
            	   EditText text = (EditText) layoutQuestions.getChildAt(i);
	        	   qi.answerData=values.get(j);
	        	   try {
                       text.setText(AnketaHelper.anketaQuestionProductListToString(SPJsonReader.parseAnketaQuestionProductArray(values.get(j))));
                   } catch (JSONException e) {
                       qi.answerData=null;
                       text.setText("");
                   }
	               j++;                           	      
        	   } 
               else
               {
                   EditText text = (EditText) qi.layout.findViewById(R.id.answer);
                   text.setText(values.get(j));                           
                   j++;          		   
        	   }        		   
           } 
        }    	    	
        
    }
    
    
    /**
     * For each question row, takes the first answer with non-empty odgovor whose pitanje equals
     * the row label ignoring case, and writes it in a form suited to the row's type. Empty answers
     * are skipped, so their rows keep whatever clearAnswers left. A spinner selects every option
     * equal to the trimmed answer, so with duplicate options the last match wins. A match on a
     * type without a branch keeps searching the remaining answers.
     */
    private void fillDataFromAnswers(AnketaQuestion[] data) {
		for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem qi = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				if (qi != null) {
					for (AnketaQuestion aq : data) {
						if (!StringUtil.isNullOrEmpty(aq.odgovor) && aq.pitanje.equalsIgnoreCase(qi.question)) {
							if ((qi.questionType == QuestionItem.QuestionType.SINGLE_LINE) 
									|| (qi.questionType == QuestionItem.QuestionType.MULTI_LINE)
									|| (qi.questionType == QuestionItem.QuestionType.DECIMAL) 
									|| (qi.questionType == QuestionItem.QuestionType.INTEGER)) {
								EditText text = (EditText) qi.layout.findViewById(R.id.answer);
								text.setText(aq.odgovor);
								break;
							} else if (qi.questionType == QuestionItem.QuestionType.SPINNER) {
								Spinner spin = (Spinner) qi.layout.findViewById(R.id.answer_spinner);
								for (int j = 0; j < spin.getCount(); j++) {
									if (aq.odgovor.trim().equals(spin.getItemAtPosition(j).toString().trim())) {
										spin.setSelection(j);
									}
								}
								break;
							} else if (qi.questionType == QuestionItem.QuestionType.DATE) {
								EditText text = (EditText) qi.layout.findViewById(R.id.answer);
								text.setText(aq.odgovor);
								break;
							} else if (qi.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
								EditText text = (EditText) layoutQuestions.getChildAt(i);
								try {
									text.setText(AnketaHelper.anketaQuestionProductListToString(SPJsonReader.parseAnketaQuestionProductArray(aq.odgovor)));
									qi.answerData = aq.odgovor;
								} catch (JSONException e) {
									text.setText("");
									qi.answerData = null;
								}
								break;
							}	
						}
					}
				}
			}
		}
    }

    /**
     * Resets every question row to empty. A spinner goes back to position 0, which is the
     * placeholder. For a photo row, the photo file on disk is deleted when its Foto record exists
     * and the file is present, so this cannot be undone from the form.
     */
    private void clearAnswers() {
    	for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem qi = (QuestionItem) layoutQuestions.getChildAt(i).getTag();
				if (qi != null) {
					if ((qi.questionType == QuestionItem.QuestionType.SINGLE_LINE) 
							|| (qi.questionType == QuestionItem.QuestionType.MULTI_LINE)
							|| (qi.questionType == QuestionItem.QuestionType.DECIMAL) 
							|| (qi.questionType == QuestionItem.QuestionType.INTEGER)) {
						EditText text = (EditText) qi.layout.findViewById(R.id.answer);
						text.setText("");

					} else if (qi.questionType == QuestionItem.QuestionType.SPINNER) {
						Spinner spin = (Spinner) qi.layout.findViewById(R.id.answer_spinner);
						spin.setSelection(0);

					} else if (qi.questionType == QuestionItem.QuestionType.DATE) {
						EditText text = (EditText) qi.layout.findViewById(R.id.answer);
						text.setText("");

					} else if (qi.questionType == QuestionItem.QuestionType.PHOTO) {
                        if(!StringUtil.isNullOrEmpty(qi.answerData)) {
                            Foto f = Application.getDbHandler().getFoto(null, qi.answerData);
                            if(f != null && FileHelper.isFileAvailable(f.filePath)) {
                                File file = new File(f.filePath);
                                file.delete();
                            }
                        }
						qi.answerData = null;
                        AnketaHelper.showPicture(qi.layout, null);
					} else if (qi.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
						EditText text = (EditText) layoutQuestions.getChildAt(i);
						text.setText("");
						qi.answerData = "";

					}
				}
			}
		}
    }
    
    
    /**
     * Shows the per-row required marker for each required row that is still unanswered and hides
     * it for answered ones, then toggles the form-wide notice. Rows that are not required are left
     * untouched. A spinner counts as unanswered at position 0, the placeholder, or with no
     * selection. The notice is only updated once getView() is non-null.
     */
    private void checkRequired() {
    	boolean requiredMissing = false;	  	
    	for (int i = 0; i < layoutQuestions.getChildCount(); i++) {
			if (layoutQuestions.getChildAt(i).getTag() instanceof QuestionItem) {
				QuestionItem qi = (QuestionItem) layoutQuestions.getChildAt(i).getTag();

				if (qi != null) {
					if ((qi.isRequired == 1)	&& ((qi.questionType == QuestionItem.QuestionType.SINGLE_LINE)
							|| (qi.questionType == QuestionItem.QuestionType.MULTI_LINE)
							|| (qi.questionType == QuestionItem.QuestionType.DECIMAL) 
							|| (qi.questionType == QuestionItem.QuestionType.INTEGER))) {
						EditText text = (EditText) qi.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {							
							ViewHelper.setVisibility(qi.layout, R.id.required, View.VISIBLE);			
							
							requiredMissing = true;
						} else {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.GONE);	

						}

					} else if ((qi.isRequired == 1)	&& qi.questionType == QuestionItem.QuestionType.SPINNER) {
						Spinner spin = (Spinner) qi.layout.findViewById(R.id.answer_spinner);
						if (spin.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
							if (spin.getSelectedItemPosition() == 0) {
								ViewHelper.setVisibility(qi.layout, R.id.required, View.VISIBLE);
							
								requiredMissing = true;
							} else {
								ViewHelper.setVisibility(qi.layout, R.id.required, View.GONE);

							}

						} else {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.VISIBLE);

							requiredMissing = true;
						}
					} else if ((qi.isRequired == 1)	&& qi.questionType == QuestionItem.QuestionType.DATE) {
						EditText text = (EditText) qi.layout.findViewById(R.id.answer);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.VISIBLE);

							requiredMissing = true;
						} else {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.GONE);

						}

					} else if ((qi.isRequired == 1)	&& qi.questionType == QuestionItem.QuestionType.PRODUCT_LIST) {
						// Product-list rows are checked on the row view itself, which is the
						// EditText.
						EditText text = (EditText) layoutQuestions.getChildAt(i);
						if (StringUtil.isNullOrEmpty(text.getText().toString())) {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.VISIBLE);

							requiredMissing = true;
						} else {
							ViewHelper.setVisibility(qi.layout, R.id.required, View.GONE);

						}
					}
				}
			}
		}
    	if (getView() != null)
    	{
	    	TextView t = (TextView) getView().findViewById(R.id.textViewRequred);
	    	if(requiredMissing)  {
	            t.setVisibility(View.VISIBLE);
	        } else {
	            t.setVisibility(View.GONE);
	        }
    	}
    }
    
    /**
     * The first onItemSelected for each spinner only sets its initalized flag, so the initial
     * selection does not count as an edit. Later selections recheck required fields and set
     * changed.
     */
    private final AdapterView.OnItemSelectedListener mSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	if (parent.getTag() instanceof QuestionItem)
        	{
	        	if (((QuestionItem)parent.getTag()).initalized)
	        	{
		        	checkRequired();
	        		changed = true;
	        	}
	        	else
	        	{
	        			((QuestionItem)parent.getTag()).initalized = true;
	        	}
        	}
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        	if (parent.getTag() instanceof QuestionItem)
			{
        		checkRequired();
			}
        }
    };
    
    private final TextWatcher watcherTextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Every edit in a watched field rechecks required fields and marks the form changed.
			checkRequired();
			changed = true;
		}
	};
   
    /**
     * Called by the host to save. It returns null and shows a warning when a required answer is
     * missing. Otherwise it copies the answers into lokacija and its contact, saves them, records
     * a new-client or update-client Dogadjaj whose extra is the contact JSON plus name and tags,
     * and starts the write sync. The returned list holds the client id,
     * locationChangedOrAlreadyInDb and gpsIsNull as strings.
     */
    public ArrayList<String> sendData()
    {
        // The current view values must be copied into anketaQuestions before validation and
        // mapping, or the answers from load time would be used.
        anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions, layoutQuestions);
        ArrayList <String> returnList;
        if(!requiredQuestions()){
            Toast.makeText(getActivity(), getString(R.string.poll_required_warning), Toast.LENGTH_SHORT).show();
            returnList = null;
        }
        else
        {
            lokacija.naziv = getAnketaQuestionFromId(anketaQuestions,"name").odgovor;
            lokacija.napomena = getAnketaQuestionFromId(anketaQuestions,"note").odgovor;

            AnketaQuestion stK = getAnketaQuestionFromId(anketaQuestions,"status");

            // Finds the chosen option's index: index 0, the placeholder, gives no status, and
            // index i gives statusKupca[i - 1].id. For example, choosing "B" in ["...", "A", "B"]
            // stores statusKupca[1].id.
            if (stK != null && (stK.options != null && stK.options.length > 0 && stK.odgovor != null)) {
                for (int i = 0; i < stK.options.length; i++) {
                    if (stK.options[i].equals(stK.odgovor)) {
                        if (i > 0) {
                            lokacija.statusKupcaId = statusKupca[i - 1].id;
                        }
                        else
                        {
                            lokacija.statusKupcaId = null;
                        }
                    }
                }
            }
            else
            {
                lokacija.statusKupcaId = null;
            }

            // -1 stands for no value. getAnketaQuestionFromId never returns null, so a missing
            // question does not throw here.
            lokacija.rabat = StringUtil.isNullOrEmpty(getAnketaQuestionFromId(anketaQuestions,"discount").odgovor) ? -1 : StringHelper.parseDouble(getAnketaQuestionFromId(anketaQuestions,"discount").odgovor);
            lokacija.rokPlacanja = StringUtil.isNullOrEmpty(getAnketaQuestionFromId(anketaQuestions,"dueDays").odgovor)? -1 : StringHelper.parseInt(getAnketaQuestionFromId(anketaQuestions,"dueDays").odgovor);

            // When this question is absent or unanswered, the else branch applies: a single
            // configured payment method is chosen automatically, otherwise the id is null.
            AnketaQuestion npK = getAnketaQuestionFromId(anketaQuestions,"paymentMethod");

            if (npK != null && (npK.options != null && npK.options.length > 0 && npK.odgovor != null)) {
                for (int i = 0; i < npK.options.length; i++) {
                    if (npK.options[i].equals(npK.odgovor)) {
                        if (i > 0) {
                            lokacija.nacinPlacanjaId = naciniPlacanja[i].id;
                        }
                        else
                        {
                            lokacija.nacinPlacanjaId = null;
                        }
                    }
                }
            }
            else
            {
            	CNaciniPlacanja[] metode = ConfigHelper.getNaciniPlacanja();
            	if (metode != null && metode.length == 1)
            	{
            		lokacija.nacinPlacanjaId = metode[0].id;
            	}
            	else
            	{
            		lokacija.nacinPlacanjaId = null;
            	}
            }

            lokacija.kontakt.streetAddress = getAnketaQuestionFromId(anketaQuestions,"street").odgovor;
            lokacija.kontakt.city = getAnketaQuestionFromId(anketaQuestions,"city").odgovor;
            lokacija.kontakt.zip = getAnketaQuestionFromId(anketaQuestions,"zip").odgovor;
            lokacija.kontakt.zipEx = getAnketaQuestionFromId(anketaQuestions,"zipEx").odgovor;
            lokacija.kontakt.state = getAnketaQuestionFromId(anketaQuestions,"state").odgovor;
            lokacija.kontakt.country = getAnketaQuestionFromId(anketaQuestions,"country").odgovor;
            lokacija.kontakt.oib = getAnketaQuestionFromId(anketaQuestions,"oib").odgovor;
            lokacija.kontakt.email = getAnketaQuestionFromId(anketaQuestions,"email").odgovor;
            lokacija.kontakt.contactName = getAnketaQuestionFromId(anketaQuestions,"contactName").odgovor;
            lokacija.kontakt.contactTitle = getAnketaQuestionFromId(anketaQuestions,"contactTitle").odgovor;
            lokacija.kontakt.phone = getAnketaQuestionFromId(anketaQuestions,"phone").odgovor;
            lokacija.kontakt.mobile = getAnketaQuestionFromId(anketaQuestions,"mobile").odgovor;
            lokacija.kontakt.note = getAnketaQuestionFromId(anketaQuestions,"note").odgovor;
            lokacija.kontakt.webSite = getAnketaQuestionFromId(anketaQuestions,"website").odgovor;
            lokacija.kontakt.discount = lokacija.rabat;
            lokacija.kontakt.dueDays = lokacija.rokPlacanja;
            lokacija.kontakt.paymentId = lokacija.nacinPlacanjaId;
            lokacija.kontakt.statusKupcaId = lokacija.statusKupcaId;
            // Joins the address parts, skipping empty ones after the street. For example, street
            // "12 Main St", zip "10000", empty zipEx, city "Town", empty state and country "US"
            // give "12 Main St, 10000, Town, US".
            lokacija.adresa1 = lokacija.kontakt.streetAddress + addString(lokacija.kontakt.zip) + addString(lokacija.kontakt.zipEx) + addString(lokacija.kontakt.city) + addString(lokacija.kontakt.state) + addString(lokacija.kontakt.country);

            if(isNew){

                // Only new clients get these defaults, including the search text built from name
                // and address.
                lokacija.aktivan = 1;
                lokacija.blokiran = 0;
                lokacija.sort = "000000000";
                lokacija.search = lokacija.naziv + " " + lokacija.adresa1;
            }
            // A new client always gets the current location. An existing client gets it only after
            // a map tap or when it already had a position, so an existing client without a
            // position keeps none.
            if (isNew) {
                lokacija.setLocation(location.latitude, location.longitude);                
            } else if(locationChangedOrAlreadyInDb) {
                lokacija.setLocation(location.latitude, location.longitude);
            }

            lokacija.save(Application.getDbHandler());

            Dogadjaj d = new Dogadjaj();
            d.init();
            // The event records the device fix at save time, which can differ from the client's
            // chosen position.
            d.gps = BrabetixApplication.getLocation();
            if (isNew) {
                d.tip = DogadjajTypeEnum.noviKupac;
            } else {
                d.tip = DogadjajTypeEnum.updateKupac;
            }
            d.lokacijaId = lokacija.id;
            d.status = 1;

            JSONObject jo = null;
            // The contact sent in the event carries the chosen position even when lokacija's own
            // position was not updated above.
            lokacija.kontakt.latitude = location.latitude;
            lokacija.kontakt.longitude = location.longitude;

            jo = SPJsonWriter.ContactToJSONObject(lokacija.kontakt);

            try {
                assert jo != null;
                jo.put("name", lokacija.naziv);
                jo.put("tags", lokacija.tags == null ? JSONObject.NULL : lokacija.tags);
            } catch (JSONException e) {
                // A JSON error goes to the application exception handler, and the event is still
                // saved.
                Application.getExceptionHandler().handle(e);
            }

            d.extra = jo.toString();

            Application.getDbHandler().saveDogadjaj(null, d);
            // Started after the event is saved, so the sync can pick up the new event.
            StartServerWriteService();

            returnList = new ArrayList<String>();
            returnList.add(0, lokacija.id);
            returnList.add(1, String.valueOf(locationChangedOrAlreadyInDb));
            returnList.add(2, String.valueOf(gpsIsNull));

        }
        return returnList;

    }

	/**
	 * Asks ServiceStarter to run the write sync, which is how the saved event leaves the device.
	 */
	private void StartServerWriteService()
	{		
		ServiceStarter s = new ServiceStarter(getActivity());
		s.startWriteSync();
	}

	/**
	 * Prefixes a non-empty part with a comma and space, so "Town" becomes ", Town"; null or empty
	 * gives "".
	 */
	private String addString(String add) {
		return StringUtil.isNullOrEmpty(add) ? "" : ", " + add;
	}

	/**
	 * Reports whether a text edit or a spinner selection happened since the form was loaded or
	 * restored.
	 */
	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * Linear search by id that skips null entries. When no question has the id, a new
	 * AnketaQuestion is returned, so callers can read odgovor without a null check.
	 */
	private AnketaQuestion getAnketaQuestionFromId(AnketaQuestion[] q, String id) {
		for (AnketaQuestion question : q) {
			if (question != null)
				if (question.id.equals(id))
					return question;
		}
		
		return new AnketaQuestion();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the nearby-places request (code 1) with RESULT_OK is handled, and the chosen place
        // arrives as the "result" extra.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            NearbyPlaces result = data.getParcelableExtra("result");
            if(result != null)
                fillFormFromNearbyPlace(result);
        }

    }

    /**
     * Copies the place into the matching answers, then clears and refills every field from
     * anketaQuestions. The answers are first taken from the views, so fields the place does not
     * set keep the text currently shown.
     */
    private void fillFormFromNearbyPlace(NearbyPlaces nearbyPlaces) {
        anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions, layoutQuestions);

        for(AnketaQuestion anketaQuestion: anketaQuestions){
            if(anketaQuestion.id.equals("name"))
                anketaQuestion.odgovor = nearbyPlaces.name;
            if(anketaQuestion.id.equals("street"))
                anketaQuestion.odgovor = nearbyPlaces.street;
            if(anketaQuestion.id.equals("city"))
                anketaQuestion.odgovor = nearbyPlaces.city;
            if(anketaQuestion.id.equals("zip"))
                anketaQuestion.odgovor = nearbyPlaces.postalCode;
            if(anketaQuestion.id.equals("country"))
                anketaQuestion.odgovor = nearbyPlaces.country;
            if(anketaQuestion.id.equals("website"))
                anketaQuestion.odgovor = nearbyPlaces.website;
            if(anketaQuestion.id.equals("phone"))
                anketaQuestion.odgovor = nearbyPlaces.phone;
        }
        // clearAnswers also deletes the files of photo rows, and fillDataFromAnswers has no photo
        // branch, so photo answers are not restored by this refill.
        clearAnswers();
        fillDataFromAnswers(anketaQuestions);

        if(mapsAvailable){
            // The place's gps string has the form "lat,lon"; "45.81,15.97" becomes LatLng(45.81,
            // 15.97). Without a map, location keeps its previous value.
            String[] latLon = nearbyPlaces.gps.split(",");
            LatLng latLng = new LatLng(Double.valueOf(latLon[0]), Double.valueOf(latLon[1]));
            MapHelper.showLocation(googleMap, latLng, true, false, ZoomLevel.zoom_current);
            // locationChangedOrAlreadyInDb is not set here; the nearby button is shown only for
            // new clients, and sendData always saves a new client's location.
            location = latLng;
        }


    }


    public String getNameOfClient() {
        // Reads the current view values first, so the name returned is the one shown in the form
        // now.
        anketaQuestions = AnketaHelper.fillAnswers(anketaQuestions, layoutQuestions);
        return getAnketaQuestionFromId(anketaQuestions,"name").odgovor;

    }
}
