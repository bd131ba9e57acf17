/*
 * Runs the startup and sign-in screen. onCreate puts either a Login_Fragment (when launched with
 * TipeData "Akun_Fragment") or a Splash_Fragment into frameContainer, and back presses are routed
 * by the class name of whichever fragment is shown there. checkDevice posts the device id and FCM
 * token, stores the returned site settings in the inherited preference stores, then branches on
 * the returned status to a forced login, a prefilled registration or deviceFind. deviceFind posts
 * the same fields; for an online device it saves session and profile data and opens MainActivity,
 * otherwise it clears stored data and shows Login_Fragment.
 */
package id.ralterel.eb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import id.ralterel.eb.BuildConfig;
import id.ralterel.eb.R;
import id.ralterel.eb.fragment.Login_Fragment;
import id.ralterel.eb.fragment.Register_Fragment;
import id.ralterel.eb.fragment.Splash_Fragment;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * When true, back on Login_Fragment reloads a fresh Login_Fragment instead of starting the
     * exit sequence; it is set false when login is reached by account switching, forced
     * registration, an incomplete profile or an offline device.
     */
    boolean isBackLogin = true;
    /**
     * Set by the first back press in keluarApps and reset three seconds later, so only a second
     * press inside that window finishes the task.
     */
    boolean exit = false  ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A TipeData extra equal to "Akun_Fragment" shows the login screen directly, a missing
        // extra or intent shows the splash, and a non-null extra with any other value adds no
        // fragment here.
        Intent i = getIntent();
        if(i != null){
            String tipeData = i.getStringExtra("TipeData");
            if(tipeData != null){
                //KLO BUKA DARI MAIN, BUAT GANTI AKUN
                if(tipeData.equals("Akun_Fragment")){
                    isBackLogin = false;
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                            .replace(R.id.frameContainer, new Login_Fragment(), "Login_Fragment").commit();
                }
            } else {
                goToSplash();
            }
        } else {
            goToSplash();
        }


        // The fragment commit above is asynchronous, so these labels are filled before the chosen
        // fragment is attached.
        TextView pscLabel = findViewById(R.id.tvLblPSC);
        pscLabel.setText(R.string.powered_by_ralterel);

        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(BuildConfig.VERSION_NAME);
    }

    /**
     * Used whenever the activity is opened without a TipeData extra; the replace leaves
     * frameContainer holding only the splash.
     */
    void goToSplash(){
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.zoom_in, R.anim.left_out)
                .replace(R.id.frameContainer, new Splash_Fragment(), "Splash_Fragment").commit();
    }

    @Override
    public void onBackPressed() {
        // The switch compares simple class names as strings, so renaming one of these fragment
        // classes moves it to the default branch without any compile error.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.frameContainer);
        Objects.requireNonNull(currentFragment);

        String fragmentName = currentFragment.getClass().getSimpleName();
        switch (fragmentName){
            // These two screens hand back to the framework's default back handling rather than the
            // exit sequence.
            case "Register_Fragment":
            case "Resetpass_Fragment":
                super.onBackPressed();
                break;
            // Back on the slideshow re-runs the device check instead of leaving, so the server's
            // reply decides which screen follows.
            case "Slideshow_Fragment":
                checkDevice();
                break;
            case "Login_Fragment":
                // Only a login screen reached with isBackLogin still true is replaced by a new
                // instance; otherwise back behaves like any other screen and starts the exit
                // sequence.
                if(isBackLogin){
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                            .replace(R.id.frameContainer, new Login_Fragment(),"Login_Fragment").commit();
                } else {
                    keluarApps();
                }
                break;
            default:
                keluarApps();
                break;
        }
    }

    /**
     * Double-press exit: the first call shows msg_keluar and arms exit for 3*1000 = 3000 ms, and a
     * second call inside that window calls finishAffinity, closing this activity and those below
     * it in the same task.
     */
    void keluarApps(){
        if(exit){
            finishAffinity();
        }else{
            Toast.makeText(this, R.string.msg_keluar, Toast.LENGTH_SHORT).show();
            exit=true;
            // A Handler built without a looper uses the calling thread's looper, here the main
            // thread, so the reset runs on the same thread as onBackPressed.
            new Handler().postDelayed(() -> exit = false, 3*1000);
        }
    }

    public void checkDevice(){
        // The dialog stays up until one of the two callbacks below hides it.
        showProgressDialog(getString(R.string.msg_connectingserver));

        // A missing or empty stored FCM token is fetched before the request is built so that
        // token_fcm in getParams has a value; FirebaseInstanceId.getToken can still return null if
        // no token has been issued yet.
        if(devicePreferences.getFirebaseToken()==null || devicePreferences.getFirebaseToken().isEmpty()){
            devicePreferences.setFirebaseToken(FirebaseInstanceId.getInstance().getToken());
        }

        // The transactions in this callback use commitAllowingStateLoss because a reply can arrive
        // after the activity has saved its state, where a plain commit would throw.
        StringRequest request = new StringRequest(Request.Method.POST, routing.checkDevice, response -> {
            Log.v("CheckDevice", response);
            try {
                // Hiding the dialog before parsing means it also closes when a JSONException is
                // thrown, which is only printed and leaves the current screen unchanged.
                hideProgressDialog();
                JSONObject json = new JSONObject(response);
                if(json.getBoolean("success")){
                    JSONObject jData = json.getJSONObject("data");
                    // Each field is read through ValidateObject.nullString and stored under the
                    // same key name as in the JSON data object.
                    loginPreferences.setData("fb_name", ValidateObject.nullString(jData, "fb_name"));
                    loginPreferences.setData("fb_id", ValidateObject.nullString(jData, "fb_id"));
                    loginPreferences.setData("ig_account", ValidateObject.nullString(jData, "ig_account"));
                    loginPreferences.setData("portal_url", ValidateObject.nullString(jData, "portal_url"));
                    loginPreferences.setData("twitter_id", ValidateObject.nullString(jData, "twitter_id"));
                    loginPreferences.setData("youtube_id", ValidateObject.nullString(jData, "youtube_id"));
                    loginPreferences.setData("whatsapp_no", ValidateObject.nullString(jData, "whatsapp_no"));
                    loginPreferences.setData("map_string", ValidateObject.nullString(jData, "map_string"));
                    loginPreferences.setData("portal_text", ValidateObject.nullString(jData, "portal_text"));
                    loginPreferences.setData("map_string", ValidateObject.nullString(jData, "map_string"));
                    loginPreferences.setData("map_lat", ValidateObject.nullString(jData, "map_lat"));
                    loginPreferences.setData("map_lon", ValidateObject.nullString(jData, "map_lon"));

                    // Feature switches such as isAllowLayanan and isAntrianEnabled are kept as the
                    // raw strings from the response, not parsed into booleans.
                    sitePreferences.setSiteTitle(ValidateObject.nullString(jData, "site_title"));
                    sitePreferences.setSiteEmail(ValidateObject.nullString(jData, "email"));
                    sitePreferences.setIsLayanan(ValidateObject.nullString(jData, "isAllowLayanan"));
                    sitePreferences.setIsAntrian(ValidateObject.nullString(jData, "isAntrianEnabled"));
                    sitePreferences.setString("isHomecareEnabled", ValidateObject.nullString(jData, "isHomecareEnabled"));
                    sitePreferences.setString("idTipeHomecare", ValidateObject.nullString(jData, "idTipeHomecare"));
                    sitePreferences.setString("isFaskesHomecare", ValidateObject.nullString(jData, "isFaskesHomecare"));
                    sitePreferences.setString("isMasterSosmedEnabled", ValidateObject.nullString(jData, "isMasterSosmedEnabled"));
                    sitePreferences.setString("masterSosmed", ValidateObject.nullString(jData, "masterSosmed"));
                    // The status field picks the next screen: "unregistered" opens Login_Fragment
                    // with tipe "forceregister", "incomplete" opens Register_Fragment prefilled
                    // with hp and nama, and any other value continues to deviceFind. A missing
                    // status makes getString throw, ending in the catch below with no screen
                    // change.
                    if(jData.getString("status").equals("unregistered")){

                        // With isBackLogin false, back on this forced login runs the exit sequence
                        // instead of reloading the login screen.
                        isBackLogin = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("tipe","forceregister");

                        Login_Fragment loginFragment = new Login_Fragment();
                        loginFragment.setArguments(bundle);

                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                                .replace(R.id.frameContainer, loginFragment, "Login_Fragment").commitAllowingStateLoss();

                    } else if(jData.getString("status").equals("incomplete")){
                        // hp and nama are read with getString, so if either is absent a
                        // JSONException is thrown and no registration screen is shown.
                        isBackLogin = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("hp", jData.getString("hp"));
                        bundle.putString("nama", jData.getString("nama"));
                        bundle.putString("regisDevice", "regisDevice");
                        Register_Fragment registerFragment = new Register_Fragment();
                        registerFragment.setArguments(bundle);
                        fragmentManager.beginTransaction()
                                .replace(R.id.frameContainer, registerFragment,"Register_Fragment").commitAllowingStateLoss();
                    } else {
                        deviceFind();
                    }
                } else {
                    // With success false the server's message is shown and no screen changes.
                    Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            hideProgressDialog();
            // Only these four Volley error types show a toast; any other error, such as an
            // authentication failure, just closes the dialog silently.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getBaseContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the form body of the POST; request_timestamp is the current time
                // formatted by the inherited localization helper, and both language values come
                // from app.
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token_fcm", devicePreferences.getFirebaseToken());
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // Nothing is sent until the request is added to the queue held by httpRequest.
        httpRequest.addQueue(request);
    }

    /**
     * Asks the server whether this device has an active session, sending the same fields as
     * checkDevice; checkDevice calls it when the status is neither unregistered nor incomplete.
     */
    public void deviceFind(){
        showProgressDialog(getString(R.string.msg_authenticating));
        StringRequest request = new StringRequest(Request.Method.POST, routing.findDevice, response -> {
            // Hidden first so that every outcome below, including a JSON error, closes the dialog.
            hideProgressDialog();
            try {
                JSONObject json = new JSONObject(response);
                if(json.getBoolean("success")){
                    JSONObject dataResult = json.getJSONObject("data");
                    // online is compared as the string "1"; any other value, including "0", takes
                    // the branch that wipes stored login and device data.
                    if(dataResult.getString("online").equals("1")){
                        devicePreferences.setDeviceLogin(true);
                        devicePreferences.setDeviceState(ValidateObject.nullString(dataResult,"state"));
                        loginPreferences.setData("token", ValidateObject.nullString(dataResult,"token"));
                        loginPreferences.setData("telp_psc1", ValidateObject.nullString(dataResult,"telp_psc1"));
                        loginPreferences.setData("telp_psc2", ValidateObject.nullString(dataResult,"telp_psc2"));
                        sitePreferences.setString("isHomecareEnabled", ValidateObject.nullString(dataResult, "isHomecareEnabled"));
                        sitePreferences.setString("isMasterSosmedEnabled", ValidateObject.nullString(dataResult, "isMasterSosmedEnabled"));
                        sitePreferences.setString("masterSosmed", ValidateObject.nullString(dataResult, "masterSosmed"));

                        // An absent or JSON-null telepon stores the label_kosong text as a
                        // placeholder, and in that case the nomor key keeps whatever value it held
                        // before.
                        if(!dataResult.has("telepon") || dataResult.isNull("telepon")){
                            loginPreferences.setData("telepon", getString(R.string.label_kosong));
                        }else{
                            JSONObject dataTelepon = dataResult.getJSONObject("telepon");
                            loginPreferences.setData("telepon", ValidateObject.nullString(dataTelepon,"nomor"));
                            loginPreferences.setData("nomor", ValidateObject.nullString(dataTelepon,"nomor"));
                        }

                        // As with telepon, an absent or null alamat stores label_kosong, and
                        // alamatLat and alamatLon keep their earlier values.
                        if(!dataResult.has("alamat") || dataResult.isNull("alamat")){
                            loginPreferences.setData("alamat", getString(R.string.label_kosong));
                        }else{
                            JSONObject dataAlamat = dataResult.getJSONObject("alamat");
                            loginPreferences.setData("alamat", ValidateObject.nullString(dataAlamat, "alamat"));
                            loginPreferences.setData("alamat", ValidateObject.nullString(dataAlamat, "alamat"));
                            loginPreferences.setData("alamatLat", ValidateObject.nullString(dataAlamat, "lat"));
                            loginPreferences.setData("alamatLon", ValidateObject.nullString(dataAlamat, "lng"));
                        }

                        // Profile data is saved only when a user object is present; without one
                        // MainActivity is opened directly.
                        if(dataResult.has("user")) {
                            JSONObject dataUser = dataResult.getJSONObject("user");
                            loginPreferences.setData("nama", ValidateObject.nullString(dataUser, "nama"));
                            loginPreferences.setData("username", ValidateObject.nullString(dataUser, "username"));
                            loginPreferences.setData("email", ValidateObject.nullString(dataUser, "email"));
                            loginPreferences.setData("user_id", ValidateObject.nullString(dataUser, "id"));
                            loginPreferences.setData("status", ValidateObject.nullString(dataUser, "status"));
                            loginPreferences.setData("ktp", ValidateObject.nullString(dataUser, "ktp"));
                            loginPreferences.setData("tanggalLahir", ValidateObject.nullString(dataUser, "tanggalLahir"));
                            loginPreferences.setData("jenisKelamin", ValidateObject.nullString(dataUser, "jenisKelamin"));

                            // Both has and isNull are checked so that a JSON-null penduduk is
                            // skipped instead of making getJSONObject throw.
                            if(dataResult.has("penduduk")) {
                                if (!dataResult.isNull("penduduk")) {
                                    JSONObject dataPenduduk = dataResult.getJSONObject("penduduk");
                                    loginPreferences.setData("nik", ValidateObject.nullString(dataPenduduk, "nik"));
                                    loginPreferences.setData("tgl_lahir", ValidateObject.nullString(dataPenduduk, "tgl_lahir"));
                                    loginPreferences.setData("jenis_kelamin", ValidateObject.nullString(dataPenduduk, "jenis_kelamin"));
                                }
                            }

                            //buka main
                            if(dataUser.getString("status").equals("unverified")){
                                // An unverified user gets MainActivity in a new task with TipeData
                                // "Verifikasi_Fragment", and finishAffinity closes the activities
                                // of this task; any other status simply replaces this activity
                                // with MainActivity.
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtra("TipeData", "Verifikasi_Fragment");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishAffinity();
                            } else {
                                startActivity(new Intent(this, MainActivity.class));
                                finish();
                            }
                        } else {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        }

                    } else { //force login

                        // isBackLogin is cleared so back on this login exits, and both preference
                        // stores are wiped before the login screen is shown so it starts with no
                        // stored session.
                        isBackLogin = false;
                        devicePreferences.setDeviceLogin(false);
                        loginPreferences.clear();
                        devicePreferences.clear();
                        fragmentManager.beginTransaction()
                                .replace(R.id.frameContainer, new Login_Fragment(),"Login_Fragment").commitAllowingStateLoss();
                    }
                }else{
                    // A false success shows the server's message and leaves the current screen in
                    // place.
                    Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Unlike checkDevice, a parse failure here also shows the connection-failure
                // toast.
                e.printStackTrace();
                Toast.makeText(getBaseContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }, error -> {
            hideProgressDialog();
            // Same filter as in checkDevice: only these four error types produce a message.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                Toast.makeText(getBaseContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Identical to the map built in checkDevice, so the server receives the same
                // fields from both calls.
                Map<String, String> params = new HashMap<>();
                params.put("device_id", devicePreferences.getDeviceID());
                params.put("token_fcm", devicePreferences.getFirebaseToken());
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // As in checkDevice, the request starts only once it is queued, and the progress dialog
        // remains until a callback runs.
        httpRequest.addQueue(request);
    }
}
