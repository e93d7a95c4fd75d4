/*
 * Shows one client location's details: header, contact rows, tags, an embedded map preview and
 * extra-info survey sections, all read from the local database by the "LokacijaId" argument.
 * onActivityCreated drives setup: it loads the Lokacija, configures the map or a Google Play
 * fallback, builds the screen through setupScreen, and resolves coordinates from the stored GPS
 * string, else a geocoded address, else the device's last location. It then starts one loader per
 * extra-info section; finished sections are redrawn from the extraDataLoaded flags, which survive
 * recreation through onSaveInstanceState. Edits go out through startActivityForResult with
 * REQUEST_TAGS, 122 and 124, and onActivityResult refreshes the matching part of the screen.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CStatusKupca;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.ZoomLevel;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.ExtraInfo;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.AnketaHelper;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.MapHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.ITitleChanged;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.TitleHelper;
import com.brabetix.android.ui.util.view.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement ITitleChanged, which onAttach enforces; the fragment also
 * implements it itself by setting the action bar title.
 */
public class ClientInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<ExtraInfo>,
        ITitleChanged {
    private static final int REQUEST_TAGS = 1;
    Lokacija lokacija = null;
    String lokacijaId;
    boolean fromReport = false;
    /**
     * The inflated root is held in a static field, so it is shared across instances of this
     * fragment; onCreateView detaches it from any earlier parent before reuse.
     */
    private static View v;
    /**
     * One ExtraInfo per shown extra-info section, in screen order. Loader ids and extraDataLoaded
     * indexes are positions in this list, so both must keep the same length and order.
     */
    ArrayList<ExtraInfo> extraData = null;
    boolean[] extraDataLoaded = null;

    ITitleChanged mListener;

    private GPS gps = new GPS();
    /**
     * Read when the map is tapped; assigned at the end of onActivityCreated from the resolved
     * latitude and longitude.
     */
    private LatLng location = new LatLng(0, 0);
    private double latitude;
    private double longitude;
    private ZoomLevel zoomLevel;
    private GoogleMap googleMap;
    /**
     * Set by searchForUserLocation when no device location exists, and passed on to
     * MapHelper.showLocation.
     */
    private boolean gpsIsNull;
    private boolean displayMarker = true;
    private boolean mapsAvailable = true;

    private ArrayList<TagFilter> tagFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation below throws, the catch leaves v as the previous root. It is detached first
        // because a view that still has a parent cannot be added to another container.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }
        // Inflate
        try {
            // attachToRoot is false; the framework adds the returned view to the container itself.
            v = inflater.inflate(R.layout.client_info, container, false);
        } catch (InflateException e) {

        }


        final ScrollView mainScrollView = v.findViewById(R.id.scrollClient);

        // The transparent image sits over the map; its touch listener keeps the scroll view from
        // stealing map gestures.
        ImageView transparentImageView = v.findViewById(R.id.transparent_image);

        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    // Returning false lets the down event reach the views below, such as the map,
                    // while the scroll view is told not to intercept.
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    // Lifting the finger hands interception back to the scroll view, and the up
                    // event is consumed.
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        mainScrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    // Repeated on every move so the scroll view stays out for the whole drag over
                    // the map.
                    case MotionEvent.ACTION_MOVE:
                        mainScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On first creation the values come from the arguments; after recreation they come from
        // the saved state, including the loaded flags and tags.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null && b.containsKey("LokacijaId"))
                lokacijaId = b.getString("LokacijaId");
            fromReport = b.getBoolean("FromReport");
        } else {
            lokacijaId = savedInstanceState.getString("LokacijaId");
            fromReport = savedInstanceState.getBoolean("FromReport");
            extraDataLoaded = savedInstanceState.getBooleanArray("extraDataLoaded");
            tagFilter = savedInstanceState.getParcelableArrayList("tagFilter");
        }

        // Every later step reads lokacija, so it must be loaded before the map listener,
        // setupScreen and the GPS handling.
        lokacija = Lokacija.get2(Application.getDbHandler(), lokacijaId);
        // Rebuilt from the location's comma-separated tags string, replacing any list restored
        // from saved state.
        tagFilter = loadTagFilter(lokacija);

        MapFragment frgMap = MapHelper.getMapFragment(this, R.id.client_info_map);
        googleMap = frgMap.getMap();

        // A null map is treated as maps unavailable: the map container is hidden, and a button is
        // shown that sends the Google Play services error intent.
        if (googleMap == null) {
            v.findViewById(R.id.rl_map_layout_client_info).setVisibility(View.GONE);
            v.findViewById(R.id.no_google_play_layout).setVisibility(View.VISIBLE);
            Button btnUpdateGooglePlay = v.findViewById(R.id.btn_update_google_play);
            btnUpdateGooglePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The pending intent comes from GooglePlayServicesUtil; if it was
                        // cancelled, the click does nothing.
                        GooglePlayServicesUtil.getErrorPendingIntent(2, getActivity(), 0).send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            });

            mapsAvailable = false;
        }

        // With a map present, tapping it opens the full map screen for just this client, and all
        // gestures are disabled so the embedded map acts as a static preview.
        if (mapsAvailable) {
            getView().findViewById(R.id.rl_map_layout_client_info).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_google_play_layout).setVisibility(View.GONE);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {

                    // Starts Display Maps.
                    Intent intent = new Intent("com.brabetix.android.SHOW_MAP_CLIENTS");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showingOnlyOne", true);
                    // location and displayMarker are read when the click happens, so they carry
                    // the coordinates resolved later in onActivityCreated, not the initial (0,0).
                    bundle.putDouble("Latitude", location.latitude);
                    bundle.putDouble("Longitude", location.longitude);
                    bundle.putBoolean("DisplayMarker", displayMarker);
                    bundle.putString("ClientName", lokacija.naziv);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });


            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            UiSettings ui = googleMap.getUiSettings();
            ui.setScrollGesturesEnabled(false);
            ui.setAllGesturesEnabled(false);
        }
        // Called with dataLoaded false, so sections first appear without their edit action; it
        // also fills extraData, which the flag array and loaders below depend on.
        setupScreen(lokacija, false);

        // Defaults are current zoom and a visible marker; the fallbacks below may change all
        // three.
        zoomLevel = ZoomLevel.zoom_current;
        gpsIsNull = false;
        displayMarker = true;

        // LOKACIJA GPS Handling
        latitude = StringUtil.getLatitude(lokacija.gps);
        longitude = StringUtil.getLongitude(lokacija.gps);

        // Fallback chain for missing coordinates: geocode adresa1, or adresaKupac when adresa1 is
        // empty; if there is no address, no network or no match, use the device location.
        if (latitude == 0 && longitude == 0) {

            displayMarker = false;
            String address = "";

            if (!StringUtil.isNullOrEmpty(lokacija.adresa1)) {
                address = lokacija.adresa1;
            } else {
                address = lokacija.adresaKupac;
            }
            if (!StringUtil.isNullOrEmpty(address)) {
                try {
                    //Check for Internet connection.
                    if (CommonFunctions.isNetworkAvailable(getActivity())) {
                        Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
                        // Asks for at most one match; an I/O failure throws and is caught below.
                        List<Address> addresses = geoCoder.getFromLocationName(address, 1);

                        if (!checkIfLocationListEmpty(addresses)) {
                            Address clientAddress = addresses.get(0);

                            // Ok Update Location.
                            latitude = clientAddress.getLatitude();
                            longitude = clientAddress.getLongitude();
                            displayMarker = true;

                            // Geocoded coordinates are written back in the same "lat;lon" form
                            // with status 1 and pushed by a write sync, so the next visit skips
                            // geocoding. For example, latitude 45.8 and longitude 15.97 are stored
                            // as "45.8;15.97".
                            lokacija.gps = latitude + ";" + longitude;
                            lokacija.status = 1;
                            lokacija.save(Application.getDbHandler());
                            new ServiceStarter(getActivity()).startWriteSync();

                        } else {
                            searchForUserLocation();
                        }
                    } else {
                        searchForUserLocation();
                    }
                } catch (Exception e) {
                    searchForUserLocation();
                }
            } else {
                searchForUserLocation();
            }
        }

        // With no stored, geocoded or device location, this stays at whatever a new GPS holds,
        // shown at earth zoom.
        location = new LatLng(latitude, longitude);
        if (mapsAvailable) {
            MapHelper.showLocation(googleMap, location, displayMarker, gpsIsNull, zoomLevel);
        }


        // On a fresh start every section begins unloaded. A restored array is reused as is, so its
        // length must match the number of sections setupScreen rebuilt.
        if (extraDataLoaded == null) {
            extraDataLoaded = new boolean[extraData.size()];
            for (int i = 0; i < extraDataLoaded.length; i++)
                extraDataLoaded[i] = false;
        }

        // Loader id i is the section's index in extraData. After recreation, initLoader reuses an
        // existing loader with that id and delivers its last result to onLoadFinished. The Bundle
        // is empty.
        if(hasExtraInfo()) {
            for (int i = 0; i < extraData.size(); i++) {
                Bundle bc = new Bundle();
                getLoaderManager().initLoader(i, bc, this);
            }
        }


        // hasTags checks the configured tag dictionary, not this location's own tags; with no
        // dictionary, unpaid users see the prompt for adding tags.
        if (hasTags()) {
            setSelectedTags();
        } else if (!CommonFunctions.isPaidUser()) {
            v.findViewById(R.id.tv_personal_add_tags_web).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true for null or for a list with no entries.
     */
    public boolean checkIfLocationListEmpty(List<Address> addresses) {
        return addresses == null || addresses.size() <= 0;
    }

    /**
     * Uses the app's last known device location. When there is none, a new GPS is used with earth
     * zoom and gpsIsNull set; otherwise the zoom is set to country level.
     */
    public void searchForUserLocation() {
        gps = BrabetixApplication.getLocation();

        if (gps == null) {
            gpsIsNull = true;
            gps = new GPS();
            zoomLevel = ZoomLevel.zoom_level_earth;
        } else {
            zoomLevel = ZoomLevel.zoom_level_country;
        }

        latitude = gps.latitude;
        longitude = gps.longitude;
    }

    /**
     * Splits on commas without trimming and marks every entry selected. For example "A,B" gives
     * two selected filters, A and B, and "A, B" gives A and " B". A null or empty string gives an
     * empty list.
     */
    private ArrayList<TagFilter> loadTagFilter(Lokacija l) {
        ArrayList<TagFilter> result = new ArrayList<>();
        if (!StringUtil.isNullOrEmpty(l.tags)) {
            String[] tagovi = l.tags.split(",");
            for (int i = 0; i < tagovi.length; i++) {
                TagFilter tf = new TagFilter();
                tf.naziv = tagovi[i];
                tf.selected = true;
                result.add(tf);
            }
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putString("LokacijaId", lokacijaId);
        outState.putBoolean("FromReport", fromReport);
        outState.putBooleanArray("extraDataLoaded", extraDataLoaded);
        outState.putParcelableArrayList("tagFilter", tagFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated has already created extraDataLoaded. Sections whose loader finished
        // are redrawn in their loaded form, and only the first one is drawn without a top divider.
        for (int i = 0; i < extraDataLoaded.length; i++)
            if (extraDataLoaded[i] == true) {
                addExtraData(extraData.get(i), true, i != 0);
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails early with a message naming the host activity.
            mListener = (ITitleChanged) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement ITitleChanged");
        }
    }

    /**
     * Rebuilds extraData from the templates of type extraInfo for lokacija.id. Only templates that
     * have questions get a section, so indexes count shown sections only. dataLoaded is passed
     * through to addExtraData.
     */
    private void setupScreen(final Lokacija l, boolean dataLoaded) {

        ViewHelper.setText(getView(), R.id.textClientName, l.naziv);
        ViewHelper.setText(getView(), R.id.textClientAddress, l.adresa1);

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.clientLayoutInfo);

        LinearLayout contactLayout = (LinearLayout) getView().findViewById(R.id.layoutContact);
        addContactInfo(l, contactLayout);

        LinearLayout tagsLayout = (LinearLayout) getView().findViewById(R.id.layoutTags);
        addTagsInfo(l, tagsLayout);


        SpDbHelper dbHandler = Application.getDbHandler();
        ArrayList<AnketaTransakcijaListView> data = dbHandler.getAnketaTemplateArrayList2(lokacija.id, AnketaTipEnum.extraInfo);

        extraData = new ArrayList<>();

        // When custom client info is off, extraData stays empty and no sections or loaders are
        // created.
        if(hasExtraInfo()) {
            for (AnketaTransakcijaListView al : data) {
                if (al.pitanja != null && al.pitanja.length > 0) {
                    al.pitanja = AnketaHelper.copyAnketaAnswersById(al.pitanja2, al.pitanja);
                    LinearLayout extraLayout = new LinearLayout(getActivity());
                    extraLayout.setOrientation(LinearLayout.VERTICAL);
                    extraLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    extraLayout.setBackgroundResource(R.color.white);

                    ExtraInfo exInfo = new ExtraInfo(extraLayout, al, lokacijaId);
                    // topDivider is false only for the first section, because extraData is still
                    // empty when it is drawn; the ExtraInfo is added to the list afterwards.
                    addExtraData(exInfo, dataLoaded, !extraData.isEmpty());

                    extraData.add(exInfo);
                    layout.addView(extraLayout);
                }
            }
        }
	}
	
	/**
	 * Clears and redraws the section on each call, so setupScreen, onLoadFinished, onResume and
	 * refreshFormData can all call it repeatedly. The open-form listener and the survey are passed
	 * to the title only when data is loaded and editing is allowed; mButtonOpenForm reads that
	 * survey back from the clicked view's tag.
	 */
	private void addExtraData(ExtraInfo exInfo, boolean dataLoaded, boolean topDivider) {
		exInfo.mLayout.removeAllViews();

        View title;

        if(!dataLoaded) {
            title = TitleHelper.getTitleEdit(getActivity(), exInfo.mAnketa.naziv, exInfo.mLayout, R.color.turqouise, false, true, null, null);
        }
        else if (editClientAllowed()) {
            title = TitleHelper.getTitleEdit(getActivity(), exInfo.mAnketa.naziv, exInfo.mLayout, R.color.turqouise, true, false, mButtonOpenForm, exInfo.mAnketa);
        }
        else {
            title = TitleHelper.getTitleEdit(getActivity(), exInfo.mAnketa.naziv, exInfo.mLayout, R.color.turqouise, false , false, null, null);
        }

        if(!topDivider)
            ViewHelper.setVisibility(title, R.id.dividerUpper, View.GONE);
        exInfo.mLayout.addView(title);

        // When the server read failed, a warning bar follows the title. The title's bottom divider
        // and the bar's top divider are hidden so that only one line separates them.
        if(exInfo.readFromServerFailed) {
            ViewHelper.setVisibility(title, R.id.dividerBottom, View.GONE);
            View warningView = TitleHelper.getWarningBar(getActivity(), getActivity().getString(R.string.client_extra_server_warning), exInfo.mLayout);
            ViewHelper.setVisibility(warningView, R.id.dividerUpper, View.GONE);
            exInfo.mLayout.addView(warningView);
        }

        RelativeLayout rl;
        TextView t;
        TextView t1;
        for(int i = 0; i < exInfo.mAnketa.pitanja.length; i++) {
        	AnketaQuestion aq = exInfo.mAnketa.pitanja[i];
        	
        	// Textarea questions use the extra_info_content3 layout; every other type uses
        	// extra_info_content.
        	if(aq.type == AnketaQuestionEnum.textarea)
        		rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.extra_info_content3, exInfo.mLayout, false);
        	else
        		rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.extra_info_content, exInfo.mLayout, false);
        
        	t = (TextView)rl.findViewById(R.id.textTitle);
            t.setText(aq.pitanje);
            t1 = (TextView)rl.findViewById(R.id.text);
            t1.setText(aq.odgovor);

            // A non-empty answer is classified by checkWithRegex. A matching row stores the answer
            // as its tag, shows an icon and becomes clickable, and the click handlers read that
            // tag.
            if (!StringUtil.isNullOrEmpty(aq.odgovor)) {
                ImageView img = (ImageView) rl.findViewById(R.id.imageRight);
                String regexAnswer = checkWithRegex(aq.odgovor);
                if (regexAnswer.equals("mail")) {
                    rl.setTag(aq.odgovor);
                    img.setImageResource(R.drawable.client_info_mail);
                    img.setVisibility(View.VISIBLE);
                    rl.setClickable(true);
                    rl.setOnClickListener(mButtonEmail);
                } else if (regexAnswer.equals("www")) {
                    rl.setTag(aq.odgovor);
                    img.setImageResource(R.drawable.client_info_url);
                    img.setVisibility(View.VISIBLE);
                    rl.setClickable(true);
                    rl.setOnClickListener(mButtonWeb);
                } else if (regexAnswer.equals("number")) {
                    rl.setTag(aq.odgovor);
                    img.setImageResource(R.drawable.client_info_phone);
                    img.setVisibility(View.VISIBLE);
                    rl.setClickable(true);
                    rl.setOnClickListener(mButtonPhone);
                }
            }
        	exInfo.mLayout.addView(rl);
        	// A 1-pixel divider goes between rows but not after the last one.
        	if(i < exInfo.mAnketa.pitanja.length - 1) {
        		View v = new View(getActivity());
        		ViewGroup.LayoutParams param  = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.MATCH_PARENT, 1);
        		v.setLayoutParams(param);
        		v.setBackgroundResource(R.drawable.list_divider);
        		exInfo.mLayout.addView(v);
        	}
        }
		
	}

    public static String checkWithRegex(String input) {

        String regex = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return "mail";
        } else {

            String regexWww = "(?:(?:http|https):\\/\\/)?([-a-zA-Z0-9.]{2,256}\\.[a-z]{2,4})\\b(?:\\/[-a-zA-Z0-9@:%_\\+.~#?&//=]*)?";
            Pattern patternWww = Pattern.compile(regexWww);
            Matcher matcherWww = patternWww.matcher(input);

            if (matcherWww.find()) {
                return "www";
            } else {

                String input2 = input.replaceAll("[^0-9+]", "");
                // Any run of six or more digits after stripping counts, so "12-34-56" gives
                // "123456" and is treated as a number.
                String regexNumber = "\\d{6,}"; // \\ is escape, \\d = 0-9 (at
                // least 6 numbers)
                Pattern patternNumber = Pattern.compile(regexNumber);
                Matcher matcherNumber = patternNumber.matcher(input2);

                if (matcherNumber.find()) {
                    return "number";
                }
            }
        }

        return "";
    }

    /**
     * The editTags button is looked up from the root view. It is shown only when editing is
     * allowed and the tag dictionary has entries.
     */
    private void addTagsInfo(Lokacija l, LinearLayout layout) {

        layout.setVisibility(View.VISIBLE);

        if (editClientAllowed()) {
            if(hasTags()){
                ViewHelper.setVisibility(layout.getRootView(), R.id.editTags, View.VISIBLE);
                ViewHelper.setClick(layout.getRootView(), R.id.editTags, mButtonEditTags);
            } else {
                ViewHelper.setVisibility(layout.getRootView(), R.id.editTags, View.GONE);
            }
        }
        else {
            ViewHelper.setVisibility(layout.getRootView(), R.id.editTags, View.GONE);
        }
    }

    /**
     * Clears and rebuilds the contact rows, so refreshClientData can call it again after an edit.
     * The status, location code and client code rows are conditional. Name, title, phone, mobile,
     * email, web and note rows are always added, even when empty, and become clickable only when
     * non-empty.
     */
    private void addContactInfo(Lokacija l, LinearLayout layout) {

        layout.removeAllViews();
        if (editClientAllowed()) {
            ViewHelper.setVisibility(layout.getRootView(), R.id.editClient, View.VISIBLE);
            ViewHelper.setClick(layout.getRootView(), R.id.editClient, mButtonEditClient);
        }
        else {
            ViewHelper.setVisibility(layout.getRootView(), R.id.editClient, View.GONE);
        }
        // The status row appears only when statuses are configured; its text is looked up by the
        // location's statusKupcaId.
        CStatusKupca[] sk = ConfigHelper.getStatusKupca();
        if (sk != null && sk.length > 0) {
            RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.extra_info_content, layout, false);
            TextView t = (TextView) rl.findViewById(R.id.textTitle);
            t.setText(getString(R.string.client_status));
            TextView t1 = (TextView) rl.findViewById(R.id.text);
            t1.setText(ConfigHelper.getStatusKupcaById(l.statusKupcaId, sk));
            layout.addView(rl);
        }

        if (!StringUtil.isNullOrEmpty(l.sifra)) {
            RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.extra_info_content, layout, false);
            TextView t = (TextView) rl.findViewById(R.id.textTitle);
            t.setText(getString(R.string.client_location_code));
            TextView t1 = (TextView) rl.findViewById(R.id.text);
            t1.setText(l.sifra);
            layout.addView(rl);
        }
        // The client code is shown only when it differs from the location code; for example, when
        // both are "K1" only the location code row appears.
        if (!StringUtil.isNullOrEmpty(l.sifraKupac) && !l.sifraKupac.equals(l.sifra)) {
            RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.extra_info_content, layout, false);
            TextView t = (TextView) rl.findViewById(R.id.textTitle);
            t.setText(getString(R.string.client_code));
            TextView t1 = (TextView) rl.findViewById(R.id.text);
            t1.setText(l.sifraKupac);
            layout.addView(rl);
        }
        RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView view = (ImageView) rl.findViewById(R.id.imageRight);
        TextView t = (TextView) rl.findViewById(R.id.textTitle);
        t.setText(getString(R.string.contact_name));
        TextView t1 = (TextView) rl.findViewById(R.id.text);
        t1.setText(l.kontakt.contactName);
        layout.addView(rl);

        RelativeLayout rl1 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView view1 = (ImageView) rl1.findViewById(R.id.imageRight);
        TextView t2 = (TextView) rl1.findViewById(R.id.textTitle);
        t2.setText(getString(R.string.contact_title));
        TextView t3 = (TextView) rl1.findViewById(R.id.text);
        t3.setText(l.kontakt.contactTitle);
        layout.addView(rl1);

        RelativeLayout rl2 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView img = (ImageView) rl2.findViewById(R.id.imageRight);
        TextView t4 = (TextView) rl2.findViewById(R.id.textTitle);
        t4.setText(getString(R.string.client_tel));
        TextView t5 = (TextView) rl2.findViewById(R.id.text);
        t5.setText(l.kontakt.phone);

        if (!StringUtil.isNullOrEmpty(l.kontakt.phone)) {
            rl2.setTag(l.kontakt.phone);
            img.setImageResource(R.drawable.client_info_phone);
            img.setVisibility(View.VISIBLE);
            rl2.setClickable(true);
            rl2.setOnClickListener(mButtonPhone);
        }
        layout.addView(rl2);

        RelativeLayout rl3 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView img1 = (ImageView) rl3.findViewById(R.id.imageRight);
        TextView t6 = (TextView) rl3.findViewById(R.id.textTitle);
        t6.setText(getString(R.string.client_mob));
        TextView t7 = (TextView) rl3.findViewById(R.id.text);
        t7.setText(l.kontakt.mobile);

        // Mobile uses the cell icon but the same dial handler as the landline.
        if (!StringUtil.isNullOrEmpty(l.kontakt.mobile)) {
            rl3.setTag(l.kontakt.mobile);
            img1.setImageResource(R.drawable.client_info_cell);
            img1.setVisibility(View.VISIBLE);
            rl3.setClickable(true);
            rl3.setOnClickListener(mButtonPhone);
        }
        layout.addView(rl3);

        RelativeLayout rl4 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView img2 = (ImageView) rl4.findViewById(R.id.imageRight);
        TextView t8 = (TextView) rl4.findViewById(R.id.textTitle);
        t8.setText(getString(R.string.client_mail));
        TextView t9 = (TextView) rl4.findViewById(R.id.text);
        t9.setText(l.kontakt.email);

        if (!StringUtil.isNullOrEmpty(l.kontakt.email)) {
            rl4.setTag(l.kontakt.email);
            img2.setVisibility(View.VISIBLE);
            img2.setImageResource(R.drawable.client_info_mail);
            rl4.setClickable(true);
            rl4.setOnClickListener(mButtonEmail);
        }
        layout.addView(rl4);

        RelativeLayout rl5 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content, layout, false);

        ImageView img3 = (ImageView) rl5.findViewById(R.id.imageRight);
        TextView t10_1 = (TextView) rl5.findViewById(R.id.textTitle);
        t10_1.setText(R.string.client_web);
        TextView t10 = (TextView) rl5.findViewById(R.id.text);
        t10.setText(l.kontakt.webSite);

        if (!StringUtil.isNullOrEmpty(l.kontakt.webSite)) {
            rl5.setTag(l.kontakt.webSite);
            img3.setVisibility(View.VISIBLE);
            img3.setImageResource(R.drawable.client_info_url);
            rl5.setClickable(true);
            rl5.setOnClickListener(mButtonWeb);
        }
        layout.addView(rl5);

        // The note uses the same extra_info_content3 layout as textarea answers.
        RelativeLayout rl6 = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.extra_info_content3, layout, false);
        TextView t11 = (TextView) rl6.findViewById(R.id.textTitle);
        t11.setText(getString(R.string.client_note));
        TextView t12 = (TextView) rl6.findViewById(R.id.text);
        t12.setText(l.napomena);
        layout.addView(rl6);
    }

    /**
     * Does nothing on devices with no phone radio. If a phone-survey template is configured, its
     * poll screen (type 2) is started right before the dialer.
     */
    private View.OnClickListener mButtonPhone = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

            } else {
                if (!StringUtil.isNullOrEmpty(ConfigHelper.getTelefonskaAnketaId())) {
                    Intent i = new Intent("com.brabetix.android.POLL_VIEW");
                    Bundle b = new Bundle();
                    b.putString("Title", "");
                    b.putString("LokacijaId", lokacija.id);
                    b.putString("AnketaTemplateId", ConfigHelper.getTelefonskaAnketaId());
                    b.putInt("type", 2);

                    // The current activity's intent is passed as a URI string under "Back".
                    b.putString("Back", getActivity().getIntent().toUri(0));

                    i.putExtras(b);
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                String url = "tel:" + v.getTag().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Application.getExceptionHandler().handle(e);
                }
            }
        }
    };

    /**
     * Sends the tagged address in EXTRA_EMAIL with type "plain/text"; if no app can take it, the
     * error is printed.
     */
    private View.OnClickListener mButtonEmail = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String email = v.getTag().toString();
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{email});

            try {
                startActivity(emailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mButtonWeb = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String url = v.getTag().toString();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mButtonEditClient = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openClientForm();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_TAGS replaces tagFilter with the returned TAG_LIST when present, otherwise the
        // current list is saved again. 122 comes from the client edit form, and 124 from a
        // section's poll form.
        switch (requestCode) {
            case REQUEST_TAGS:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (data.hasExtra("TAG_LIST")) {
                            tagFilter = data.getParcelableArrayListExtra("TAG_LIST");
                        }
                    }
                    tagsSelected(tagFilter);
                }
                break;
            case 122:        //Edit Client.
                if (resultCode == Activity.RESULT_OK) {
                    refreshClientData();

                    // On success the edit form returns a "results" list; entries 1 and 2 drive the
                    // map marker and the GPS-missing flag, so it must hold at least three strings.
                    ArrayList<String> resultList = data.getExtras().getStringArrayList("results");

                    String s = resultList.get(0);
                    // Boolean.valueOf gives true only for "true" in any case; any other text, or
                    // null, gives false.
                    boolean locationChangedOrAlreadyInDb = Boolean.valueOf(resultList.get(1));
                    boolean gpsIsNull = Boolean.valueOf(resultList.get(2));

                    // The map is redrawn from the reloaded location's stored GPS at the current
                    // zoom.
                    if (mapsAvailable && lokacija != null) {
                        MapHelper.showLocation(googleMap, new LatLng(
                                        StringUtil.getLatitude(lokacija.gps),
                                        StringUtil.getLongitude(lokacija.gps)),
                                locationChangedOrAlreadyInDb, gpsIsNull,
                                ZoomLevel.zoom_current);
                    }


                }
                break;

            case 124:
                if (resultCode == Activity.RESULT_OK) {
                    refreshFormData(
                            data.getStringExtra("AnketaTemplateId"),
                            data.getStringExtra("AnketaId"));
                }
                break;
        }
    }

    /**
     * Finds the section or sections whose template id matches. It then loads the saved survey by
     * anketaId, copies its questions and id into the section, and redraws it in loaded form.
     */
    private void refreshFormData(String templateId, String anketaId) {
        for (ExtraInfo ei : extraData) {
            if (ei.mAnketa.id.equals(templateId)) {
                Anketa a = getAnketaById(anketaId);
                ei.mAnketa.pitanja = a.pitanja;
                ei.mAnketa.spremljenoId = a.id;

                addExtraData(ei, true, extraData.indexOf(ei) != 0);
            }
        }
    }

    /**
     * Reloads the location with Lokacija.get, updates the header, tells the host the new name and
     * rebuilds the contact rows; tags and extra sections are left unchanged.
     */
    private void refreshClientData() {
        lokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);

        ViewHelper.setText(getView(), R.id.textClientName, lokacija.naziv);
        ViewHelper.setText(getView(), R.id.textClientAddress, lokacija.adresa1);

        mListener.titleChanged(lokacija.naziv);

        //Contact
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layoutContact);
        addContactInfo(lokacija, layout);

    }



    protected void openClientForm() {
        Intent i = new Intent(getActivity(),
                NavigationClientFormActivity.class);
        i.putExtra("LokacijaId", lokacijaId);
        i.putExtra("Title", getString(R.string.client_edit));

        try {
            // Request code 122 is matched in onActivityResult.
            startActivityForResult(i, 122);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Editing is allowed only when the "defaults" dictionary exists and kupacLokacijaEdit is 1; a
     * missing dictionary means no editing.
     */
    private boolean editClientAllowed() {
        SpDbHelper dh = Application.getDbHandler();
        CDefaults def = (CDefaults) dh.getAppDictionary("defaults");
        if (def == null || def.kupacLokacijaEdit != 1)
            return false;

        return true;
    }

    @Override
    public Loader<ExtraInfo> onCreateLoader(int id, Bundle args) {
        // id is the section's index, and the loader gets that section together with its current
        // loaded flag.
        return new ExtraInfoLoader(getActivity(), extraData.get(id), extraDataLoaded[id]);
    }

    @Override
    public void onLoadFinished(Loader<ExtraInfo> loader, ExtraInfo exInfo) {
        // The divider depends on where the delivered ExtraInfo sits in extraData. The flag is
        // indexed by loader id, which initLoader set to the section's index.
        addExtraData(exInfo, true, extraData.indexOf(exInfo) != 0);
        extraDataLoaded[loader.getId()] = true;
    }

    @Override
    public void onLoaderReset(Loader<ExtraInfo> loader) {

    }

    /**
     * Returns null when the database has no such survey, because NoDataException is swallowed.
     */
    private Anketa getAnketaById(String anketaId) {
        SpDbHelper dbHandler = Application.getDbHandler();
        Anketa anketa = null;
        try {
            anketa = dbHandler.getAnketaById(anketaId);
        } catch (NoDataException e) {
        }
        return anketa;
    }

    /**
     * Does nothing without a view. It shows one label per tag in tagFilter. With no tags it hides
     * the flow layout, and it also hides the whole tag block for paid users or shows the add-tags
     * prompt for the rest.
     */
    private void setSelectedTags() {
        if (getView() != null) {
            FlowLayout fl = (FlowLayout) getView().findViewById(R.id.tags);
            RelativeLayout rlTags = (RelativeLayout) getView().findViewById(R.id.rl_tags);
            TextView tvPersonalTags = (TextView) getView().findViewById(R.id.tv_personal_add_tags_web);

            fl.removeAllViews();

            boolean hasFilters = false;

            if (tagFilter != null && tagFilter.size() > 0) {
                hasFilters = true;
            }

            if (hasFilters) {
                fl.setVisibility(View.VISIBLE);
                rlTags.setVisibility(View.VISIBLE);
                tvPersonalTags.setVisibility(View.GONE);
                if (tagFilter != null && tagFilter.size() > 0) {
                    for (TagFilter s : tagFilter) {
                        fl.addView(TagHelper.getNewTagLabel(s.naziv, null, getActivity()));
                    }
                }
            } else {
                fl.setVisibility(View.GONE);
                if (CommonFunctions.isPaidUser()) {
                    rlTags.setVisibility(View.GONE);
                } else {
                    tvPersonalTags.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the full dictionary list for the picker and marks entries whose name exactly equals
     * one in tagFilter. For example, dictionary [A, B, C] with tagFilter [B] sets only B as
     * selected.
     */
    private ArrayList<TagFilter> getTagFilter() {
        ArrayList<TagFilter> result = new ArrayList<>();
        Tagovi tags = Application.getDbHandler().getTagovi("KUPACLOKACIJATAG");
        if (tags != null && tags.tagoviList != null && tags.tagoviList.length > 0) {
            for (int i = 0; i < tags.tagoviList.length; i++) {
                TagFilter tf = new TagFilter();
                tf.naziv = tags.tagoviList[i];
                if (tagFilter != null)
                    for (TagFilter s : tagFilter)
                        if (s.naziv.equals(tf.naziv)) {
                            tf.selected = true;
                            break;
                        }
                result.add(tf);
            }
        }
        return result;
    }

    /**
     * Every entry of tagList is joined, whatever its selected flag; for example [A, B] gives
     * "A,B", and an empty list gives null. The location is saved first. Then an updateKupac event
     * is stored whose extra is the contact JSON plus name and tags, a write sync starts, and the
     * tags are redrawn.
     */
    public void tagsSelected(ArrayList<TagFilter> tagList) {
        tagFilter = tagList;
        String tagovi = null;
        if (tagFilter != null && tagFilter.size() > 0) {
            StringBuilder out = new StringBuilder();
            for (TagFilter tf : tagFilter) {
                if (out.length() > 0)
                    out.append(",");
                out.append(tf.naziv);
            }
            // The trim affects only the ends of the joined string; a single tag " " becomes "" and
            // is then stored as null.
            tagovi = out.toString().trim();
            if (tagovi.length() == 0)
                tagovi = null;
        }
        lokacija.tags = tagovi;
        lokacija.save(Application.getDbHandler());
        Dogadjaj d = new Dogadjaj();
        d.init();
        d.gps = BrabetixApplication.getLocation();
        d.tip = DogadjajTypeEnum.updateKupac;
        d.lokacijaId = lokacijaId;
        d.status = 1;
        // The status is copied into the contact before serializing so that the event JSON carries
        // it.
        lokacija.kontakt.statusKupcaId = lokacija.statusKupcaId;
        JSONObject jo = SPJsonWriter.ContactToJSONObject(lokacija.kontakt);
        try {
            jo.put("name", lokacija.naziv);
            // JSONObject.NULL writes an explicit JSON null when the location has no tags.
            jo.put("tags", (lokacija.tags == null) ? JSONObject.NULL : lokacija.tags);
        } catch (JSONException e) {
            Application.getExceptionHandler().handle(e);
        }

        d.extra = jo.toString();
        Application.getDbHandler().saveDogadjaj(null, d);
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startWriteSync();
        setSelectedTags();
    }

    private boolean hasTags() {
        Tagovi tags = Application.getDbHandler().getTagovi("KUPACLOKACIJATAG");
        if(tags == null || tags.tagoviList == null || tags.tagoviList.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Opens the tag picker in MODE 0 with the full dictionary list; the result returns through
     * REQUEST_TAGS.
     */
    private View.OnClickListener mButtonEditTags = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), ClientsTagActivity.class);
            i.putExtra("MODE", 0);
            i.putExtra("TAG_LIST", getTagFilter());
            i.putExtra("LokacijaId", lokacijaId);
            startActivityForResult(i, REQUEST_TAGS);
        }
    };

    /**
     * The clicked title carries its survey as the tag. The poll screen opens as type 1 for that
     * template, and its result code 124 feeds refreshFormData with the returned template and
     * survey ids.
     */
    private View.OnClickListener mButtonOpenForm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AnketaTransakcijaListView a = (AnketaTransakcijaListView) v
                    .getTag();

            // Starts POLL VIEW otherwise.
            Intent i = new Intent("com.brabetix.android.POLL_VIEW");
            Bundle b = new Bundle();
            b.putString("Title", getString(R.string.act_client));
            b.putString("LokacijaId", lokacija.id);
            b.putString("AnketaTemplateId", a.id);
            b.putInt("type", 1);
            b.putString("Back", getActivity().getIntent().toUri(0));

            i.putExtras(b);
            try {
                startActivityForResult(i, 124);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean hasExtraInfo() {

        CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

        // Custom client info sections are used only when koristiCustomClientInfo is 1.
        if (defaults.koristiCustomClientInfo == 1) {

            return true;
        }

        return false;
    }

    @Override
    public void titleChanged(String clientName) {

        // The host is notified through mListener in refreshClientData; this method is the
        // fragment's own implementation of the interface.
        getActivity().getActionBar().setTitle(clientName);
    }


}
