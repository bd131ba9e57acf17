/*
 * Drives the home screen. It loads two news lists, refreshes the device's cached settings and
 * profile from the server, keeps a device location fix, and sends help requests of several kinds
 * over Volley. onCreateView runs setupInitial, which builds the Google API client and starts
 * deviceFind and the news fetches, and then setupListener wires the buttons; once the client
 * connects, onConnected subscribes to updates that fill myLocation and isMyLocationReady. Each
 * bottom sheet copies its inputs into the str* fields, checkRequestBantuan validates them and sets
 * the type flags and id_kategori, createRequestAmbulan makes sure a fix exists, and requestBantuan
 * builds its parameters from all of that shared state. deviceFind also opens the registration
 * modals, which reuse the shared dialog field and end in sendUpdateStatus.
 */
package id.ralterel.eb.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.LoginActivity;
import id.ralterel.eb.adapters.ListBeritaAdapter;
import id.ralterel.eb.adapters.ListLayananAdapter;
import id.ralterel.eb.adapters.ListTelephoneWaAdapter;
import id.ralterel.eb.adapters.List_6;
import id.ralterel.eb.adapters.List_berita;
import id.ralterel.eb.adapters.List_teleponwa;
import id.ralterel.eb.adapters.SosmedAdapter;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.helpers.ListData;
import id.ralterel.eb.helpers.SpinnerData;
import id.ralterel.eb.helpers.ToastMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home_Fragment extends BaseFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request code handed to startResolutionForResult when the location settings check needs the
     * user to change a device setting.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 0x1;
    /**
     * Request code for the permission request in checkPermissions. The permission requests made
     * just before a send use the literal code 10 instead.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x2;

    /**
     * Built and connected anew for each view in setupInitial, and disconnected in onDestroyView.
     * getMyLocation reads a fix from it only while it is connected.
     */
    GoogleApiClient googleApiClient;
    /**
     * Fallback used just before a send when myLocation is still null. Its last known location is
     * fetched asynchronously, and the send continues in the success listener.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Latest device fix, written by getMyLocation, onLocationChanged and the two fallback
     * listeners. requestBantuan reads it only for non-homecare requests and only when
     * isMyLocationReady is true.
     */
    Location myLocation;
    /**
     * isMultiWa and isMultiPhone are set by setupmultiphonewa. They decide whether the WhatsApp
     * and phone buttons open a list dialog or contact the single saved number directly.
     */
    Boolean isMyLocationReady = false, isMultiWa = false, isMultiPhone = false;
    RecyclerView rvTajukUtama, rvLayanan;
    TextView tvNoTajuk, tvKeterangan, tvKeteranganCompact, tvPortalText, tvNoLayanan;
    ProgressBar pbTajukUtama, pbLayanan;
    LinearLayout lynTopShow;
    View nestedScrollView, rootView;
    /**
     * Each holder pairs ids with display names for a dropdown. Lookups match a typed or picked
     * name back to its id by index, so the list used to bound a loop must come from the same
     * response as the holder.
     */
    SpinnerData spinnerDataRS, spinnerDataRSTujuan, spinnerDataPetugas;
    /**
     * id_lokasi holds the chosen faskes id, sent as id_rs. id_sift holds the chosen staff shift id
     * or the marker "handlebyrs". pendaftaranId is the registration id that sendUpdateStatus
     * sends, typeBtmPhoneWa picks the contact group for the phone sheet, and imageString is the
     * Base64 photo sent with a covid report.
     */
    String id_lokasi, id_lokasi_tujuan, id_sift = "", pendaftaranId, typeBtmPhoneWa, imageString = "";
    private ListTelephoneWaAdapter teleponAdapter, waAdapter;
    /**
     * Contact lists per instansi, rebuilt by setupmultiphonewa. They stay null until a deviceFind
     * reply carries master_telepon, so onClick checks for null before reading them.
     */
    private ArrayList<List_teleponwa> listPolisi, listBpbd, listDamkar, listPsc;
    /**
     * listFaskes is built alongside spinnerDataRS, and its size bounds the loops that index
     * spinnerDataRS. listPetugas plays the same role for spinnerDataPetugas.
     */
    ArrayList<Map<String, String>> listFaskes = new ArrayList<>(), listFaskesTujuan, listPetugas = new ArrayList<>();
    /**
     * Patient names from getPasien, offered in the homecare sheet's patient field.
     */
    ListData dataPasien;

    /**
     * Fields of whichever bottom sheet was opened last. Each sheet reassigns the ones it uses, so
     * a fetch that answers late fills the views of the sheet that is current at that moment.
     */
    AutoCompleteTextView faskesAsal, petugasAsal, faskesTujuan, pasien;
    ImageButton ibKategoriKejadian;
    /**
     * Last sheet built by showBottomSheetDialog. requestBantuan and requestBusTayo dismiss it
     * after a response.
     */
    BottomSheetDialog bottomSheet;
    ImageView ivKepolisian, ivDamkar, ivBPBD;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment. All three hold buttons share it and the one runnable, so
     * releasing any of them removes a pending send started by another.
     */
    final Handler emergencyButtonHandler = new Handler();
    /**
     * Inputs copied from the sheets and option sheets. checkRequestBantuan validates them and
     * requestBantuan sends them, but neither resets them, so a value stays until the same field is
     * filled again.
     */
    String tipeLokasiPenjemputan = "", strLokasiPenjemputan = "", tipeLokasiTujuan = "",
            strLokasiTujuan = "", strKeluhan = "", strNamaTerlapor = "", strAlamat = "",
            strWaktu = "";
    /**
     * isUploadGambar comes from the covid sheet's checkbox. The is_* flags are set by
     * checkRequestBantuan, and requestBantuan reads them to pick which groups of parameters to
     * add.
     */
    boolean isUploadGambar = false, is_requestAmbulan = false, is_homecare = false, is_covid = false,
            is_bustayo = false;
    /**
     * Category id sent as id_kategori. 0 means none, because requestBantuan adds the parameter
     * only when the value is above 0.
     */
    int id_kategori = 0;
    /**
     * Runs once the emergency button has been held for 3000 ms. It is posted on ACTION_DOWN and
     * removed on ACTION_UP or ACTION_CANCEL. It clears the ambulance, homecare and covid flags and
     * their service categories, so requestBantuan sends a plain emergency with the device position
     * and whatever id_kategori the category buttons last set.
     */
    final Runnable emergencyButtonRunnable = new Runnable() {
        public void run() {
            is_requestAmbulan = false;
            is_homecare = false;
            is_covid = false;
            clearServiceCategory();

            // Without a fix, the send waits for one. Without permission the runnable only asks for
            // it (code 10) and sends nothing, so the user must hold the button again after
            // granting. With permission it waits for the fused client's last location.
            if (myLocation == null) {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            10);
                } else {
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(requireActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        myLocation = location;
                                        isMyLocationReady = true;
                                    }
                                    // The field is tested rather than the callback argument, so a
                                    // fix that arrived through onLocationChanged while waiting
                                    // still lets the send go ahead.
                                    if (myLocation != null) {
                                        requestBantuan();
                                    } else {
                                        Toast.makeText(getContext(), "Lokasi Belum Ready .!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            } else {
                // A fix is already held, so the send starts at once. requestBantuan still uses the
                // coordinates only when isMyLocationReady is true.
                requestBantuan();
            }
        }
    };

    /**
     * setupTipeHomecare is copied from the idTipeHomecare preference on each homecare tap and
     * steers the homecare sheet's layout and fetches. namaPasien is sent with a homecare request
     * when set. tglPeriksa and alasan carry the reschedule date and the typed reason into
     * sendUpdateStatus.
     */
    String setupTipeHomecare = "", namaPasien = "", tglPeriksa = "", alasan = "";

    /**
     * Public no-argument constructor, which the fragment framework needs in order to recreate the
     * fragment.
     */
    public Home_Fragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Fetched again for each view. It only serves the fallback last-location lookups made just
        // before a send.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        // myLocation lives on the fragment instance, so a recreated view skips the lookup when a
        // fix is already held. getMyLocation does nothing until googleApiClient has been built and
        // connected; setupInitial builds it below and onConnected calls it again.
        if (myLocation == null) {
            checkPermissions();
            getMyLocation();
        }
        // The activity's bottom navigation is made visible whenever this screen builds its view.
        requireActivity().findViewById(R.id.bnvBottom).setVisibility(View.VISIBLE);

        // setupInitial must run first. It looks up ibKategoriKejadian, which setupListener then
        // gives a touch listener, and it builds the API client that onDestroyView later
        // disconnects.
        setupInitial(rootView);
        setupListener(rootView);

        return rootView;
    }


    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        int permissionLocation = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Only fine location is requested. When it is already granted, getMyLocation runs here and
        // onCreateView calls it again right after; both calls return early until a connected
        // client exists.
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(requireActivity(), permissions.toArray(new String[permissions.size()]),
                        Home_Fragment.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        } else {
            getMyLocation();
        }
    }

    private void getMyLocation() {
        // Each guard ends the call silently: no client yet, a client not yet connected, or no
        // permission. onConnected calls this again, so the real subscription happens once the
        // connection completes.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // An immediate last known fix, which may be null. It does not mark the
                    // location ready; only the settings callback or onLocationChanged do that.
                    myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    LocationRequest locationRequest = new LocationRequest();
                    // Updates are requested every 3000 ms at high accuracy and delivered to
                    // onLocationChanged. onDestroyView removes them.
                    locationRequest.setInterval(3000);
                    locationRequest.setFastestInterval(3000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                    builder.setAlwaysShow(true);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                    // The device's location settings are checked against this request. SUCCESS
                    // rereads the last fix and marks it ready if permission still holds.
                    // RESOLUTION_REQUIRED shows the system dialog, whose result comes back under
                    // REQUEST_CHECK_SETTINGS_GPS. Other status codes change nothing.
                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                    result.setResultCallback(result1 -> {
                        final Status status = result1.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                    isMyLocationReady = true;
                                }
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // If the dialog cannot be started the exception is swallowed,
                                    // and the fix then depends on updates arriving anyway.
                                    status.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS_GPS);
                                } catch (IntentSender.SendIntentException e) {
                                }
                                break;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the image pick from the covid flow is handled here. Other request codes and a
        // cancelled pick go no further than the superclass.
        if (requestCode == app.REQUEST_CODE_UPLOAD_GAMBAR && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();

            // The picked content URI is turned into a file path through the MediaStore DATA
            // column, and the image is decoded from that path. Without a readable path (a cloud
            // photo, or newer Android) it is decoded from the content URI itself.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = requireActivity().managedQuery(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
            if (bitmap == null) {
                try {
                    bitmap = BitmapFactory.decodeStream(requireActivity().getContentResolver().openInputStream(selectedImage));
                } catch (FileNotFoundException ignored) {
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // The longer side becomes 1200 px and the other side keeps the aspect ratio through
            // integer division. A 4000x3000 photo gives 1200x(3000*1200/4000) = 1200x900, a
            // 3000x4000 photo gives 900x1200, and a square takes the else branch and becomes
            // 1200x1200. Smaller images are enlarged, so 600x400 becomes 1200x800.
            int image_width = bitmap.getWidth();
            int image_height = bitmap.getHeight();

            int decodeWidth = 1200;
            int decodeHeight = 1200;

            if (image_width > image_height) {
                decodeHeight = image_height * decodeWidth / image_width;
            } else {
                decodeWidth = image_width * decodeHeight / image_height;
            }

            // filter false selects nearest-neighbour sampling for the resize rather than bilinear
            // filtering.
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, decodeWidth, decodeHeight, false);
            // The image is JPEG at quality 100. Base64.DEFAULT breaks the output into lines.
            // The string is sent as "foto" only with a covid report.
            resized.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            byte[] image = stream.toByteArray();
            imageString = Base64.encodeToString(image, Base64.DEFAULT);

            // The send goes through createRequestAmbulan rather than straight to requestBantuan,
            // so a missing fix is fetched first. is_covid, id_kategori and the sheet fields still
            // hold the values set by checkRequestBantuan at this point.
            createRequestAmbulan();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each view builds and connects its own client (setupInitial), so the client and its location
     * updates end with the view; the next view subscribes again once its client connects.
     */
    @Override
    public void onDestroyView() {
        // Updates are removed only from a connected client. disconnect runs either way, so a
        // connection still in progress is dropped too.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
        super.onDestroyView();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        getMyLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Connects asynchronously. onConnected below then starts the location updates.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(requireContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first update marks the fix ready. The placeholder Location created here is replaced
        // on the next line by the delivered one, so only the flag change has an effect.
        if (myLocation == null) {
            myLocation = new Location("myLocation");
            isMyLocationReady = true;
        }
        myLocation = location;
    }

    ////API GETBERITA
    public void getListLayanan() {
        // Fetches posts of jenis_post "5" for the horizontal services strip; setupInitial calls it
        // only when the isLayanan setting is "1". A non-success reply or an empty array leaves the
        // strip as it was. A missing key in any item drops the whole list through the
        // JSONException branch.
        pbLayanan.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.getBerita,
                response -> {
                    Log.v("getBerita", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            JSONArray jsonArray = object.getJSONArray("data");

                            if (jsonArray.length() > 0) {
                                ArrayList<List_berita> listData = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object1 = jsonArray.getJSONObject(i);
                                    String id = object1.getString("id");
                                    String judul = object1.getString("judul");
                                    String preview = object1.getString("preview");
                                    String tanggal = object1.getString("tanggal");
                                    String imageUrl = object1.getString("image_url");
                                    String detailUrl = object1.getString("detail_url");
                                    String jenisPost = object1.getString("jenis_post");

                                    listData.add(new List_berita(id, judul, preview, tanggal, imageUrl, detailUrl, jenisPost));
                                }

                                ListLayananAdapter layananAdapter = new ListLayananAdapter(listData, requireContext());
                                rvLayanan.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
                                rvLayanan.setAdapter(layananAdapter);
                                rvLayanan.setVisibility(View.VISIBLE);
                            }
                        }
                        pbLayanan.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pbLayanan.setVisibility(View.GONE);
                    }
                },
                volleyError -> {
                    pbLayanan.setVisibility(View.GONE);
                    // Only these four Volley error types produce a toast. Any other failure just
                    // hides the spinner.
                    if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("jenis_post", "5");
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }

    public void getListTajuk() {
        // Fetches headline posts of jenis_post "0" into the vertical list. A non-success reply, an
        // empty array or a network error shows tvNoTajuk. A parse exception only hides the spinner
        // and does not show that text.
        pbTajukUtama.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.getTajuk,
                response -> {
                    Log.v("getBerita", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            JSONArray jsonArray = object.getJSONArray("data");

                            if (jsonArray.length() > 0) {
                                ArrayList<List_berita> listData = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object1 = jsonArray.getJSONObject(i);
                                    String id = object1.getString("id");
                                    String judul = object1.getString("judul");
                                    String preview = object1.getString("preview");
                                    String tanggal = object1.getString("tanggal");
                                    String imageUrl = object1.getString("image_url");
                                    String detailUrl = object1.getString("detail_url");
                                    String jenisPost = object1.getString("jenis_post");

                                    listData.add(new List_berita(id, judul, preview, tanggal, imageUrl, detailUrl, jenisPost));
                                }

                                ListBeritaAdapter beritaAdapter = new ListBeritaAdapter(listData, getContext());
                                rvTajukUtama.setLayoutManager(new LinearLayoutManager(getContext()));
                                rvTajukUtama.setAdapter(beritaAdapter);
                                rvTajukUtama.setVisibility(View.VISIBLE);
                            } else {
                                tvNoTajuk.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvNoTajuk.setVisibility(View.VISIBLE);
                        }
                        pbTajukUtama.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pbTajukUtama.setVisibility(View.GONE);
                    }
                },
                volleyError -> {
                    pbTajukUtama.setVisibility(View.GONE);
                    tvNoTajuk.setVisibility(View.VISIBLE);
                    if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("user_id", loginPreferences.getString("user_id"));
                params.put("jenis_post", "0");
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    public void createRequestAmbulan() {
        // Entry point for sends that passed checkRequestBantuan and for the covid photo path. A
        // held fix sends at once. Otherwise it follows the same steps as the emergency runnable,
        // but keeps the type flags and id_kategori set by the check. Without location permission
        // it only asks for it with code 10 and sends nothing.
        if (myLocation != null) {
            requestBantuan();
        } else if (myLocation == null) {
            {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(((Activity) requireContext()),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            10);
                } else {
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(requireActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        myLocation = location;
                                        isMyLocationReady = true;
                                    }
                                    if (myLocation != null) {
                                        requestBantuan();
                                    } else {
                                        Toast.makeText(requireContext(), "Lokasi Belum Ready .!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        }
    }

    /////////////SETUP ON CREATE METHOD
    void setupInitial(View rootView) {
        // Binds the header and list views, then starts the API client and the device and news
        // requests. The header texts are first filled from cached preferences; deviceFind's reply
        // later stores new values and refreshes tvKeterangan.
        ibKategoriKejadian = rootView.findViewById(R.id.ibKategoriKejadian);
        ivKepolisian = rootView.findViewById(R.id.ivKepolisian);
        ivDamkar = rootView.findViewById(R.id.ivDamkar);
        ivBPBD = rootView.findViewById(R.id.ivBPBD);
        tvKeterangan = rootView.findViewById(R.id.tvKeterangan);
        tvKeteranganCompact = rootView.findViewById(R.id.tvKeteranganCompact);
        tvPortalText = rootView.findViewById(R.id.tvPortalText);

        pbTajukUtama = rootView.findViewById(R.id.pbTajukUtama);
        tvNoTajuk = rootView.findViewById(R.id.tvNoTajuk);
        rvTajukUtama = rootView.findViewById(R.id.rvTajukUtama);

        pbLayanan = rootView.findViewById(R.id.pbLayanan);
        rvLayanan = rootView.findViewById(R.id.rvLayanan);

        // Fresh holders for this view. showBottomSheetDialog and getFaskesBusTayo replace them
        // again before they are filled.
        spinnerDataRS = new SpinnerData();
        spinnerDataPetugas = new SpinnerData();
        spinnerDataRSTujuan = new SpinnerData();

        tvKeteranganCompact.setText(sitePreferences.getSiteTitle());
        tvPortalText.setText(loginPreferences.getString("portal_text"));

        // Starts the asynchronous connection. getMyLocation did nothing earlier in onCreateView
        // because no connected client existed yet.
        buildGoogleApiClient();
        // deviceFind shows a progress dialog and refreshes every cached setting, while
        // getListTajuk runs alongside it.
        deviceFind();
        getListTajuk();

        // The services strip follows the isLayanan value stored by an earlier deviceFind reply,
        // not the one this view's deviceFind is still fetching.
        if (sitePreferences.getIsLayanan().equals("1")) {
            getListLayanan();
        } else {
            rvLayanan.setVisibility(View.GONE);
        }
    }

    void setupListener(View rootView) {
        nestedScrollView = rootView.findViewById(R.id.nesUtama);
        // The compact top bar starts hidden. The app bar offset listener below shows it once the
        // header has mostly collapsed.
        rootView.findViewById(R.id.lynTopShow).setVisibility(View.GONE);

        rootView.findViewById(R.id.ibTeleponUtama).setOnClickListener(this);
        rootView.findViewById(R.id.ibWaUtama).setOnClickListener(this);

        rootView.findViewById(R.id.tvTajukAll).setOnClickListener(this);

        rootView.findViewById(R.id.cardCovid).setOnClickListener(this);
        rootView.findViewById(R.id.cardReqAmbulan).setOnClickListener(this);
        rootView.findViewById(R.id.cardReqHomecare).setOnClickListener(this);

        rootView.findViewById(R.id.lynSosmed).setOnClickListener(this);
        rootView.findViewById(R.id.lynBerita).setOnClickListener(this);
        rootView.findViewById(R.id.lynInfoCovid).setOnClickListener(this);
        rootView.findViewById(R.id.lynPortalWeb).setOnClickListener(this);
        rootView.findViewById(R.id.lynArtikel).setOnClickListener(this);

        rootView.findViewById(R.id.lynFacebook).setOnClickListener(this);
        rootView.findViewById(R.id.lynInstagram).setOnClickListener(this);

        rootView.findViewById(R.id.ibKesehatan).setOnClickListener(this);
        rootView.findViewById(R.id.ibKepolisian).setOnClickListener(this);
        rootView.findViewById(R.id.ibDamkar).setOnClickListener(this);
        rootView.findViewById(R.id.ibBPBD).setOnClickListener(this);

        rootView.findViewById(R.id.cardAntrian).setOnClickListener(this);
        rootView.findViewById(R.id.cardBusTayo).setOnClickListener(this);
        rootView.findViewById(R.id.lynPortalWebPusat).setOnClickListener(this);
        rootView.findViewById(R.id.lynInfoKesehatan).setOnClickListener(this);
        rootView.findViewById(R.id.lynWhatsapp).setOnClickListener(this);
        ImageButton ibEmergency = rootView.findViewById(R.id.ibEmergency);
        ImageButton ibEbCompact = rootView.findViewById(R.id.ibEbCompact);

        // The tipeButtonEmergency string resource picks how the big button behaves. "antrian"
        // makes it a plain tap that looks up the patient record through findPasien. Any other
        // value makes it a hold-to-send button, together with the category overlay.
        if (getString(R.string.tipeButtonEmergency).equals("antrian")) {
            ibEmergency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findPasien();
                }
            });
        } else {
            ibEmergency.setOnTouchListener((view, motionEvent) -> {
                // ACTION_DOWN starts the 3000 ms countdown; ACTION_UP, or ACTION_CANCEL when a
                // scroll takes the touch over, cancels it. Returning false leaves the event to the
                // button's own touch handling.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ibEmergency.setImageResource(R.drawable.ic_emergencypush);
                        emergencyButtonHandler.postDelayed(emergencyButtonRunnable, 3000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ibEmergency.setImageResource(R.drawable.ic_emergency);
                        emergencyButtonHandler.removeCallbacks(emergencyButtonRunnable);
                        break;
                }
                return false;
            });
            // The category overlay sits over the emergency button. Holding it starts the same 3000
            // ms countdown and swaps the emergency icon; the overlay hides itself while held and
            // returns on release or cancel.
            ibKategoriKejadian.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ibEmergency.setImageResource(R.drawable.ic_emergencypush);
                            emergencyButtonHandler.postDelayed(emergencyButtonRunnable, 3000);
                            ibKategoriKejadian.setVisibility(View.GONE);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ibEmergency.setImageResource(R.drawable.ic_emergency);
                            emergencyButtonHandler.removeCallbacks(emergencyButtonRunnable);
                            ibKategoriKejadian.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        // The compact button in the collapsed bar is always hold-to-send, whichever mode the big
        // button uses, and it shares the handler and the runnable.
        ibEbCompact.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ibEbCompact.setImageResource(R.drawable.ic_emergencysquarepush);
                    emergencyButtonHandler.postDelayed(emergencyButtonRunnable, 3000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ibEbCompact.setImageResource(R.drawable.ic_emergencysquare);
                    emergencyButtonHandler.removeCallbacks(emergencyButtonRunnable);
                    break;
            }
            return false;
        });

        //region setup effect color topbar
        lynTopShow = rootView.findViewById(R.id.lynTopShow);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            int minRange = 0;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // scrollRange is measured on the first callback and kept; minRange is 25 percent
                // of it. With a range of 400 px, minRange is 100, so the compact bar shows once
                // 400 + offset <= 100, that is at an offset of -300 or lower. showOption runs on
                // every callback in that zone, hideOption only once on the way out.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout
                            .getTotalScrollRange();
                    minRange = scrollRange * 25 / 100;
                }
                if (scrollRange + verticalOffset <= minRange) {
                    isShow = true;
                    showOption();
                } else if (isShow) {
                    isShow = false;
                    hideOption();
                }
            }
        });
        //endregion

        //Menu Layanan
        setMenuLayanan();
        setInfoLayanan();
    }


    public void setMenuLayanan() {

        // Cards are only ever hidden here, and only for the value "0"; any other value, an empty
        // one included, leaves them as they are. deviceFind calls this again after storing new
        // values, so a card hidden earlier stays hidden for the rest of this view.
        if (sitePreferences.getString("isHomecareEnabled").equals("0")) {
            rootView.findViewById(R.id.cardReqHomecare).setVisibility(View.GONE);
        }
        if (sitePreferences.getString("isAntrianEnabled").equals("0")) {
            rootView.findViewById(R.id.cardAntrian).setVisibility(View.GONE);
        }
    }

    public void setInfoLayanan() {
        // Each info icon shares onClick, which finds a string resource named like the icon's id
        // and shows it in an alert.
        rootView.findViewById(R.id.icardReqAmbulan).setOnClickListener(this);
        rootView.findViewById(R.id.icardReqHomecare).setOnClickListener(this);
        rootView.findViewById(R.id.ilynPortalWebPusat).setOnClickListener(this);
        rootView.findViewById(R.id.ilynInstagram).setOnClickListener(this);
        rootView.findViewById(R.id.ilynFacebook).setOnClickListener(this);
        rootView.findViewById(R.id.ilynInfoKesehatan).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.icardReqAmbulan:
            case R.id.icardReqHomecare:
            case R.id.ilynPortalWebPusat:
            case R.id.ilynInstagram:
            case R.id.ilynFacebook:
            case R.id.ilynInfoKesehatan:
                try {
                    // The name returned by getIDName is used as a string resource name.
                    // getIdentifier returns 0 when no such string exists, getString(0) then
                    // throws, and the catch only logs the exception, so nothing is shown.
                    int stringId = getResources().getIdentifier(getIDName(view, R.id.class), "string", rootView.getContext().getPackageName());
                    alertDialog("Info Fitur", getString(stringId));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
            case R.id.ibTeleponUtama:
                // isMultiPhone becomes true once any "Telepon" entry arrived, but the dialog lists
                // only RALTEREL telephone entries.
                if (isMultiPhone) {
                    showDialogPhoneWa("psc");
                } else {
                    panggilTelepon();
                }
                break;
            case R.id.ibWaUtama:
            case R.id.lynWhatsapp:

                // isMultiWa becomes true once any contact whose jenis is not "Telepon" arrived,
                // and then those contacts of every instansi are listed. Otherwise the single
                // whatsapp_no preference is opened.
                if (isMultiWa) {
                    showDialogPhoneWa("whatsapp");
                } else {
                    panggilWAMessage(loginPreferences.getString("whatsapp_no"));
                }
                break;

            //region terkait layanan
            case R.id.cardAntrian:
                findPasien();
                break;
            case R.id.cardReqHomecare:
                // setupTipeHomecare is read at tap time from the value deviceFind stored. The
                // sheet opens for an empty value or one not found inside the text "5,6". "5", "6"
                // or any other substring of that text opens LayananHomecare_Fragment instead, so
                // "1" opens the sheet while "5" skips it.
                setupTipeHomecare = sitePreferences.getString("idTipeHomecare");
                if (setupTipeHomecare.equals("") || !"5,6".contains(setupTipeHomecare)) {
                    showBottomSheetDialog("Btm_Homecare");
                } else {
                    LayananHomecare_Fragment layananHomecare_fragment = new LayananHomecare_Fragment();
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                            .replace(R.id.frameContainer, layananHomecare_fragment, "Cild_Home_Layanan_Homecare_Fragment")
                            .addToBackStack(null)
                            .commit();
                }
                break;
            case R.id.cardReqAmbulan:
                showBottomSheetDialog("Btm_Ambulan");
                break;
            case R.id.cardCovid:
                showBottomSheetDialog("Btm_Covid");
                break;
            case R.id.cardBusTayo:
                showBottomSheetDialog("Btm_BusTayo");
                break;
            case R.id.ibKepolisian:
                // With Kepolisian contacts on record, the tap lists them in a sheet. Otherwise it
                // selects category 10 for the next emergency hold, shows the matching overlay on
                // the emergency button and closes the shared dialog. The Damkar (84) and BPBD (78)
                // branches follow the same pattern.
                if (listPolisi != null && listPolisi.size() > 0) {
                    typeBtmPhoneWa = "polisi";

                    showBottomSheetDialog("Btm_PhoneWa");
                } else {
                    id_kategori = 10;
                    ibKategoriKejadian.setVisibility(View.VISIBLE);
                    ibKategoriKejadian.setImageDrawable(getResources().getDrawable(R.drawable.ic_emergency_polisi));
                    ivKepolisian.setImageDrawable(getResources().getDrawable(R.drawable.ic_accident));
                    dialog.dismiss();
                }
                break;
            case R.id.ibDamkar:
                if (listDamkar != null && listDamkar.size() > 0) {
                    typeBtmPhoneWa = "damkar";
                    showBottomSheetDialog("Btm_PhoneWa");
                } else {
                    id_kategori = 84;
                    ibKategoriKejadian.setVisibility(View.VISIBLE);
                    ibKategoriKejadian.setImageDrawable(getResources().getDrawable(R.drawable.ic_emergency_damkar));
                    ivDamkar.setImageDrawable(getResources().getDrawable(R.drawable.ic_flame));
                    dialog.dismiss();
                }
                break;
            case R.id.ibBPBD:
                if (listBpbd != null && listBpbd.size() > 0) {
                    typeBtmPhoneWa = "bpbd";
                    showBottomSheetDialog("Btm_PhoneWa");
                } else {
                    id_kategori = 78;
                    ibKategoriKejadian.setVisibility(View.VISIBLE);
                    ibKategoriKejadian.setImageDrawable(getResources().getDrawable(R.drawable.ic_emergency_bpbd));
                    ivBPBD.setImageDrawable(getResources().getDrawable(R.drawable.ic_bencana));
                    dialog.dismiss();
                }
                break;

            case R.id.ibKesehatan:
                // ibKesehatan clears the category and the overlay, so the next hold sends no
                // id_kategori unless a service flow sets one.
                id_kategori = 0;
                ibKategoriKejadian.setVisibility(View.GONE);
                dialog.dismiss();
                break;
            //endregion

            case R.id.lynArtikel:
                // The list screen learns which posts to show from JenisPost: "2" here, "1" for
                // lynBerita and "0" for tvTajukAll.
                bundle = new Bundle();
                bundle.putString("TipeData", "Berita_Fragment");
                bundle.putString("JenisPost", "2");
                panggilListDataFragment(bundle);
                break;
            case R.id.lynBerita:
                bundle = new Bundle();
                bundle.putString("TipeData", "Berita_Fragment");
                bundle.putString("JenisPost", "1");
                panggilListDataFragment(bundle);
                break;
            case R.id.lynPortalWeb:
                bundle = new Bundle();
                // The portal URL and its title are values cached by deviceFind.
                bundle.putString("URLWebview", loginPreferences.getString("portal_url"));
                bundle.putString("TipeData", loginPreferences.getString("portal_text"));
                panggilWebViewinternal(bundle);
                break;
            case R.id.rlFacebook:
            // The social sheet's rlFacebook shares this branch. The literal text "null" stored for
            // fb_name means there is no page. Any exception from opening the link only shows a
            // toast.
            case R.id.lynFacebook:
                try {
                    String facebook_username = loginPreferences.getString("fb_name");
                    if (facebook_username.equals("null")) {
                        Snackbar.make(requireActivity().findViewById(R.id.mainContainer), getString(R.string.msg_facebook_belumAda), Snackbar.LENGTH_LONG).show();
                    } else {
                        String urlFb = "https://www.facebook.com/" + facebook_username;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlFb));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "FB Error", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.lynInstagram:
            case R.id.rlInstagram:
                try {
                    String ig_username = loginPreferences.getString("ig_account");
                    String urlIg = "http://instagram.com/" + ig_username;
                    if (ig_username.equals("null")) {
                        Snackbar.make(requireActivity().findViewById(R.id.mainContainer), getString(R.string.msg_instagram_belumAda), Snackbar.LENGTH_LONG).show();
                    } else {
                        // getPackageInfo throws when the Instagram app is missing. The catch then
                        // opens the "_u/" profile link through whatever handles it. An installed
                        // app receives the plain profile link.
                        rootView.getContext().getPackageManager().getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlIg));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    String ig_username = loginPreferences.getString("ig_account");
                    String url = "http://instagram.com/_u/" + ig_username;
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.rlTwitter:
                try {
                    String twitter_username = loginPreferences.getString("twitter_id");
                    if (twitter_username.equals("null")) {
                        Snackbar.make(requireActivity().findViewById(R.id.mainContainer), getString(R.string.msg_twitter_belumAda), Snackbar.LENGTH_LONG).show();
                    } else {
                        String urlTt = "https://twitter.com/" + twitter_username;
                        // The Twitter app is targeted with setPackage. Without it, getPackageInfo
                        // throws and the catch toasts that the app is missing, then opens the web
                        // profile.
                        rootView.getContext().getPackageManager().getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setPackage("com.twitter.android");
                        intent.setData(Uri.parse(urlTt));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(requireContext(), getString(R.string.msg_twitter_belumInstall), Toast.LENGTH_LONG).show();
                    String user_name = loginPreferences.getString("twitter_id");
                    String url = "https://twitter.com/" + user_name;
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.rlYoutube:
                try {
                    String user_name = loginPreferences.getString("youtube_id");
                    String urlYt = "http://youtube.com/" + user_name;
                    if (user_name.equals("null")) {
                        Snackbar.make(requireActivity().findViewById(R.id.mainContainer), getString(R.string.msg_youtube_belumAda), Snackbar.LENGTH_LONG).show();
                    } else {
                        // YouTube works like Instagram. The plain channel link is used when the
                        // app is installed, and the "c/" link when getPackageInfo throws.
                        rootView.getContext().getPackageManager().getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlYt));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    String user_name = loginPreferences.getString("youtube_id");
                    String url = "http://youtube.com/c/" + user_name;
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                break;
            case R.id.lynPortalWebPusat:
                bundle = new Bundle();
                // Both the URL and the label come from string resources rather than from the
                // server.
                bundle.putString("URLWebview", getString(R.string.urlPortalWebPusat));
                bundle.putString("TipeData", getString(R.string.label_portal_pusat));
                panggilWebViewinternal(bundle);
                break;
            case R.id.lynInfoCovid:
                bundle = new Bundle();
                // The URL is the one deviceFind cached from urlSebaranCovid.
                bundle.putString("URLWebview", sitePreferences.getSiteUrlSebaranCovid());
                bundle.putString("TipeData", getString(R.string.label_infoCovid19));
                panggilWebViewinternal(bundle);
                break;
            case R.id.lynInfoKesehatan:
                bundle = new Bundle();
                bundle.putString("URLWebview", getString(R.string.urlInformasiKesehatan));
                bundle.putString("TipeData", getString(R.string.label_info_kesehatan));
                panggilWebViewinternal(bundle);
                break;
            case R.id.tvTajukAll:
                bundle = new Bundle();
                bundle.putString("TipeData", "Berita_Fragment");
                bundle.putString("JenisPost", "0");
                panggilListDataFragment(bundle);
                break;
            case R.id.lynSosmed:
                showBottomSheetDialog("Btm_Sosmed");
                break;
        }
    }

    void panggilTelepon() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // "-" is what deviceFind stores when the number is missing or null, so it counts as empty.
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        if (loginPreferences.getString("telp_psc2").isEmpty() || loginPreferences.getString("telp_psc2").equals("-")) {
            ToastMessage.showLong(getContext(), getString(R.string.msg_noTeleponPsc));
        } else {
            callIntent.setData(Uri.parse("tel:" + loginPreferences.getString("telp_psc2")));
            startActivity(callIntent);
        }
    }

    void panggilWAMessage(String nomorWA) {
        try {
            Intent intent = new Intent();
            String url = "https://api.whatsapp.com/send?phone=" + nomorWA;
            // The literal "null" means no number was stored. When WhatsApp is not installed,
            // getPackageInfo throws and the catch shows the not-installed toast. The number goes
            // into the link's phone parameter unchanged.
            if (nomorWA.equals("null")) {
                Toast.makeText(getContext(), getString(R.string.msg_belumadaWA), Toast.LENGTH_LONG).show();
            } else {
                rootView.getContext().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.msg_beluminstallwa), Toast.LENGTH_LONG).show();
        }
    }

    void panggilListDataFragment(Bundle bundle) {
        // Replaces the main container and adds the transaction to the back stack, so Back returns
        // here. The four animations cover enter, exit, pop enter and pop exit.
        ListDataRecyclerview_Fragment listDataRecyclerview_fragment = new ListDataRecyclerview_Fragment();
        listDataRecyclerview_fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                .replace(R.id.frameContainer, listDataRecyclerview_fragment, "ListDataRecyclerview_Fragment")
                .addToBackStack(null)
                .commit();
    }

    public void panggilWebViewinternal(Bundle bundle) {
        panggilWebViewinternal(fragmentManager, bundle);
    }

    public void panggilWebViewinternal(FragmentManager fragmentManager, Bundle bundle) {
        // The one-argument form passes this fragment's fragmentManager. Webview_Fragment receives
        // its URL and title through the arguments bundle.
        Webview_Fragment webview_fragment = new Webview_Fragment();
        webview_fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                .replace(R.id.frameContainer, webview_fragment, "Webfiew_Fragment")
                .addToBackStack(null)
                .commit();
    }

    //FIND DEVICE
    public void deviceFind() {
        // Refreshes what the server holds for this device. Both listeners hide the progress dialog
        // first. On success, the social, portal, site and feature settings are cached, the contact
        // lists are rebuilt and disabled cards are hidden; then the online flag decides between
        // updating the login state and logging out.
        showProgressDialog(getString(R.string.msg_pleasewait));
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.findDevice,
                response -> {
                    hideProgressDialog();
                    Log.v("FindDeviceLogin", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            JSONObject data = object.getJSONObject("data");

                            // master_telepon is optional. Without it, the contact lists and the
                            // isMulti flags keep their earlier values.
                            if (data.has("master_telepon")) {
                                setupmultiphonewa(data.getJSONArray("master_telepon"));
                            }

                            loginPreferences.setData("fb_name", ValidateObject.nullString(data, "fb_name"));
                            loginPreferences.setData("fb_id", ValidateObject.nullString(data, "fb_id"));
                            loginPreferences.setData("ig_account", ValidateObject.nullString(data, "ig_account"));
                            loginPreferences.setData("portal_url", ValidateObject.nullString(data, "portal_url"));
                            loginPreferences.setData("twitter_id", ValidateObject.nullString(data, "twitter_id"));
                            loginPreferences.setData("youtube_id", ValidateObject.nullString(data, "youtube_id"));
                            loginPreferences.setData("whatsapp_no", ValidateObject.nullString(data, "whatsapp_no"));
                            loginPreferences.setData("map_string", ValidateObject.nullString(data, "map_string"));

                            sitePreferences.setSiteTitle(ValidateObject.nullString(data, "site_title"));
                            loginPreferences.setData("portal_text", ValidateObject.nullString(data, "portal_text"));
                            loginPreferences.setData("map_string", ValidateObject.nullString(data, "map_string"));
                            loginPreferences.setData("map_lat", ValidateObject.nullString(data, "map_lat"));
                            loginPreferences.setData("map_lon", ValidateObject.nullString(data, "map_lon"));
                            sitePreferences.setSiteEmail(ValidateObject.nullString(data, "email"));
                            sitePreferences.setIsLayanan(ValidateObject.nullString(data, "isAllowLayanan"));
                            sitePreferences.setSiteManualBook(ValidateObject.nullString(data, "urlManualBookEB", "http://manualbook.example/view-by-category/2"));
                            sitePreferences.setSiteUrlSebaranCovid(ValidateObject.nullString(data, "urlSebaranCovid"));
                            sitePreferences.setIsAntrian(ValidateObject.nullString(data, "isAntrianEnabled"));
                            sitePreferences.setString("isHomecareEnabled", ValidateObject.nullString(data, "isHomecareEnabled"));
                            sitePreferences.setString("idTipeHomecare", ValidateObject.nullString(data, "idTipeHomecare"));
                            sitePreferences.setString("isFaskesHomecare", ValidateObject.nullString(data, "isFaskesHomecare"));

                            sitePreferences.setString("isMasterSosmedEnabled", ValidateObject.nullString(data, "isMasterSosmedEnabled"));

                            // The master social list is stored only while the feature is enabled,
                            // so switching it off leaves the last stored list in place.
                            if(ValidateObject.nullString(data, "isMasterSosmedEnabled").equals("1")){
                                sitePreferences.setString("masterSosmed", ValidateObject.nullString(data, "masterSosmed"));
                            }

                            // Only the expanded title is refreshed here. tvKeteranganCompact keeps
                            // the value setupInitial read from the cache.
                            tvKeterangan.setText(sitePreferences.getSiteTitle());
                            tvPortalText.setText(loginPreferences.getString("portal_text"));

                            //Menu Layanan
                            setMenuLayanan();

                            if (data.has("user")) {
                                JSONObject user = data.getJSONObject("user");

                                loginPreferences.setData("nama", ValidateObject.nullString(user, "nama"));
                                loginPreferences.setData("username", ValidateObject.nullString(user, "username"));
                                loginPreferences.setData("email", ValidateObject.nullString(user, "email"));

                                loginPreferences.setData("user_id", ValidateObject.nullString(user, "id"));
                                loginPreferences.setData("status", ValidateObject.nullString(user, "status"));
                                loginPreferences.setData("ktp", ValidateObject.nullString(user, "ktp"));
                                loginPreferences.setData("tanggalLahir", ValidateObject.nullString(user, "tanggalLahir"));
                                loginPreferences.setData("jenisKelamin", ValidateObject.nullString(user, "jenisKelamin"));
                            }

                            if (data.has("penduduk")) {
                                if(!data.isNull("penduduk")){
                                    JSONObject user = data.getJSONObject("penduduk");
                                    loginPreferences.setData("nik", ValidateObject.nullString(user, "nik"));
                                    loginPreferences.setData("tgl_lahir", ValidateObject.nullString(user, "tgl_lahir"));
                                    loginPreferences.setData("jenis_kelamin", ValidateObject.nullString(user, "jenis_kelamin"));
                                }
                            }

                            // Both PSC keys must be present before either is read. A missing or
                            // null number is stored as "-", which panggilTelepon treats as no
                            // number.
                            if (data.has("telp_psc1") && data.has("telp_psc2")) {
                                try {

                                    if (!data.isNull("telp_psc1")) {
                                        loginPreferences.setData("telp_psc1", data.getString("telp_psc1"));
                                    } else {
                                        loginPreferences.setData("telp_psc1", "-");
                                    }

                                    if (!data.isNull("telp_psc2")) {
                                        loginPreferences.setData("telp_psc2", data.getString("telp_psc2"));
                                    } else {
                                        loginPreferences.setData("telp_psc2", "-");
                                    }
                                } catch (JSONException e) {
                                    loginPreferences.setData("telp_psc1", "-");
                                    loginPreferences.setData("telp_psc2", "-");
                                    e.printStackTrace();
                                }
                            } else {
                                loginPreferences.setData("telp_psc1", "-");
                                loginPreferences.setData("telp_psc2", "-");
                            }

                            // getString throws when online is absent. The catch then skips
                            // everything after this point, the logout branch included.
                            if (data.getString("online").equals("1")) {
                                devicePreferences.setDeviceLogin(true);
                                devicePreferences.setDeviceState(data.getString("state"));

                                if (data.has("telepon")) {
                                    if(!data.isNull("telepon")){
                                        JSONObject telepon = data.getJSONObject("telepon");
                                        loginPreferences.setData("telepon", telepon.getString("nomor"));
                                        loginPreferences.setData("nomor", telepon.getString("nomor"));
                                    }else{
                                        loginPreferences.setData("telepon", getString(R.string.label_kosong));
                                    }
                                } else {
                                    loginPreferences.setData("telepon", getString(R.string.label_kosong));
                                }

                                if (data.has("alamat") && !data.isNull("alamat")) {
                                    JSONObject alamat = data.getJSONObject("alamat");

                                    loginPreferences.setData("alamat", ValidateObject.nullString(alamat, "alamat"));
                                    loginPreferences.setData("alamatLat", ValidateObject.nullString(alamat, "lat"));
                                    loginPreferences.setData("alamatLon", ValidateObject.nullString(alamat, "lng"));

                                    loginPreferences.setData("alamat", ValidateObject.nullString(alamat,"alamat"));

                                } else {
                                    loginPreferences.setData("alamat", getString(R.string.label_kosong));
                                }

                                String state = data.getString("state");

                                // State "0" clears the monitoring flag and the stored EB time. "1"
                                // broadcasts alertWaiting. "2" broadcasts requestReceived with the
                                // server message and clears the time. Other states change nothing
                                // here.
                                switch (state) {
                                    case "0":
                                        devicePreferences.setDeviceMonitorAmb(false);
                                        userPreferences.setCurrentTimeEB("");
                                        break;
                                    case "1":
                                        requireContext().sendBroadcast(new Intent("alertWaiting"));
                                        break;
                                    case "2":
                                        Intent i = new Intent("requestReceived");
                                        i.putExtra("message", data.getString("message"));
                                        requireContext().sendBroadcast(i);
                                        userPreferences.setCurrentTimeEB("");
                                        break;
                                }

                                // A registration whose status_pendaftaran is "10" opens the
                                // arrival modal. Its id stays in pendaftaranId for accept, cancel
                                // and reschedule. Without operasionalLayanan, jam_operasional
                                // stays empty inside the message.
                                if (data.has("pendaftaran")) {
                                    if(!data.isNull("pendaftaran")){
                                        JSONObject pendaftaran = data.getJSONObject("pendaftaran");

                                        pendaftaranId = ValidateObject.nullString(pendaftaran, "id");
                                        String nomor_pendaftaran = ValidateObject.nullString(pendaftaran, "nomor_pendaftaran");
                                        String no_urut_pendaftaran = ValidateObject.nullString(pendaftaran, "no_urut_pendaftaran");
                                        String jam_operasional = "";

                                        if (pendaftaran.has("operasionalLayanan")) {
                                            JSONObject operasionalLayanan = pendaftaran.getJSONObject("operasionalLayanan");
                                            jam_operasional = ValidateObject.nullString(operasionalLayanan, "jam_mulai") +" s/d "+ ValidateObject.nullString(operasionalLayanan, "jam_selesai");
                                        }

                                        String confirmText = "Anda memiliki jadwal pemeriksaan ke "+no_urut_pendaftaran+" hari ini dengan nomor pendaftaran "+nomor_pendaftaran+". Jam operasional layanan mulai "+jam_operasional+". Apakah anda akan datang ?";
                                        String status_pendaftaran = ValidateObject.nullString(pendaftaran, "status_pendaftaran");
                                        if(status_pendaftaran.equals("10")) {
                                            modalKedatangan(confirmText);
                                        }
                                    }
                                }
                            } else {
                                // The server says the device is offline: all login and device
                                // preferences are cleared and the login activity is started. This
                                // fragment's activity is not finished here.
                                devicePreferences.setDeviceLogin(false);

                                loginPreferences.clear();
                                devicePreferences.clear();
                                startActivity(new Intent(requireActivity(), LoginActivity.class));
                            }
                        } else {
                            Toast.makeText(requireContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                },
                volleyError -> {
                    hideProgressDialog();
                    if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                        Toast.makeText(requireContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                // The push token and the language values are read when Volley builds the body, as
                // with every getParams here.
                params.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }

    /**
     * Checks the open sheet's fields in a fixed order and toasts the first missing one. A request
     * goes out only when every check passes. The type flag and id_kategori are set before the
     * checks, so they stay set when a check fails; the next emergency hold clears them again.
     */
    void checkRequestBantuan(String type) {
        switch (type) {
            case "Btm_Ambulan":
                is_requestAmbulan = true;
                id_kategori = 723;
                if (strKeluhan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_keluhantidakkosong));
                } else if (strLokasiPenjemputan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_pilihlokasipenjemputan));
                } else if (strLokasiTujuan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_pilihlokasitujuan));
                } else {
                    createRequestAmbulan();
                }
                break;
            case "Btm_BusTayo":
                id_kategori = 723;
                is_bustayo = true;
                if (strKeluhan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_keluhantidakkosong));
                } else if (strWaktu.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_waktunokosong));
                } else if (faskesAsal.getText().toString().isEmpty() || id_lokasi == null) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_faskesnokosong));
                } else if (faskesTujuan.getText().toString().isEmpty() || id_lokasi_tujuan == null) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_petugasnokosong));
                } else {
                    requestBusTayo(id_lokasi, id_lokasi_tujuan, strKeluhan, strWaktu);
                }
                break;
            case "Btm_Homecare":
                id_kategori = 43;
                is_homecare = true;

                // getIdentifier returns 0 when the build defines no id_faskes string. When one
                // exists, the faskes is fixed to it, and the marker "handlebyrs" makes
                // requestBantuan leave id_sift out.
                int is_rs = getResources().getIdentifier("id_faskes", "string", requireContext().getPackageName());
                if (is_rs != 0) {
                    id_lokasi = getString(is_rs);
                    id_sift = "handlebyrs";
                }

                // A homecare request sends the saved address coordinates, so a missing address
                // blocks it. deviceFind stores a missing address as the label_kosong text.
                if (loginPreferences.getString("alamat").equals(getString(R.string.label_kosong))) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_noalamat));
                } else if (strKeluhan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_keluhantidakkosong));
                } else if (faskesAsal.getText().toString().isEmpty() && is_rs == 0 && (!setupTipeHomecare.equals("1") && !setupTipeHomecare.equals("2"))) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_faskesnokosong));
                } else {
                    createRequestAmbulan();
                }
                break;
            case "Btm_Covid":
                id_kategori = 1068;
                is_covid = true;
                if (strNamaTerlapor.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_namanokosong));
                } else if (strAlamat.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_alamatnokosong));
                } else if (strKeluhan.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_keterangannokosong));
                } else if (strWaktu.isEmpty()) {
                    new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_waktunokosong));
                } else {
                    // With the upload box ticked, the image picker opens first, and
                    // onActivityResult encodes the image and then sends. Cancelling the picker
                    // sends nothing.
                    if (isUploadGambar) {
                        startActivityForResult(
                                new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                app.REQUEST_CODE_UPLOAD_GAMBAR);
                    } else {
                        createRequestAmbulan();
                    }
                }
                break;
        }
    }

    /**
     * Only the service categories (homecare, ambulance or bus, covid) are reset to 0. A category
     * picked with the police, fire or disaster button stays selected for the next emergency hold.
     */
    private void clearServiceCategory() {
        if (id_kategori == 43 || id_kategori == 723 || id_kategori == 1068) {
            id_kategori = 0;
        }
    }

    public void requestBantuan() {
        // Sends the help request. The URL carries the login token, and the body is built from the
        // flags, the fields and the fix as they are when Volley builds it.
        showProgressDialog(getString(R.string.msg_kirimSinyal));
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.requestBantuan + "?token=" + loginPreferences.getString("token"),
                response -> {
                    Log.v("Request", response);
                    try {
                        hideProgressDialog();
                        JSONObject object = new JSONObject(response);

                        if (object.getBoolean("success")) {
                            hideProgressDialog();
                            // Per-request state is reset only on success, so after a refusal or a
                            // failed connection the same sheet can be submitted again with its
                            // values. The str* inputs and the pickup and destination types are not
                            // reset.
                            imageString = "";
                            is_homecare = false;
                            is_requestAmbulan = false;
                            is_covid = false;
                            id_lokasi = "";
                            id_sift = "";
                            namaPasien = "";

                            clearServiceCategory();
                            JSONObject data = object.getJSONObject("data");
                            // A request value of "1" means the server would not take a new
                            // request, and the message is shown as an alert. Any other value means
                            // it was accepted: alertWaiting is broadcast and response_timestamp is
                            // saved as the current EB time.
                            if (data.getString("request").equals("1")) {
                                alertDialog(getString(R.string.msg_tidakbisapencet), data.getString("message"));
                            } else {
                                requireContext().sendBroadcast(new Intent("alertWaiting"));
                                Snackbar.make(requireActivity().findViewById(R.id.mainContainer), data.getString("message"), Snackbar.LENGTH_LONG).show();
                                userPreferences.setCurrentTimeEB(object.getString("response_timestamp"));
                            }
                            if (bottomSheet != null) {
                                if (bottomSheet.isShowing()) {
                                    bottomSheet.dismiss();
                                }
                            }

                        } else {
                            Snackbar.make(requireActivity().findViewById(R.id.mainContainer), object.getString("message"), Snackbar.LENGTH_LONG).show();
                            ToastMessage.showLong(getContext(), ValidateObject.nullString(object, "message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    hideProgressDialog();
                    if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                        Toast.makeText(requireContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token_fcm", FirebaseInstanceId.getInstance().getToken());
                if (id_kategori > 0) {
                    params.put("id_kategori", String.valueOf(id_kategori));
                }

                // Homecare goes to the saved address, sending its stored coordinates with acc "0".
                // Other kinds send the device fix with acc "-1", or empty coordinates while no fix
                // is ready.
                if (is_homecare) {
                    params.put("alasan", strKeluhan);
                    if (id_lokasi != null) {
                        params.put("id_rs", id_lokasi);
                    }
                    params.put("id_jemput", "1");
                    // The "handlebyrs" marker leaves id_sift out. Otherwise id_sift is sent even
                    // when it is empty.
                    if (!id_sift.equals("handlebyrs")) {
                        params.put("id_sift", id_sift);
                    }

                    if (!namaPasien.isEmpty()) {
                        params.put("namaPasien", namaPasien);
                    }

                    params.put("lat", loginPreferences.getString("alamatLat"));
                    params.put("lng", loginPreferences.getString("alamatLon"));
                    params.put("acc", "0");
                } else {
                    if (isMyLocationReady) {
                        params.put("lat", String.valueOf(myLocation.getLatitude()));
                        params.put("lng", String.valueOf(myLocation.getLongitude()));
                        params.put("acc", "-1");
                    } else {
                        params.put("lat", "");
                        params.put("lng", "");
                        params.put("acc", "-1");
                    }
                }

                // Pickup type "0" is the current location, "1" home and "2" a typed address; only
                // "2" also sends the text as alamat_jemput.
                if (is_requestAmbulan) {
                    params.put("alasan", strKeluhan);
                    params.put("id_jemput", tipeLokasiPenjemputan);
                    if (tipeLokasiPenjemputan.equals("2")) {
                        params.put("alamat_jemput", strLokasiPenjemputan);
                    }
                    // Destination type "1" is a faskes picked by name, matched case-insensitively
                    // back to its id. listFaskes and spinnerDataRS are filled from the same
                    // getFaskes response, so index i addresses the same entry in both. When no
                    // name matches, id_rs goes out empty and the server refuses the destination.
                    if (tipeLokasiTujuan.equals("1")) {
                        id_lokasi = "";
                        for (int i = 0; i < listFaskes.size(); i++) {
                            if (strLokasiTujuan.equalsIgnoreCase(spinnerDataRS.getValue(i))) {
                                id_lokasi = spinnerDataRS.getId(i);
                                break;
                            }
                        }
                        params.put("id_rs", id_lokasi);
                        params.put("is_faskes", tipeLokasiTujuan);
                    } else {
                        params.put("is_faskes", "0");
                        params.put("tujuan", strLokasiTujuan);
                    }
                }

                // The reporter's name comes from the cached profile. foto holds the Base64 image,
                // or an empty string when no image was picked.
                if (is_covid) {
                    params.put("nama_pelapor", loginPreferences.getString("nama"));
                    params.put("nama_terlapor", strNamaTerlapor);
                    params.put("alamat", strAlamat);
                    params.put("keterangan", strKeluhan);
                    params.put("waktu_kejadian", strWaktu);
                    params.put("foto", imageString);
                }
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                // the push token is kept out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("token_fcm");
                Log.e("requestParams", logParams.toString());

                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    private void hideOption() {
        lynTopShow.setVisibility(View.GONE);
    }

    private void showOption() {
        lynTopShow.setVisibility(View.VISIBLE);
    }

    @Override
    public void alertDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        android.app.AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Ok", (dialogInterface, i) -> {
            dialogInterface.dismiss();

            if (devicePreferences.getDeviceState().equals("4")) {
                requireContext().sendBroadcast(new Intent("monitorAmbulan").putExtra("url", devicePreferences.getDeviceUrlMonitorAmb()));
            }
        });

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Reuses the shared dialog: it is dismissed and its content replaced, so only one such modal
     * shows at a time. "psc" lists RALTEREL phone entries. Any unmatched value, such as
     * "whatsapp", lists waAdapter.
     */
    void showDialogPhoneWa(String type) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog.setContentView(R.layout.modal_listkontak);
        dialog.findViewById(R.id.ivClose).setOnClickListener(view -> dialog.dismiss());
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (type.equals("telepon")) {

            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setAdapter(teleponAdapter);

        } else if (type.equals("spesial")) {

            ListTelephoneWaAdapter polisiAdapter = new ListTelephoneWaAdapter(listPolisi, getContext());
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setAdapter(polisiAdapter);

        } else if (type.equals("psc")) {

            ListTelephoneWaAdapter pscAdapter = new ListTelephoneWaAdapter(listPsc, getContext());
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setAdapter(pscAdapter);

        } else {

            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
            ((RecyclerView) dialog.findViewById(R.id.rvTelepon)).setAdapter(waAdapter);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Splits the server contact list. Police, BPBD and fire entries are grouped by instansi,
     * case-insensitively, and RALTEREL entries are kept only when jenis is "Telepon". Separately,
     * every entry goes to the phone list when jenis is exactly "Telepon" and to the WhatsApp list
     * otherwise. The lists are rebuilt on each call, but isMultiPhone and isMultiWa are only ever
     * set to true. A malformed entry is skipped.
     */
    void setupmultiphonewa(JSONArray multi) {

        ArrayList<List_teleponwa> telepon = new ArrayList<>();
        ArrayList<List_teleponwa> wa = new ArrayList<>();
        listPolisi = new ArrayList<>();
        listBpbd = new ArrayList<>();
        listDamkar = new ArrayList<>();
        listPsc = new ArrayList<>();

        for (int i = 0; i < multi.length(); i++) {
            try {
                JSONObject object1 = multi.getJSONObject(i);

                String nomor = object1.getString("nomor");
                String jenis = object1.getString("jenis");
                String instansi = object1.getString("instansi");
                String keterangan = object1.getString("keterangan");

                if (instansi.equalsIgnoreCase("KEPOLISIAN")) {
                    listPolisi.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                } else if (instansi.equalsIgnoreCase("BPBD")) {
                    listBpbd.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                } else if (instansi.equalsIgnoreCase("DAMKAR")) {
                    listDamkar.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                } else if (instansi.equalsIgnoreCase("RALTEREL") && jenis.equals("Telepon")) {
                    listPsc.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                }

                if (jenis.equals("Telepon")) {
                    isMultiPhone = true;
                    telepon.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                } else {
                    isMultiWa = true;
                    wa.add(new List_teleponwa(nomor, jenis, instansi, keterangan));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // New adapters replace the old ones. A dialog already showing keeps the adapter it was
        // given.
        teleponAdapter = new ListTelephoneWaAdapter(telepon, getContext());
        waAdapter = new ListTelephoneWaAdapter(wa, getContext());
    }


    /**
     * Builds a new sheet on each call and keeps it in bottomSheet, which requestBantuan and
     * requestBusTayo close on a response. spinnerDataRS and spinnerDataPetugas are reset here and
     * refilled by the fetch this sheet starts.
     */
    private void showBottomSheetDialog(String type) {
        spinnerDataRS = new SpinnerData();
        spinnerDataPetugas = new SpinnerData();
        bottomSheet = new BottomSheetDialog(requireActivity());

        switch (type) {

            case "Btm_Homecare":
                bottomSheet.setContentView(R.layout.bottom_reqhomecare);
                // With cancelable off, Back and outside taps are ignored. The sheet closes only
                // through its close icon or after a response to a send.
                bottomSheet.setCancelable(false);
                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> bottomSheet.dismiss());
                faskesAsal = bottomSheet.findViewById(R.id.actFaskesAsal);
                petugasAsal = bottomSheet.findViewById(R.id.actFaskesPetugas);
                pasien = bottomSheet.findViewById(R.id.actPasien);
                ((TextView) bottomSheet.findViewById(R.id.tvAlamatHomecare)).setText("Akan dikirim ke alamat : " + loginPreferences.getString("alamat"));

                // Fills the patient dropdown in the background. The field is shown only for type
                // "2", but the fetch runs for every type.
                getPasien();
                // Type "1" hides the staff and pickup faskes fields and fetches no faskes. "2"
                // does the same and shows the patient field. "9" and "10" hide only the staff
                // field and fall through to the homecare faskes fetch, which every other type also
                // runs.
                switch (setupTipeHomecare) {
                    case "1":
                        bottomSheet.findViewById(R.id.lynFaskesPetugas).setVisibility(View.GONE);
                        bottomSheet.findViewById(R.id.lynfaskesjemput).setVisibility(View.GONE);
                        break;

                    case "2":
                        bottomSheet.findViewById(R.id.lynFaskesPetugas).setVisibility(View.GONE);
                        bottomSheet.findViewById(R.id.lynfaskesjemput).setVisibility(View.GONE);
                        bottomSheet.findViewById(R.id.lynPasien).setVisibility(View.VISIBLE);
                        break;

                    case "9":
                    case "10":
                        bottomSheet.findViewById(R.id.lynFaskesPetugas).setVisibility(View.GONE);
                    default:
                        getFaskes(true, true);
                        break;
                }

                // Leaving the field checks its text against the faskes names, ignoring case.
                // Typing "rs umum" with "RS Umum" listed keeps the text and sets its id. With no
                // match, the last loop pass toasts and clears the text and id_lokasi. An empty
                // list skips the loop, so the text is kept.
                faskesAsal.setOnFocusChangeListener((view, b) -> {
                    if (b) {
                        faskesAsal.showDropDown();
                    } else {
                        if (faskesAsal.getText().length() > 0) {
                            boolean isExist = false;

                            for (int j = 0; j < listFaskes.size(); j++) {
                                if (faskesAsal.getText().toString().equalsIgnoreCase(spinnerDataRS.getValue(j))) {
                                    id_lokasi = spinnerDataRS.getId(j);
                                    isExist = true;
                                }
                                if (j == listFaskes.size() - 1 && !isExist) {
                                    Toast.makeText(getContext(), "Faskes tidak tersedia", Toast.LENGTH_SHORT).show();
                                    faskesAsal.setText("");
                                    id_lokasi = "";
                                }
                            }
                        }
                    }
                });

                // Same check for the staff field: a typed name must match a loaded staff entry or
                // the field and id_sift are cleared.
                petugasAsal.setOnFocusChangeListener((view, b) -> {
                    if (b) {
                        petugasAsal.showDropDown();
                    } else {
                        if (petugasAsal.getText().length() > 0) {
                            boolean isExist = false;

                            for (int j = 0; j < listPetugas.size(); j++) {
                                if (petugasAsal.getText().toString().equalsIgnoreCase(spinnerDataPetugas.getValue(j))) {
                                    id_sift = spinnerDataPetugas.getId(j);
                                    isExist = true;
                                }
                                if (j == listPetugas.size() - 1 && !isExist) {
                                    Toast.makeText(getContext(), "Petugas tidak tersedia", Toast.LENGTH_SHORT).show();
                                    petugasAsal.setText("");
                                    id_sift = "";
                                }
                            }
                        }
                    }
                });

                // A picked faskes sets id_lokasi and loads its staff unless the type is empty or
                // appears inside "1,9,10". So "2" loads staff, while "1", "9" and "10", whose
                // sheets hide the staff field, do not.
                faskesAsal.setOnItemClickListener((adapterView, view, i, l) -> {
                    for (int j = 0; j < listFaskes.size(); j++) {
                        if (adapterView.getItemAtPosition(i).equals(spinnerDataRS.getValue(j))) {
                            id_lokasi = spinnerDataRS.getId(j);

                            if (!setupTipeHomecare.equals("") && !"1,9,10".contains(setupTipeHomecare)) {
                                getPetugas(spinnerDataRS.getId(j));
                            }
                        }
                    }
                });

                faskesAsal.setOnClickListener(view -> faskesAsal.showDropDown());
                petugasAsal.setOnClickListener(view -> petugasAsal.showDropDown());

                // namaPasien is overwritten only when the field has text, so an empty field keeps
                // a name from an earlier attempt that was not sent. requestBantuan clears it after
                // a success.
                bottomSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    strKeluhan = ((TextInputEditText) bottomSheet.findViewById(R.id.teKeluhan)).getText().toString();
                    if (!pasien.getText().toString().isEmpty()) {
                        namaPasien = pasien.getText().toString();
                    }
                    checkRequestBantuan(type);
                });

                bottomSheet.findViewById(R.id.btnHub119).setOnClickListener(view -> panggilTelepon());

                break;

            case "Btm_Ambulan":
                bottomSheet.setContentView(R.layout.bottom_reqambulance);
                bottomSheet.setCancelable(false);
                // All faskes are loaded without an adapter. The list feeds the destination option
                // sheet and the name-to-id match in requestBantuan.
                getFaskes(false, false);

                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> {
                    bottomSheet.dismiss();
                });

                AutoCompleteTextView actLokasiPenjemputan = bottomSheet.findViewById(R.id.actLokasiPenjemputan);
                // The option sheets write tipeLokasiPenjemputan, tipeLokasiTujuan and the str
                // fields, and fill the text of these fields when confirmed.
                actLokasiPenjemputan.setOnClickListener(view -> showBottomSheetDialogOption("Btm_OptionLokasiJemput", bottomSheet));

                AutoCompleteTextView actLokasiTujuan = bottomSheet.findViewById(R.id.actLokasiTujuan);
                actLokasiTujuan.setOnClickListener(view -> showBottomSheetDialogOption("Btm_OptionTujuan", bottomSheet));

                bottomSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    strKeluhan = ((TextInputEditText) bottomSheet.findViewById(R.id.teKeluhan)).getText().toString();
                    checkRequestBantuan(type);
                });
                break;

            case "Btm_BusTayo":
                bottomSheet.setContentView(R.layout.bottom_reqbustayo);
                bottomSheet.setCancelable(false);
                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> {
                    bottomSheet.dismiss();
                });
                faskesAsal = bottomSheet.findViewById(R.id.actFaskesAsal);
                faskesTujuan = bottomSheet.findViewById(R.id.actFaskesTujuan);
                // The reply replaces spinnerDataRS and spinnerDataRSTujuan and fills both
                // dropdowns.
                getFaskesBusTayo();

                faskesAsal.setOnItemClickListener((adapterView, view, i, l) -> {
                    for (int j = 0; j < listFaskes.size(); j++) {
                        if (adapterView.getItemAtPosition(i).equals(spinnerDataRS.getValue(j))) {
                            id_lokasi = spinnerDataRS.getId(j);
                        }
                    }
                });

                faskesTujuan.setOnItemClickListener((adapterView, view, i, l) -> {
                    for (int j = 0; j < listFaskesTujuan.size(); j++) {
                        if (adapterView.getItemAtPosition(i).equals(spinnerDataRSTujuan.getValue(j))) {
                            id_lokasi_tujuan = spinnerDataRSTujuan.getId(j);
                        }
                    }
                });

                faskesAsal.setOnClickListener(view -> faskesAsal.showDropDown());
                faskesTujuan.setOnClickListener(view -> faskesTujuan.showDropDown());

                TextInputEditText actTanggal = bottomSheet.findViewById(R.id.actTanggal);
                actTanggal.setOnClickListener(view -> {
                    showDateTimePicker(actTanggal);
                });

                bottomSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    strKeluhan = ((TextInputEditText) bottomSheet.findViewById(R.id.tieKeluhan)).getText().toString();
                    // strWaktu is whatever showDateTimePicker wrote, in the unpadded
                    // year-month-day form.
                    strWaktu = actTanggal.getText().toString();
                    checkRequestBantuan(type);
                });

                break;

            case "Btm_Covid":
                bottomSheet.setContentView(R.layout.bottom_laporcovid);
                bottomSheet.setCancelable(false);
                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> bottomSheet.dismiss());

                TextInputEditText waktu = bottomSheet.findViewById(R.id.teWaktu);
                // One calendar per sheet, shared by both pickers, so the time picker starts from
                // the date just chosen.
                Calendar myCalendar = Calendar.getInstance();

                // The seconds come from the moment the sheet opened, since the pickers never set
                // them.
                TimePickerDialog.OnTimeSetListener time = (timePicker, hourOfDay, minute) -> {
                    myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    myCalendar.set(Calendar.MINUTE, minute);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

                    waktu.setText(waktu.getText() +" "+ sdf.format(myCalendar.getTime()));
                };

                // Picking a date writes "yyyy-MM-dd" and opens the time picker, whose listener
                // appends " HH:mm:ss", giving "yyyy-MM-dd HH:mm:ss". Cancelling the time picker
                // leaves only the date. Picking a new date rewrites the whole text.
                DatePickerDialog.OnDateSetListener date = (datePicker, year, month, day) -> {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, month);
                    myCalendar.set(Calendar.DAY_OF_MONTH, day);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                    waktu.setText(sdf.format(myCalendar.getTime()));

                    new TimePickerDialog(getContext() ,
                            time , myCalendar.get(Calendar.HOUR_OF_DAY) , myCalendar.get(Calendar.MINUTE) , true).show();

                };

                // Both gaining focus and a click open the date picker, so the first tap on the
                // field reaches it either way.
                waktu.setOnFocusChangeListener((view, b) -> {
                    if(b){
                        new DatePickerDialog(getContext() ,
                                date,
                                myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                waktu.setOnClickListener(view -> new DatePickerDialog(getContext() ,
                        date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show());

                bottomSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    strNamaTerlapor = ((TextInputEditText) bottomSheet.findViewById(R.id.teNamaTerlapor)).getText().toString();
                    strAlamat = ((TextInputEditText) bottomSheet.findViewById(R.id.teAlamatLengkap)).getText().toString();
                    strWaktu = waktu.getText().toString();
                    strKeluhan = ((TextInputEditText) bottomSheet.findViewById(R.id.teKeluhan)).getText().toString();
                    isUploadGambar = ((CheckBox) bottomSheet.findViewById(R.id.cbUploadGambar)).isChecked();

                    checkRequestBantuan(type);
                });
                break;

            case "Btm_PhoneWa":
                bottomSheet.setContentView(R.layout.bottom_phonewa);
                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> bottomSheet.dismiss());

                ((TextView) bottomSheet.findViewById(R.id.titleBtmSheet)).append(" " + typeBtmPhoneWa.toUpperCase(Locale.ROOT));

                ListTelephoneWaAdapter bpbdAdapter, polisiAdapter, damkarAdapter;

                // Any value other than "polisi" and "damkar" lists the BPBD contacts.
                if (typeBtmPhoneWa.equals("polisi")) {
                    polisiAdapter = new ListTelephoneWaAdapter(listPolisi, getContext());
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setAdapter(polisiAdapter);
                } else if (typeBtmPhoneWa.equals("damkar")) {
                    damkarAdapter = new ListTelephoneWaAdapter(listDamkar, getContext());
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setAdapter(damkarAdapter);
                } else {
                    bpbdAdapter = new ListTelephoneWaAdapter(listBpbd, getContext());
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setLayoutManager(new LinearLayoutManager(getContext()));
                    ((RecyclerView) bottomSheet.findViewById(R.id.rvTelepon)).setAdapter(bpbdAdapter);
                }

                break;

            case "Btm_Sosmed":
                bottomSheet.setContentView(R.layout.bottom_sosmed);
                bottomSheet.findViewById(R.id.ivClose).setOnClickListener(view -> bottomSheet.dismiss());

                bottomSheet.findViewById(R.id.rlFacebook).setOnClickListener(this);
                bottomSheet.findViewById(R.id.rlInstagram).setOnClickListener(this);
                bottomSheet.findViewById(R.id.rlYoutube).setOnClickListener(this);
                bottomSheet.findViewById(R.id.rlTwitter).setOnClickListener(this);

                // When the master list is enabled, the fixed icon row is hidden and the list
                // cached by deviceFind is shown instead.
                if (sitePreferences.getString("isMasterSosmedEnabled").equals("1")){
                    bottomSheet.findViewById(R.id.laySosmed).setVisibility(View.GONE);
                    bottomSheet.findViewById(R.id.rvMasterSosmed).setVisibility(View.VISIBLE);
                    getDataMasterSosmed(bottomSheet);
                }

                break;
        }

        // Adjust-resize lets the keyboard shrink the sheet instead of covering its fields.
        bottomSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        bottomSheet.show();
    }

    public void showDateTimePicker(final TextInputEditText inputEditText) {

        // Get Current Date
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                android.R.style.Theme_Holo_Dialog,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months count from 0, hence the + 1, and nothing is
                        // zero-padded. Month index 2 and day 9 give "-3-9" after the year, unlike
                        // the padded form the covid sheet writes.
                        String str_date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        inputEditText.setText(str_date);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // The range runs from now to one month ahead. The minimum is set before the calendar is
        // advanced, since add changes the same calendar.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH, 1);
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }

    private void showBottomSheetDialogOption(String type, BottomSheetDialog parentSheet) {
        // Opens a second sheet over parentSheet to choose a pickup or a destination. Choices go
        // into the shared tipe and str fields, and a confirmed choice is also written into the
        // parent's text field.
        BottomSheetDialog optionSheet = new BottomSheetDialog(requireActivity());
        switch (type) {
            case "Btm_OptionLokasiJemput":
                optionSheet.setContentView(R.layout.bottom_option_lokasipenjemputan);
                optionSheet.setCancelable(false);
                // "2" reveals the address field; "0" and "1" fill the text from a label and hide
                // it again.
                optionSheet.findViewById(R.id.rbLokasiLain).setOnClickListener(view -> {
                    tipeLokasiPenjemputan = "2";
                    optionSheet.findViewById(R.id.lynLokasiLain).setVisibility(View.VISIBLE);
                });

                optionSheet.findViewById(R.id.rbLokasiSaatini).setOnClickListener(view -> {
                    tipeLokasiPenjemputan = "0";
                    strLokasiPenjemputan = getString(R.string.label_lokasisaatini);
                    optionSheet.findViewById(R.id.lynLokasiLain).setVisibility(View.GONE);
                });

                optionSheet.findViewById(R.id.rbRumah).setOnClickListener(view -> {
                    tipeLokasiPenjemputan = "1";
                    strLokasiPenjemputan = getString(R.string.label_opsiRumah);
                    optionSheet.findViewById(R.id.lynLokasiLain).setVisibility(View.GONE);
                });

                optionSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    // A typed address must not be empty. For the other choices the current text is
                    // copied as is, and an empty one is caught later by checkRequestBantuan.
                    if (tipeLokasiPenjemputan.equals("2")) {
                        strLokasiPenjemputan = ((TextInputEditText) optionSheet.findViewById(R.id.teAlamatLengkap)).getText().toString();
                        if (strLokasiPenjemputan.isEmpty()) {
                            new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_inputalamatdahulu));
                        } else {
                            ((AutoCompleteTextView) parentSheet.findViewById(R.id.actLokasiPenjemputan)).setText(strLokasiPenjemputan);
                            optionSheet.dismiss();
                        }
                    } else {
                        ((AutoCompleteTextView) parentSheet.findViewById(R.id.actLokasiPenjemputan)).setText(strLokasiPenjemputan);
                        optionSheet.dismiss();
                    }
                });
                break;
            case "Btm_OptionTujuan":
                optionSheet.setContentView(R.layout.bottom_option_lokastujuan);
                optionSheet.setCancelable(false);

                // The destination dropdown lists the names spinnerDataRS holds when this sheet
                // opens; the ambulance sheet started getFaskes to fill them.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        getContext(),
                        R.layout.spinner_item,
                        spinnerDataRS.getListValue());

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                AutoCompleteTextView faskesTujuan = optionSheet.findViewById(R.id.actFaskesTujuan);
                faskesTujuan.setAdapter(adapter);

                optionSheet.findViewById(R.id.rbLokasiLain).setOnClickListener(view -> {
                    tipeLokasiTujuan = "0";
                    optionSheet.findViewById(R.id.lynAlamatLengkap).setVisibility(View.VISIBLE);
                    optionSheet.findViewById(R.id.lynFaskesTujuan).setVisibility(View.GONE);
                });

                optionSheet.findViewById(R.id.rbFaskes).setOnClickListener(view -> {
                    tipeLokasiTujuan = "1";
                    optionSheet.findViewById(R.id.lynAlamatLengkap).setVisibility(View.GONE);
                    optionSheet.findViewById(R.id.lynFaskesTujuan).setVisibility(View.VISIBLE);

                });

                optionSheet.findViewById(R.id.btnMeminta).setOnClickListener(view -> {
                    // "0" reads the typed address. Any other value, including the initial empty
                    // one, reads the faskes field, and requestBantuan maps a name to an id only
                    // when the type is "1".
                    if (tipeLokasiTujuan.equals("0"))
                        {
                        strLokasiTujuan = ((TextInputEditText) optionSheet.findViewById(R.id.teAlamatLengkap)).getText().toString();
                        if (strLokasiTujuan.isEmpty()) {
                            new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_inputalamatdahulu));
                        } else {
                            ((AutoCompleteTextView) parentSheet.findViewById(R.id.actLokasiTujuan)).setText(strLokasiTujuan);
                            optionSheet.dismiss();
                        }
                    } else {
                        strLokasiTujuan = faskesTujuan.getText().toString();
                        if (strLokasiTujuan.isEmpty()) {
                            new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_pilihfaskesdahulu));
                        } else {
                            ((AutoCompleteTextView) parentSheet.findViewById(R.id.actLokasiTujuan)).setText(strLokasiTujuan);
                            optionSheet.dismiss();
                        }
                    }
                });
                break;
        }

        // Set after the switch, so both option layouts must contain ivClose.
        optionSheet.findViewById(R.id.ivClose).setOnClickListener(view -> optionSheet.dismiss());
        optionSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        optionSheet.show();

    }

    private void getFaskes(boolean isSpinnerAdapterEnabled, boolean isSetupTipeHomecare) {

        // Loads faskes into listFaskes and spinnerDataRS. For homecare, only entries with
        // isHomecare 1 are kept, plus those with id_rs "0" when isFaskesHomecare is "1"; the
        // ambulance sheet keeps all. Only the homecare sheet gets an adapter, since faskesAsal is
        // bound there. Failures are silent.
        String url = routing.getMasterFaskes + "?token=" + loginPreferences.getString("token");

        // The timestamp query is added only for homecare types "8" and "10".
        if ((setupTipeHomecare.equals("8") || setupTipeHomecare.equals("10")) && isSetupTipeHomecare) {
            url += "&request_timestamp=" + localization.stringDateTime(localization.getTime());
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    Log.e("getFaskes -> " + isSetupTipeHomecare, response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            listFaskes = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {

                                if (isSetupTipeHomecare) {
                                    // getInt throws when an entry has no isHomecare key, and the
                                    // catch then drops the rest of the list and the adapter.
                                    if (jsonArray.getJSONObject(i).getInt("isHomecare") == 1 || (jsonArray.getJSONObject(i).getString("id_rs").equals("0") && sitePreferences.getString("isFaskesHomecare").equals("1"))) {
                                        Map<String, String> data = new HashMap<>();
                                        data.put("id", jsonArray.getJSONObject(i).getString("id_rs"));
                                        data.put("value", jsonArray.getJSONObject(i).getString("nama"));
                                        listFaskes.add(data);
                                    }
                                } else {
                                    Map<String, String> data = new HashMap<>();
                                    data.put("id", jsonArray.getJSONObject(i).getString("id_rs"));
                                    data.put("value", jsonArray.getJSONObject(i).getString("nama"));
                                    listFaskes.add(data);
                                }
                            }

                            spinnerDataRS.setData(listFaskes);

                            if (isSpinnerAdapterEnabled) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                        getContext(),
                                        R.layout.spinner_item,
                                        spinnerDataRS.getListValue());

                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                faskesAsal.setAdapter(adapter);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                }
        );

        httpRequest.addQueue(stringRequest);
    }

    private void getPetugas(String id_rs) {
        // Loads the staff shifts of one faskes. On success, the dropdown is refilled and a picked
        // name sets id_sift. Volley errors are ignored.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.getPetugas,
                response -> {
                    Log.e("getPetugas + " + id_rs, response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            listPetugas = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, String> data = new HashMap<>();
                                data.put("id", jsonArray.getJSONObject(i).getString("id_sift"));
                                data.put("value", jsonArray.getJSONObject(i).getString("nama"));
                                listPetugas.add(data);
                            }

                            spinnerDataPetugas.setData(listPetugas);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                    getContext(),
                                    R.layout.spinner_item,
                                    spinnerDataPetugas.getListValue());

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            petugasAsal.setAdapter(adapter);

                            petugasAsal.setOnItemClickListener((adapterView, view, i, l) -> {
                                for (int j = 0; j < listPetugas.size(); j++) {
                                    if (adapterView.getItemAtPosition(i).equals(spinnerDataPetugas.getValue(j))) {
                                        id_sift = spinnerDataPetugas.getId(j);
                                    }
                                }
                            });
                        } else {
                            // On a non-success reply, an alert asks for another faskes unless
                            // id_rs is "0". The staff list, the field text and id_sift are cleared
                            // either way.
                            if (!id_rs.equals("0")) {
                                alertMessagePetugas(object.getString("message"));
                            }

                            listPetugas = new ArrayList<>();
                            spinnerDataPetugas.setData(listPetugas);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                    getContext(),
                                    R.layout.spinner_item,
                                    spinnerDataPetugas.getListValue());

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            petugasAsal.setAdapter(adapter);
                            petugasAsal.setText("");
                            id_sift = "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_rs", id_rs);
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));

                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }

    public void alertMessagePetugas(String msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        android.app.AlertDialog alertDialog = builder.create();

        alertDialog.setTitle("Peringatan !");
        alertDialog.setMessage(msg + " Pilih ulang lokasi faskes");

        // "Ya" clears the faskes field and reopens its dropdown. "Tidak" only closes the alert,
        // keeping the faskes whose staff list is now empty.
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Ya", (dialogInterface, i) -> {
            faskesAsal.setText("");
            faskesAsal.showDropDown();
        });

        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Tidak", (dialogInterface, i) -> dialogInterface.dismiss());

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void getPasien() {
        // Loads the people linked to the account for the patient field. isPerson goes both in the
        // URL and in the body. The click and focus listeners are attached only after data arrives.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.getTelepon + "?isPerson=1",
                response -> {
                    Log.e("pasien", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getBoolean("success")) {
                            dataPasien = new ListData();

                            ArrayList<Map<String, String>> listPasiens = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, String> data = new HashMap<>();
                                data.put("id", jsonArray.getJSONObject(i).getString("id"));
                                data.put("value", jsonArray.getJSONObject(i).getString("nama"));
                                listPasiens.add(data);
                            }

                            dataPasien.setData(listPasiens);

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                    getContext(),
                                    R.layout.spinner_item,
                                    dataPasien.getListValue());

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            pasien.setAdapter(adapter);

                            pasien.setOnClickListener(view -> pasien.showDropDown());
                            pasien.setOnFocusChangeListener((view, b) -> {
                                if (b) {
                                    pasien.showDropDown();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("isPerson", "1");
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    private void modalKedatangan(String messageKonfirmasi) {
        // Uses the shared dialog, so it replaces whatever modal was showing. The three buttons
        // lead to sendUpdateStatus directly (accept) or through the reschedule and cancel modals.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_confirm_kedatangan_pasien);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        ((TextView) dialog.findViewById(R.id.tvConfrim)).setText(messageKonfirmasi);
        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendaftaranAccept();
            }
        });

        dialog.findViewById(R.id.btnRescedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalReschedule();
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalPembatalan();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    private void modalReschedule() {

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_confirm_scedule_pasien);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // The calendar starts at the moment the modal opens and only the date picker changes it.
        final Calendar myCalendar = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final DatePickerDialog.OnDateSetListener datePick = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                ((EditText) dialog.findViewById(R.id.etTglPeriksa)).setText(format.format(myCalendar.getTime()));
                tglPeriksa = format.format(myCalendar.getTime());
            }
        };

        dialog.findViewById(R.id.etTglPeriksa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(dialog.getContext(), R.style.DatePickerDialog, datePick, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dialog.findViewById(R.id.btnRescedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alasan = ((EditText) dialog.findViewById(R.id.etAlasan)).getText().toString();

                Calendar curr = Calendar.getInstance();

                // The date must be after today. Choosing today matches the formatted current date
                // and is refused. Without any choice, myCalendar still holds the opening time,
                // which is earlier than curr, so it is refused too. A later day passes, since the
                // calendar keeps the opening time of day.
                if (format.format(curr.getTime()).equals(tglPeriksa) || curr.getTimeInMillis() > myCalendar.getTimeInMillis()) {
                    Snackbar.make(v, "Cannot set tanggal periksa back date", Snackbar.LENGTH_LONG).show();
                } else {
                    if (alasan.equals("")) {
                        Snackbar.make(v, "Alasan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                    } else {
                        pendaftaranSchedule();
                    }
                }
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling refreshes through deviceFind, which opens the arrival modal again
                // while the registration still has status "10".
                deviceFind();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    private void modalPembatalan() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_confirm_reason);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reason is required. It stays in alasan after sending.
                alasan = ((EditText) dialog.findViewById(R.id.etAlasan)).getText().toString();

                if (alasan.equals("")) {
                    Snackbar.make(v, "Alasan tidak boleh kosong", Snackbar.LENGTH_LONG).show();
                } else {
                    pendaftaranCancel();
                }
            }
        });

        dialog.findViewById(R.id.btnDismis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceFind();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }


    private void modalMessage(String msg) {
        // Plain message in the shared dialog. The close icon and Ok both dismiss it.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_message);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(msg);
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    public void pendaftaranAccept() {
        sendUpdateStatus("accept", "");
    }

    public void pendaftaranCancel() {
        sendUpdateStatus("cancel", "");
    }

    public void pendaftaranSchedule() {
        sendUpdateStatus("scedule", tglPeriksa);
    }

    private void sendUpdateStatus(final String state, final String tglPeriksa) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        String url;

        // The endpoint is chosen by substring: "accept", then "cancel", and any other state, such
        // as "scedule", reschedules.
        if (state.contains("accept")) {
            url = routing.pendaftaranAccept;
        } else {
            if (state.contains("cancel")) {
                url = routing.pendaftaranCancel;
            } else {
                url = routing.pendaftaranReschedule;
            }
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        Log.e("pendaftaran" + state, response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // After success, accept shows a fixed arrival message. Cancel and
                                // reschedule refresh through deviceFind.
                                if (state.contains("accept")) {
                                    modalMessage("Mohon sudah sampai di lokasi pada jam 08:00");
                                } else {
                                    deviceFind();
                                }
                            } else {
                                Toast.makeText(getContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideProgressDialog();
                        if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                            Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                // pendaftaranId comes from the latest deviceFind reply that carried a
                // registration.
                params.put("id", pendaftaranId);

                // The date and the nik from ktp are added only when a date was passed, which only
                // pendaftaranSchedule does. alasan is the last reason typed in either modal and
                // goes out whenever it is not empty.
                if ((!tglPeriksa.isEmpty()) || (!tglPeriksa.equals(""))) {
                    params.put("nik", loginPreferences.getString("ktp"));
                    params.put("tanggal_periksa", tglPeriksa);
                }

                if (!alasan.equals("")) {
                    params.put("alasan", alasan);
                }
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    private void modalNotFoundRM(String msg) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.setContentView(R.layout.modal_message);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        ((TextView) dialog.findViewById(R.id.tvMessage)).setText(msg);
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // The call button dials telp_psc1, while the main phone button uses telp_psc2.
        dialog.findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + loginPreferences.getString("telp_psc1"))));
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Counts retries after replies whose message is empty. It is reset only on success.
     */
    int findPasienRetries = 0;

    private void findPasien() {
        showProgressDialog(getString(R.string.msg_pleasewaitWsRm));

        // The nik from ktp and the token travel in the query string of this GET.
        String param = "&nik=" + loginPreferences.getString("ktp");

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                routing.findPasien + "?token=" + loginPreferences.getString("token") + param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        Log.e("findPasien", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                findPasienRetries = 0;

                                Jadwal_Fragment jadwal_fragment = new Jadwal_Fragment();
                                fragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                                        .replace(R.id.frameContainer, jadwal_fragment, "Cild_Home_Layanan_Fragment")
                                        .addToBackStack(null)
                                        .commit();

                            } else {
                                if (object.has("message") && !object.isNull("message")) {
                                    if (object.getString("message").toLowerCase().contains("timeout")) {
                                        Toast.makeText(getContext(), "Request Time Out, Please Try Again!", Toast.LENGTH_LONG).show();
                                    } else {
                                        if (ValidateObject.nullString(object, "message").equals("")) {
                                            // An empty message retries while the counter is below
                                            // 3. The counter is incremented right after queueing.
                                            // So calls at 0, 1 and 2 retry and the reply seen at 3
                                            // shows the modal: four requests in all. Later empty
                                            // replies go straight to the modal until a success
                                            // resets it.
                                            if (findPasienRetries < 3) {
                                                findPasien();
                                            } else {
                                                modalNotFoundRM(object.getString("message"));
                                            }
                                            findPasienRetries++;
                                        } else {
                                            modalNotFoundRM(object.getString("message"));
                                        }
                                    }
                                } else {
                                    // A reply without a usable message is shown raw in a toast.
                                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideProgressDialog();
                        if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                            Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token", loginPreferences.getString("token"));
                params.put("request_timestamp",
                        localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());

                params.put("nik", loginPreferences.getString("ktp"));
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    private void getDataMasterSosmed(BottomSheetDialog bottomSheet){
        rvMasterSosmed = bottomSheet.findViewById(R.id.rvMasterSosmed);

        Log.d("MasterSosmed", sitePreferences.getString("masterSosmed"));

        // Parses the list deviceFind cached as masterSosmed. An empty value or an empty array only
        // shows a toast, and a parse error leaves the list empty.
        if(!sitePreferences.getString("masterSosmed").equals("")){
            try {
                JSONArray jsonArray = new JSONArray(sitePreferences.getString("masterSosmed"));

                if(jsonArray.length() > 0){
                    dataMasterSosmed = new ArrayList<>();

                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject data = jsonArray.getJSONObject(i);
                        String id = ValidateObject.nullString(data, "id");
                        String icon = ValidateObject.nullString(data, "icon");
                        String id_kategori_sosmed = ValidateObject.nullString(data, "id_kategori_sosmed");
                        String keterangan = ValidateObject.nullString(data, "keterangan");
                        String url_aplikasi = ValidateObject.nullString(data, "url");
                        String url_profile = ValidateObject.nullString(data, "url_profile");
                        String app = ValidateObject.nullString(data, "app");

                        dataMasterSosmed.add(new List_6(id, icon, id_kategori_sosmed, keterangan, url_aplikasi, url_profile, app));
                    }

                    sosmedAdapter = new SosmedAdapter(dataMasterSosmed, getContext());
                    rvMasterSosmed.setLayoutManager(new LinearLayoutManager(getContext()));
                    rvMasterSosmed.setAdapter(sosmedAdapter);
                }else{
                    ToastMessage.showLong(getContext(), "Tidak Ada Data Master Sosmed");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            ToastMessage.showLong(getContext(), "Tidak Ada Data Master Sosmed");
        }
    }

    private void getFaskesBusTayo() {
        showProgressDialog("Loading Faskes,...");
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.getFaskesBusTayo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("getFaskesBus", response);
                        hideProgressDialog();
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                // Fresh holders for both dropdowns. An entry flagged both is_asal
                                // and is_tujuan appears in both lists as the same map object.
                                spinnerDataRS = new SpinnerData();
                                spinnerDataRSTujuan = new SpinnerData();
                                JSONArray jsonArray = object.getJSONArray("data");
                                listFaskes = new ArrayList<>();
                                listFaskesTujuan = new ArrayList<>();

                                if(jsonArray.length() > 0){
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject data = jsonArray.getJSONObject(i);
                                        String nama = ValidateObject.nullString(data, "nama");
                                        String id_rs = ValidateObject.nullString(data, "id_rs");

                                        Map<String, String> hashMap = new HashMap<>();
                                        hashMap.put("id", id_rs);
                                        hashMap.put("value", nama);

                                        if(ValidateObject.nullString(data, "is_asal").equals("1")){
                                            listFaskes.add(hashMap);
                                        }

                                        if(ValidateObject.nullString(data, "is_tujuan").equals("1")){
                                            listFaskesTujuan.add(hashMap);
                                        }
                                    }
                                }

                                spinnerDataRS.setData(listFaskes);
                                spinnerDataRSTujuan.setData(listFaskesTujuan);

                                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                        getContext(),
                                        R.layout.spinner_item,
                                        spinnerDataRS.getListValue());

                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                faskesAsal.setAdapter(adapter);

                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                                        getContext(),
                                        R.layout.spinner_item,
                                        spinnerDataRSTujuan.getListValue());

                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                faskesTujuan.setAdapter(adapter2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideProgressDialog();
                        if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                            Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only faskes of tipe_faskes "3" are requested for the bus sheet.
                params.put("tipe_faskes", "3");
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }

    /**
     * The server message is shown whatever success says, and the sheet closes whenever the
     * response parses. A failed connection leaves the sheet open to send again.
     */
    private void requestBusTayo(String fAsalTayo, String fTujuanTayo, String alasanTayo, String tglTayo) {
        showProgressDialog("Simpan Request ,...");
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                routing.simpanFaskesBusTayo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("requestBusTayo", response);
                        hideProgressDialog();
                        try {
                            JSONObject object = new JSONObject(response);
                            Toast.makeText(getContext(), object.getString("message"), Toast.LENGTH_SHORT).show();

                            if(bottomSheet != null){
                                if(bottomSheet.isShowing()){
                                    bottomSheet.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideProgressDialog();
                        if (volleyError instanceof NetworkError || volleyError instanceof ServerError || volleyError instanceof ParseError || volleyError instanceof TimeoutError) {
                            Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", loginPreferences.getString("token"));
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("faskes_asal", fAsalTayo);
                params.put("faskes_tujuan", fTujuanTayo);
                // tgl_jemput is the picked date in its unpadded form, and tgl_request is the send
                // time.
                params.put("tgl_jemput", tglTayo);
                params.put("keluhan", alasanTayo);
                params.put("tgl_request",
                        localization.stringDateTime(localization.getTime()));
                // the login token is kept out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("token");
                Log.e("paramsReqBusTayo", logParams.toString());
                return params;
            }
        };

        httpRequest.addQueue(stringRequest);
    }


    /**
     * Rebuilt each time the social sheet opens with the master list enabled.
     */
    private ArrayList<List_6> dataMasterSosmed;
    private RecyclerView rvMasterSosmed;
    SosmedAdapter sosmedAdapter;

}
