/*
 * Drives a location picker screen that combines a Google map, the fused location provider and the
 * Places web services. The host fragment and presenter call the lifecycle methods in order:
 * onCreate stores the fragment and context, setPresenter stores the view, onViewCreated builds the
 * map and clients, and addUser connects the location client. Camera movement is the main data
 * path. Each settled camera position updates currentPlace, redraws the marker and can start a
 * reverse geocode and a nearby search, and both post their results to the view. startMeet runs its
 * own one-shot location lookup and returns a place that carries a static map image file path.
 */
package app.maps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.meet.api.MeetController;
import app.meet3.ResultListener;
import app.place.PlaceInfo;
import app.place.PlaceSearchFragment;
import app.place.PlaceSearchPresenter;
import app.place.PlacesAutocompleteAdapter;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map fragment's controller and as the callback target for map readiness, client
 * connection, camera changes and location updates. currentPlace, followCamera, locationReceived
 * and pendingCameraMoves are shared by those callbacks, and all of them run on the main thread.
 */
public class LocationMapPresenter implements MeetController, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraChangeListener, LocationListener {
    private static final String TAG = "c";
    /**
     * Asks for high-accuracy fixes every 5000 ms and accepts them as often as every 16 ms. Both
     * onConnected and leaveMeet register updates with this request.
     */
    private final static LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5 * 1000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * The two halves are joined into the key query parameter of every Places and Geocoding web
     * request that the background tasks build.
     */
    private final String apiKeyPart1 = "YOUR_API_KEY_PART1";
    private final String apiKeyPart2 = "YOUR_API_KEY_PART2";
    private Fragment fragment;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    private GeoDataClient geoDataClient;
    /**
     * Holds the last known device position. leaveMeet animates back to it, and it stays null until
     * onConnected or leaveMeet gets a non-null fix.
     */
    private LatLng lastLatLng = null;
    /**
     * Stays null until onMapReady loads the drawable, and onCameraChange draws no marker before
     * then.
     */
    private BitmapDescriptor markerIcon = null;
    /**
     * Gives autocomplete a fixed default rectangle. onConnected replaces it with a box of plus or
     * minus one degree around the first location fix.
     */
    private LatLngBounds searchBounds = new LatLngBounds(new LatLng(-34.041458, 150.7901),
            new LatLng(-33.682247, 151.383362));
    private PlaceSearchPresenter view;
    private Context context;
    /**
     * Set to true after a fresh device fix, so that the next camera change runs a reverse geocode
     * even when followCamera is false. onCameraChange resets it once the geocode has started.
     */
    private boolean locationReceived = false;
    /**
     * Handles the result of getPlaceById from setRingMode. It copies the first returned Place into
     * currentPlace, refreshes the view, animates the camera there through onRosterUpdate and then
     * releases the buffer.
     */
    private OnCompleteListener<PlaceBufferResponse> placeDetailsCallback = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(Task<PlaceBufferResponse> task) {
            // The result is read only on success; a failed task has none to release.
            PlaceBufferResponse places = task.isSuccessful() ? task.getResult() : null;
            if (!task.isSuccessful()) {
                Log.e(TAG, "Place query did not complete. Error: " + task.getException());
                if (places != null) {
                    places.release();
                }
                return;
            }
            // Only index 0 is read, so a successful response is assumed to hold at least one
            // place.
            Place place = places.get(0);
            currentPlace.setTitle(place.getName().toString());
            currentPlace.setAddress(place.getAddress().toString());
            currentPlace.setLatitude(place.getLatLng().latitude);
            currentPlace.setLongitude(place.getLatLng().longitude);
            showPlace(false);
            onRosterUpdate(currentPlace);
            if (view != null) {
                view.updateTitle();
            }
            Log.i(TAG, "Place details received: " + place.getName());
            places.release();
        }
    };
    /**
     * When true, the next camera change counts as a free pan: the title and address are blanked
     * and looked up again. Code that moves the camera itself sets it to false first so that the
     * place it shows survives that change, and onCameraChange sets it back to true afterwards.
     */
    public boolean followCamera = true;
    public PlacesAutocompleteAdapter placesAdapter;
    /**
     * Counts camera moves that onCameraChange should treat as programmatic. Any positive value
     * makes the next change skip the currentPlace update, the geocode and the search, and the
     * value is then reset to 0 rather than decremented.
     */
    public int pendingCameraMoves = 0;
    /**
     * The place currently shown and selected. The camera callback, the geocode task, the place
     * details callback and the device fix all write into this one instance.
     */
    PlaceInfo currentPlace = new PlaceInfo();

    /**
     * Does nothing before onMapReady has stored the map. The callback argument is accepted but not
     * passed on.
     */
    private void moveCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        if (googleMap != null)
            googleMap.moveCamera(update);
    }

    private void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    /**
     * Reuses the map fragment if the child fragment manager already has one in the container, so a
     * recreated view does not add a second map. The location client is built here but is only
     * connected later by addUser.
     */
    private void initMap(View root) {
        Log.d(TAG, "initMap");

        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(IdRes.mapContainer);
        // Create an instance of the map fragment
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragment.getChildFragmentManager().beginTransaction().replace(IdRes.mapContainer, mapFragment).commit();
        }
        // onMapReady arrives asynchronously, so googleMap stays null and camera calls are dropped
        // until then.
        mapFragment.getMapAsync(this);

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        geoDataClient = Places.getGeoDataClient(context);
        // Autocomplete starts with the default searchBounds, and onConnected narrows them once a
        // fix arrives.
        placesAdapter = new GooglePlacesAutocompleteAdapter(context, android.R.layout.simple_list_item_1,
                geoDataClient, searchBounds, null);
    }

    /**
     * Jumps without animation to the target at zoom 15. The camera change that follows drives the
     * marker and lookup logic.
     */
    private void centerMap(LatLng latLng) {
        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng)
                .zoom(15)
                .build()));
    }

    /**
     * Clears the earlier results and shows progress before the request. NearbySearchTask hides the
     * progress again whether or not it succeeded.
     */
    private void searchNearby(double latitude, double longitude) {
        Log.d(TAG, "nearbySearch");

        if (view != null) {
            view.clearResults();
        }
        showLoading();
        new NearbySearchTask(context).execute(latitude, longitude);
    }

    /**
     * Returns formatted_address from the first geocoding result. A response with an empty results
     * array gives null, and so does any JSON error, for example a missing results key.
     */
    private String parseAddress(String response) {
        String address = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray results = jsonObject.getJSONArray("results");
            if (results.length() > 0) {
                JSONObject itemObject = (JSONObject) results.get(0);
                address = itemObject.getString("formatted_address");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return address;
    }

    /**
     * Builds one PlaceInfo per result from name, vicinity and geometry.location. A single
     * malformed item makes the whole call return null rather than a partial list, while an empty
     * results array returns an empty list.
     */
    private ArrayList<PlaceInfo> parseNearbyPlaces(String response) {
        try {
            ArrayList<PlaceInfo> places = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            JSONArray results = jsonObject.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject itemObject = (JSONObject) results.get(i);
                PlaceInfo place = new PlaceInfo();
                place.setTitle(itemObject.getString("name"));
                place.setAddress(itemObject.getString("vicinity"));
                // geometry is read as a string and then parsed again into an object, and location
                // is handled the same way.
                JSONObject geometryObject = new JSONObject(itemObject.getString("geometry"));
                JSONObject locationObject = new JSONObject(geometryObject.getString("location"));
                place.setLatitude(locationObject.getDouble("lat"));
                place.setLongitude(locationObject.getDouble("lng"));
                places.add(place);
            }
            return places;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The \A delimiter matches only at the start of input, so the first token is the whole stream.
     * An empty stream returns "" and then fails JSON parsing further up.
     */
    private String readStream(InputStream inputStream) {
        java.util.Scanner s = new java.util.Scanner(inputStream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Runs a 1000 m nearby search around the coordinates passed to execute, as latitude then
     * longitude. Its results go to showResults, the main list.
     */
    class NearbySearchTask extends AsyncTask<Double, Integer, ArrayList<PlaceInfo>> {
        private Context context;

        NearbySearchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Any network or URL failure returns null, which onPostExecute treats as nothing to show.
         * The finally block disconnects in every case, including after a parse.
         */
        @Override
        protected ArrayList<PlaceInfo> doInBackground(Double... params) {
            InputStream inputStream;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="
                        + params[0] + "," + params[1] + "&radius=1000&key="+ apiKeyPart1 + apiKeyPart2);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                return parseNearbyPlaces(response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Progress is hidden even on failure, so the spinner that searchNearby started does not
         * stay up.
         */
        @Override
        protected void onPostExecute(ArrayList<PlaceInfo> result) {
            if (result != null) {
                showNearbyPlaces(result);
            }
            hideLoading();
        }
    }

    /**
     * Reverse geocodes currentPlace and stores the formatted address in it.
     */
    class GeocodeAddressTask extends AsyncTask<Void, Integer, String> {
        private Context context;

        GeocodeAddressTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The coordinates are read from currentPlace when the background thread runs, not when
         * execute was called, so a later camera change can alter them.
         */
        @Override
        protected String doInBackground(Void... params) {
            InputStream inputStream;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="
                        + currentPlace.getLatitude() + "," + currentPlace.getLongitude() + "&key="+ apiKeyPart1 + apiKeyPart2);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                return parseAddress(response);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A failed or empty lookup still clears the address to "" so that the view does not show
         * an address left from an earlier position.
         */
        @Override
        protected void onPostExecute(String address) {
            if (!TextUtils.isEmpty(address)) {
                currentPlace.setAddress(address);
            } else {
                currentPlace.setAddress("");
            }

            // The title is always blanked because a geocoded point has only an address.
            currentPlace.setTitle("");
            showPlace(false);
        }
    }

    /**
     * locationReceived is passed along so that the view can tell a fix-driven update from a
     * pan-driven one.
     */
    private void showPlace(boolean animate) {
        if (view != null) {
            view.showPlace(currentPlace, animate, locationReceived);
        }
    }

    public void showNearbyPlaces(ArrayList<PlaceInfo> places) {
        if (places == null) {
            return;
        }
        if (view != null) {
            view.showResults(places);
        }
    }

    public void hideLoading() {
        if (view != null) {
            view.hideProgress();
        }
    }

    public void showLoading() {
        if (view != null) {
            view.showProgress();
        }
    }

    /**
     * Runs after addUser connects the client. It starts continuous updates and then uses the last
     * known location to center the map and seed currentPlace.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, this);

        // The getLastLocation result is used only while the client is still connected. A null fix
        // returns early, so the map stays where it was and the bounds keep their default.
        if (apiClient.isConnected()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (location == null) {
                Log.e(TAG, "mGoogleApiClient location is null");
                return;
            }

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            currentPlace.setLatitude(latitude);
            currentPlace.setLongitude(longitude);
            // Setting followCamera to false keeps the title that showPlace sets from being cleared
            // by the camera change that centerMap triggers. Setting locationReceived to true still
            // makes that change run a geocode.
            lastLatLng = new LatLng(latitude, longitude);
            locationReceived = true;
            followCamera = false;
            if (googleMap != null) {
                centerMap(lastLatLng);
            }

            Log.d(TAG, "latitude:" + latitude + "-longitude:" + longitude);
            showPlace(true);

            // For example, a fix at 10.0, 20.0 gives bounds from 9.0, 19.0 to 11.0, 21.0. The cast
            // relies on placesAdapter being the instance that initMap created.
            searchBounds = new LatLngBounds(
                    new LatLng(latitude - 1.0, longitude - 1.0),
                    new LatLng(latitude + 1.0, longitude + 1.0));
            ((GooglePlacesAutocompleteAdapter) placesAdapter).setBounds(searchBounds);
        } else {
            Log.w(TAG, "mGoogleApiClient is not connected");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Must run before onViewCreated and startMeet's callbacks, because those read fragment and
     * context.
     */
    @Override
    public void onCreate(PlaceSearchFragment placeSearchFragment, Bundle savedInstanceState) {
        fragment = placeSearchFragment;
        context = placeSearchFragment.getActivity();
    }

    /**
     * Inflating the stub adds the map layout, which contains the container that initMap looks up
     * by id.
     */
    @Override
    public void onViewCreated(PlaceSearchFragment placeSearchFragment, View view, Bundle savedInstanceState) {
        ViewStub stub = (ViewStub) view.findViewById(IdRes.mapStub);
        stub.setLayoutResource(LayoutRes.mapLayout);
        View layout = stub.inflate();

        initMap(layout);
    }

    /**
     * Hands the autocomplete adapter to the view if both exist.
     */
    @Override
    public void onDestroyView(PlaceSearchFragment placeSearchFragment) {
        if (view != null && this.placesAdapter != null) {
            view.setSuggestionAdapter(placesAdapter);
        }
    }

    /**
     * Drops every reference and clears the map, so calls such as addUser or setRingMode after this
     * would dereference null fields.
     */
    @Override
    public void onDestroy(PlaceSearchFragment placeSearchFragment) {
        fragment = null;
        context = null;
        placesAdapter = null;
        apiClient = null;
        geoDataClient = null;

        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Stores the map only after the marker icon is loaded. The camera listener is registered here,
     * so camera changes start reaching onCameraChange from this point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        if (view != null) {
            view.setResultsVisible(true);
        }

        // Initializes the maps library before BitmapDescriptorFactory is used.
        MapsInitializer.initialize(context);
        markerIcon = BitmapDescriptorFactory.fromResource(app.res.DrawableResources.locationMarker);

        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The view may be null for the whole session. Each UI call in this class checks it.
     */
    @Override
    public void setPresenter(PlaceSearchPresenter placeSearchPresenter) {
        view = placeSearchPresenter;
    }

    @Override
    public void onActivityResult(PlaceSearchFragment placeSearchFragment, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Requires initMap to have built apiClient. A successful connection leads to onConnected.
     */
    @Override
    public void addUser(PlaceSearchFragment placeSearchFragment) {
        apiClient.connect();
    }

    @Override
    public void removeUser(PlaceSearchFragment placeSearchFragment) {
        apiClient.disconnect();
    }

    @Override
    public void updateUser(PlaceSearchFragment placeSearchFragment) {
    }

    /**
     * ringMode is used as a position in the autocomplete adapter. The selected item's place id is
     * resolved to full details, and the result arrives in placeDetailsCallback.
     */
    @Override
    public void setRingMode(int ringMode) {
        // Set before the lookup so the camera move that the details callback starts keeps the
        // selected place's title.
        followCamera = false;
        final PlacesAutocompleteAdapter.AutocompleteItem item = placesAdapter.getItem(ringMode);
        final String placeId = String.valueOf(item.placeId);
        Log.i(TAG, "Autocomplete item selected: " + item.description);

        Task<PlaceBufferResponse> placeResult = geoDataClient.getPlaceById(placeId);
        placeResult.addOnCompleteListener(placeDetailsCallback);
        Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
    }

    /**
     * Performs a one-shot location lookup that does not need the map. On success it delivers a
     * PlaceInfo with coordinates and the path of a map image file, and on any failure it calls
     * onError2 with code 0.
     */
    @Override
    public void startMeet(final Context context, final ResultListener<PlaceInfo> callback) {
        this.context = context;
        // Replaces the apiClient field, so removeUser and leaveMeet work on this client from now
        // on.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @SuppressWarnings("MissingPermission")
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "onConnected");
                        // Location updates are registered with an empty listener. Only the last
                        // known location below is used.
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                            }
                        });
                        if (apiClient.isConnected()) {
                            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                            if (location == null) {
                                Log.e(TAG, "mGoogleApiClient location is null");
                                callback.onError2(0, "Can not get current location.");
                                return;
                            }

                            PlaceInfo place = new PlaceInfo();
                            place.setLatitude(location.getLatitude());
                            place.setLongitude(location.getLongitude());

                            String mapUrl;
                            try {
                                // The static map request uses the key from the manifest meta-data,
                                // not the split key used by the web service tasks.
                                Context appContext = LocationMapPresenter.this.context;
                                ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                                Bundle bundle = app.metaData;
                                final String apiKey = bundle.getString("com.google.android.geo.API_KEY");

                                // %7C is the URL-encoded separator between the marker colour and
                                // its position. The 600x400 size matches the download size below.
                                mapUrl = String.format("https://maps.googleapis.com/maps/api/staticmap?center=%s,%s&markers=color:red%s%s,%s&zoom=12&size=600x400&key=%s",
                                        place.getLatitude(), place.getLongitude(),
                                        "%7C", place.getLatitude(), place.getLongitude(), apiKey);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                // An empty URL gets no map image, and the download task then falls
                                // back to the cover file.
                                mapUrl = "";
                            }

                            // Moves the image download off the main thread, because future.get
                            // blocks until Glide finishes.
                            AsyncTask<String, Void, String> downloadTask = new AsyncTask<String, Void, String>() {
                                @Override
                                protected String doInBackground(String... urls) {
                                    // Glide downloads the URL into its cache and returns the
                                    // cached file, so no bitmap is decoded here.
                                    Future future = Glide.with(LocationMapPresenter.this.context)
                                            .load(urls[0])
                                            .downloadOnly(600, 400);
                                    String filePath = null;
                                    try {
                                        filePath = ((File) future.get()).getPath();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Fall back to the bundled cover image when the map image is missing
                                        if (TextUtils.isEmpty(filePath)) {
                                            // The cover PNG is written once to the cache dir and
                                            // reused on later failures.
                                            String cacheDir = LocationMapPresenter.this.context.getCacheDir().getPath();
                                            String coverPath = cacheDir + "/" + "Location_Cover" + ".png";
                                            File coverFile = new File(coverPath);
                                            if (!coverFile.exists()) {
                                                Bitmap bitmapCover = BitmapFactory.decodeResource(LocationMapPresenter.this.context.getResources(), DrawableResources.locationCoverDefault);
                                                BitmapUtils.saveAsPng(bitmapCover, coverFile, 100);
                                            }
                                            filePath = coverFile.getPath();
                                        }
                                    }
                                    return filePath;
                                }

                                // Runs on the main thread. The callback always gets a path here,
                                // either the map image or the cover.
                                @Override
                                protected void onPostExecute(String result) {
                                    place.setOriginalPath(result);
                                    callback.onSuccess(place);
                                }
                            };

                            downloadTask.execute(mapUrl);
                        } else {
                            Log.w(TAG, "mGoogleApiClient is not connected");
                            callback.onError2(0, "Can not get current location.");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // A connection failure reports the same error as a missing fix.
                        callback.onError2(0, "Can not get current location.");
                    }
                }).build();

        // The callbacks above run only after this asynchronous connect completes.
        apiClient.connect();
    }

    /**
     * Marks the next camera change as programmatic, so it redraws the marker without updating or
     * looking up the place.
     */
    @Override
    public void endMeet() {
        pendingCameraMoves++;
        followCamera = false;
    }

    /**
     * Returns the camera to the device position. It refreshes lastLatLng first when the client is
     * connected, and otherwise animates to the earlier value.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public void leaveMeet() {
        if (googleMap != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, this);
                Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    lastLatLng = new LatLng(latitude, longitude);
                } else {
                    Log.e(TAG, "mGoogleApiClient location is null");
                }
            }
            followCamera = false;
            // Setting locationReceived to true makes the camera change after the animation reverse
            // geocode the new center, while followCamera false keeps the current title meanwhile.
            locationReceived = true;
            // Nothing moves if no fix has ever been received.
            if (lastLatLng != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15), null);
            }
        }
    }

    /**
     * Starts a keyword search for the given text around currentPlace. Its results go to
     * showSuggestions, not to the main results list.
     */
    @Override
    public void setMeetId(final String meetId) {
        showLoading();
        new NearbyPlacesTask(context).execute(meetId);
    }

    /**
     * Like NearbySearchTask, but it searches a 50000 m radius with a UTF-8 URL-encoded keyword.
     */
    class NearbyPlacesTask extends AsyncTask<String, Integer, ArrayList<PlaceInfo>> {
        private Context context;

        NearbyPlacesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<PlaceInfo> doInBackground(String... params) {
            InputStream inputStream;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="
                        + currentPlace.getLatitude() + "," + currentPlace.getLongitude() + "&radius=50000&keyword="
                        + URLEncoder.encode(String.valueOf(params[0]), "UTF-8") + "&key=" + apiKeyPart1 + apiKeyPart2);
                urlConnection = (HttpURLConnection) url.openConnection();
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                return parseNearbyPlaces(response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A failed request shows no suggestions, but the progress is still hidden.
         */
        @Override
        protected void onPostExecute(ArrayList<PlaceInfo> result) {
            if (result != null && view != null) {
                view.showSuggestions(result);
            }
            hideLoading();
        }
    }

    /**
     * Defers the snapshot until the map has finished loading its tiles, so the image is not blank.
     * Nothing happens if the map is not ready.
     */
    @Override
    public void startRecording() {
        if (googleMap == null)
            return;
        final GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                Log.d(TAG, "GoogleMap onMapScreenShot");
                String cacheDir = context.getCacheDir().getPath();
                // The timestamp in the file name gives each snapshot its own file in the cache
                // dir.
                String filename = "Location_" + System.currentTimeMillis();
                String imagePath = cacheDir + "/" + filename + ".png";
                File imageFile = new File(imagePath);
                BitmapUtils.saveAsPng(
                        snapshot,
                        imageFile, 100);
                // Both paths are handed to the view before finishWithPlace, which then reads them.
                String thumbPath = BitmapUtils.saveThumbnailInDir(cacheDir, snapshot);
                if (LocationMapPresenter.this.view != null) {
                    LocationMapPresenter.this.view.setImagePaths(imageFile.getPath(), thumbPath);
                    LocationMapPresenter.this.view.finishWithPlace();
                }
            }
        };
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.snapshot(snapshotCallback);
            }
        });
    }

    /**
     * Only pans the camera to the place's coordinates. The camera change that follows does the
     * marker redraw and the lookups.
     */
    @Override
    public void onRosterUpdate(PlaceInfo pathData) {
        if (googleMap != null && pathData != null) {
            final LatLng latlng = new LatLng(pathData.getLatitude(), pathData.getLongitude());

            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), null);
        }
    }

    /**
     * Each new camera target redraws the single marker and decides what to refresh. After
     * onConnected centers the map, for example, followCamera is false and locationReceived is
     * true, so the title is kept, one geocode runs, locationReceived resets, followCamera becomes
     * true and a nearby search starts.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(TAG, "onCameraChange");
        double latitude = cameraPosition.target.latitude;
        double longitude = cameraPosition.target.longitude;
        Log.d(TAG, "onCameraChange latitude:" + latitude + "-longitude:" + longitude);
        // Any target with a latitude or longitude of exactly 0 is ignored, including the 0,0
        // position.
        if (latitude == 0 || longitude == 0)
            return;

        // Clearing the map removes all overlays, so only one marker exists at the camera center.
        if (googleMap != null && markerIcon != null) {
            googleMap.clear();

            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(markerIcon));
        }

        // A programmatic move from endMeet stops here, after the marker redraw but before
        // currentPlace changes.
        if (pendingCameraMoves > 0) {
            pendingCameraMoves = 0;
            followCamera = true;
            return;
        }

        currentPlace.setLatitude(latitude);
        currentPlace.setLongitude(longitude);

        // A free pan blanks the old title and address right away, before the geocode fills the
        // address back in.
        if (followCamera) {
            currentPlace.setAddress("");
            currentPlace.setTitle("");
            showPlace(true);
        }
        if (locationReceived || followCamera) {
            new GeocodeAddressTask(context).execute();
            locationReceived = false;
        }

        // Re-arms free-pan handling, so only the first change after a programmatic move keeps the
        // title.
        followCamera = true;
        searchNearby(latitude, longitude);
    }

    /**
     * Updates registered with this listener are ignored. Position changes reach the presenter only
     * through the last known location reads.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
}
