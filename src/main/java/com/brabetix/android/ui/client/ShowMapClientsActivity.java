/*
 * Shows either one client or several clients on a Google map, using only what the launching
 * intent's extras carry. In single-client mode it centres at zoom 17 on the passed coordinates and
 * may add an azure marker. In multi-client mode it parses each client's coordinate string into a
 * Client and skips any with a zero coordinate. It then adds one red marker per client and keeps a
 * marker-to-client map, so tapping an info window opens NavigationVisitActivity with that client's
 * id. If the map fragment gives no map, the map is hidden and a button offering a Google Play
 * services update is shown instead.
 */
package com.brabetix.android.ui.client;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.Typefaces;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowMapClientsActivity extends FragmentActivity {
	/**
	 * Camera target: the passed coordinates for one client, otherwise the device's last GPS fix,
	 * or the first valid client when no fix exists.
	 */
	private LatLng clientLocation;
	/**
	 * Set from the "DisplayMarker" extra and only read together with showingOnlyOneClient.
	 */
	private boolean displayMarker;
	private boolean showingOnlyOneClient;
	private GoogleMap map;
	/**
	 * Filled only in multi-client mode, one entry per marker added. The info window click listener
	 * reads it to turn a tapped marker back into its client id.
	 */
	private final HashMap<Marker, Client> markersHashMap = new HashMap<Marker, Client>();
	/**
	 * Created only when extras exist and "showingOnlyOne" is false, and it holds only clients that
	 * have a usable location.
	 */
	private ArrayList<Client> clientObjects;
	/**
	 * Cleared when BrabetixApplication has no location, which lets the first valid client replace
	 * the fallback centre further down.
	 */
	private boolean currentLocationAvailable = true;

	/**
	 * Plain holder for one marker's data. The empty and (0, 0) defaults are overwritten for every
	 * client that is kept.
	 */
	public class Client {
		public String id = "";
		public String name = "";
		public String address = "";
		public LatLng location = new LatLng(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_map_clients);

		final ActionBar bar = getActionBar();
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		ViewHelper.setActionbarTitleFont(this, Typefaces.get(this, "fonts/lato_light.ttf"), 22);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// get data depending on whether were showing on or more clients
			showingOnlyOneClient = bundle.getBoolean("showingOnlyOne");
			// Single-client mode reads the extras "Latitude", "Longitude", "DisplayMarker" and
			// "ClientName" and builds no Client objects.
			if (showingOnlyOneClient) {
				// means were showing only one client
				double latitude = bundle.getDouble("Latitude");
				double longitude = bundle.getDouble("Longitude");
				clientLocation = new LatLng(latitude, longitude);
				displayMarker = bundle.getBoolean("DisplayMarker");
				String clientName = bundle.getString("ClientName");
				bar.setTitle(clientName);
			} else {
				// no location loaded try to reload it from Application
				// we cannot just user client list and first client because he
				// might not have GPS on client
				GPS gps = BrabetixApplication.getLocation();
				// Without a fix, a new GPS object's coordinates are used as a placeholder centre
				// until a client can replace them.
				if (gps == null) {
					gps = new GPS();
					currentLocationAvailable = false;
				}
				clientLocation = new LatLng(gps.latitude, gps.longitude);
				bar.setTitle(getString(R.string.act_clients));
				// get data for multiple clients
				ArrayList<String> clients = bundle.getStringArrayList("Clients");
				ArrayList<String> clientIds = bundle.getStringArrayList("ClientIds");
				ArrayList<String> clientNames = bundle.getStringArrayList("ClientNames");
				ArrayList<String> clientAddresses = bundle.getStringArrayList("ClientAddresses");
				clientObjects = new ArrayList<ShowMapClientsActivity.Client>();

				// All four lists must be present, and they are read by the same index i, so each
				// is expected to line up entry for entry with clients.
				if (clients != null && clientNames != null && clientAddresses != null && clientIds != null) {

					for (int i = 0; i < clients.size(); i++) {

						double latitude = StringUtil.getLatitude(clients.get(i));
						double longitude = StringUtil.getLongitude(clients.get(i));

						// A parsed latitude or longitude of exactly 0 marks a client as having no
						// location. For example, latitude 45.8 with longitude 0 is skipped and
						// gets no marker.
						if (latitude != 0 && longitude != 0) {
							Client clientObject = new Client();
							clientObject.name = clientNames.get(i);
							clientObject.address = clientAddresses.get(i);
							clientObject.location = new LatLng(latitude, longitude);
							clientObject.id = clientIds.get(i);

							clientObjects.add(clientObject);
						}
					}
				}

				// if current location is not available
				// and if we have at least one client to show
				// then we show the location of the first client in the list
				if (!currentLocationAvailable && clientObjects.size() > 0)
					clientLocation = clientObjects.get(0).location;
			}
		}

		// populate map with all the stuff - markers, listeners etc
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// setup map - center it, load it with markers
		map = mapFragment.getMap();
		// getMap returns null when the map cannot be created, for instance when Google Play
		// services is missing or out of date, so the fallback layout replaces the map.
		if (map == null) {
			findViewById(R.id.map).setVisibility(View.GONE);
			findViewById(R.id.no_google_play_layout).setVisibility(View.VISIBLE);

			Button btnUpdateGooglePlay = (Button) findViewById(R.id.btn_update_google_play);
			btnUpdateGooglePlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Sends the Play services error intent for the update-required case; a
						// canceled pending intent is ignored, so the click then does nothing.
						GooglePlayServicesUtil.getErrorPendingIntent(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
								getApplicationContext(), 0).send();
					} catch (PendingIntent.CanceledException e) {
					}

				}
			});

		} else {

			findViewById(R.id.no_google_play_layout).setVisibility(View.GONE);
			findViewById(R.id.map).setVisibility(View.VISIBLE);

			// MAP setup
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMyLocationEnabled(true);
			// UI settings
			UiSettings ui = map.getUiSettings();
			ui.setZoomControlsEnabled(true);
			ui.setCompassEnabled(true);
			ui.setMapToolbarEnabled(false); // no toolbar from google maps overlays

			// center map on location
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(clientLocation);
			// Zoom 17 is used only when one client is shown with a marker; every other case starts
			// at the wider zoom 11.
			if (displayMarker && showingOnlyOneClient) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(clientLocation);
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				map.addMarker(markerOptions);
				builder.zoom(17);
			} else {
				builder.zoom(11);
			}

			builder.bearing(0);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
			// moveCamera jumps without animation, so the map opens on clientLocation before any
			// animated fit to the clients below.
			map.moveCamera(cameraUpdate);

			// add clients data
			if (!showingOnlyOneClient) {
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

				for (Client currentClient : clientObjects) {
					LatLng location = currentClient.location;
					// The bounds grow to contain every kept client, and they are used only when
					// there are at least two clients.
					boundsBuilder.include(location);

					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(location);
					String clientName = currentClient.name;
					String clientAddress = currentClient.address;

					markerOptions.title(clientName);
					markerOptions.snippet(clientAddress);
					// set client marker
					markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					Marker currentMarker = map.addMarker(markerOptions);
					// Each marker is stored with its Client, because the info window listener
					// needs the id, which the marker itself does not carry.
					markersHashMap.put(currentMarker, currentClient); // save
					// the
					// client
					// to
					// hashmap
				}

				// so that all the clients are visible
				if (clientObjects.size() > 1) {
					// Runs only for two or more clients; building bounds from no points would
					// throw, so an empty list keeps the camera set above.
					LatLngBounds bounds = boundsBuilder.build();
					int padding = 40; // offset from edges of the map in pixels
					final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					// newLatLngBounds with padding needs the map's laid-out size, so the animation
					// waits for onMapLoaded instead of running during onCreate.
					map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

						@Override
						public void onMapLoaded() {
							map.animateCamera(cu);

						}
					});

				} else if (clientObjects.size() == 1) {
					// A single client gets a plain centre at zoom 11, since bounds around one
					// point have no extent to fit.
					CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(clientObjects.get(0).location, 11);
					map.animateCamera(cu);
				}

			}

			map.setInfoWindowAdapter(new MapClientsInfoWindowAdapter());
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					String clientName = marker.getTitle();
					// A marker titled with the current-location string only closes its window. Any
					// other marker is looked up in markersHashMap and its id is passed under
					// "LokacijaId".
					if (clientName.equals(getString(R.string.show_maps_client_current_location))) {
						marker.hideInfoWindow();
					} else {
						Client client = markersHashMap.get(marker);
						String id = client.id;
						Intent i = new Intent(getBaseContext(), NavigationVisitActivity.class);
						Bundle b = new Bundle();
						b.putString("LokacijaId", id);
						i.putExtras(b);

						try {
							startActivity(i);
						} catch (Exception e) {
							Application.getExceptionHandler().handle(e);
						}
					}
				}
			});

			// Handles marker taps itself: it recentres with animation, and it opens the info
			// window only in multi-client mode.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				public boolean onMarkerClick(Marker marker) {

					CameraUpdate center = CameraUpdateFactory.newLatLng(marker.getPosition());
					map.animateCamera(center);

					// if not showing only one client
					// show the name and info of the client
					if (!showingOnlyOneClient)
						marker.showInfoWindow();

					// Returning true consumes the tap, so the map's default behaviour does not
					// also run; the single-client marker therefore never shows a window.
					return true;
				}
			});
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {

		case android.R.id.home:
			// The Up arrow closes the screen and returns to whatever activity started it.
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * getInfoWindow returns null, so the map keeps its default window frame and uses
	 * getInfoContents for the inner view.
	 */
	public class MapClientsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoWindow(Marker marker) {
			
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// A fresh view is inflated for every marker, filled from the marker's title as the
			// name and its snippet as the address.
			View v = View.inflate(ShowMapClientsActivity.this, R.layout.map_clients_info_window, null);

			// Header
			TextView clientName = (TextView) v.findViewById(R.id.client_name);
			clientName.setText(marker.getTitle());

			// description
			TextView clientAddress = (TextView) v.findViewById(R.id.client_address);
			clientAddress.setText(marker.getSnippet());

			// extra image
			ImageView imgClient = (ImageView) v.findViewById(R.id.client_image);
			// for current location it is not relevant to have image
			if (marker.getTitle().equals(getString(R.string.show_maps_client_current_location))) {
				// The image is removed from its RelativeLayout parent rather than hidden, so the
				// current-location window has no space left for it.
				RelativeLayout relativeLayout = (RelativeLayout) imgClient.getParent();
				relativeLayout.removeView(imgClient);
			}

			return v;
		}

	}
	
	
}
