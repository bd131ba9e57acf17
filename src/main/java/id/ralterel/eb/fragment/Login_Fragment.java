/*
 * Login screen offering username/password sign-in and Google sign-in, plus links to registration,
 * password reset and resending activation. onClick routes the sign-in button through validasiLogin
 * to login, and the Google button through googleSignIn. It also swaps frameContainer for
 * Register_Fragment or Resetpass_Fragment on the back stack. Google sign-in first signs out,
 * launches the account picker, and onActivityResult passes the chosen account on to loginOther.
 * Both login and loginOther POST to the server. On success they copy the returned profile into
 * loginPreferences, mark the device as logged in, and restart MainActivity as a new task, routed
 * to verification when the status is "unverified". Failures appear as a toast, dialog or snackbar.
 */
package id.ralterel.eb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.MainActivity;
import id.ralterel.eb.helpers.CustomToast;
import id.ralterel.eb.helpers.SnackbarMessage;
import id.ralterel.eb.helpers.ValidateObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Login_Fragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    TextInputLayout tilUsername, tilPass;
    /**
     * username is shared state: validasiLogin or loginOther writes it, and the request's getParams
     * reads it only when Volley sends the request.
     */
    String username, pss;
    /**
     * Built in setupInitialAndListener, so googleSignIn works only after the view has been
     * created.
     */
    private GoogleSignInClient mGoogleSignInClient;

    //google signin
    private static final String TAG = "SignInActivity";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;

    public Login_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        setupInitialAndListener(rootView);

        return rootView;
    }

    void setupInitialAndListener(View rootView) {

        //komponen form
        tilUsername = rootView.findViewById(R.id.tilUserName);
        tilPass = rootView.findViewById(R.id.tilPassword);

        TextView tvKeterangan = rootView.findViewById(R.id.tvKeterangan);
        // The subtitle shows the site title stored in sitePreferences.
        tvKeterangan.setText(sitePreferences.getSiteTitle());

        View btnLogin = rootView.findViewById(R.id.btnSignIn);
        btnLogin.setOnClickListener(this);

        View btnGoogle = rootView.findViewById(R.id.googleSignIn);
        btnGoogle.setOnClickListener(this);

        View btnRegis = rootView.findViewById(R.id.tvRegister);
        btnRegis.setOnClickListener(this);

        View lupaPss = rootView.findViewById(R.id.tvLupaPassword);
        lupaPss.setOnClickListener(this);

        View kirimAktif = rootView.findViewById(R.id.tvKirimAktivasi);
        kirimAktif.setOnClickListener(this);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN. The ID token,
        // signed for the server's client id, is what the server verifies the account by.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);

    }

    @Override
    public void onClick(View v) {

        // Every clickable view wired in setupInitialAndListener has a case here; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.btnSignIn:
                validasiLogin();
                break;
            case R.id.googleSignIn:
                googleSignIn();
                break;
            case R.id.tvRegister:
                // The four animations are enter, exit, pop-enter and pop-exit. Because of replace
                // plus addToBackStack, pressing back returns to this login screen.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new Register_Fragment(), "Register_Fragment").addToBackStack(null).commit();
                break;
            case R.id.tvLupaPassword:
                Resetpass_Fragment resetPassFragment = new Resetpass_Fragment();
                Bundle bundle = new Bundle();
                // Resetpass_Fragment serves two modes, chosen by its "TipeData" argument:
                // "RESETPASS" here and "RESENDLINK" below. Both use the same fragment tag.
                bundle.putString("TipeData", "RESETPASS");
                resetPassFragment.setArguments(bundle);
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, resetPassFragment, "Resetpass_Fragment").addToBackStack(null).commit();
                break;
            case R.id.tvKirimAktivasi:

                Resetpass_Fragment resendLinkFragment = new Resetpass_Fragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("TipeData", "RESENDLINK");
                resendLinkFragment.setArguments(bundle2);

                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, resendLinkFragment, "Resetpass_Fragment").addToBackStack(null).commit();
                break;
        }

    }

    /**
     * Signing out first drops the account the client remembers, so the account chooser is shown
     * again instead of silently reusing the last pick. The sign-in intent is started only after
     * sign-out completes.
     */
    private void googleSignIn() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(requireActivity(), task -> {

                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(signInIntent, RC_SIGN_IN);

                });
    }

    public void validasiLogin() {

        // The text is not trimmed, so input made only of spaces passes the empty check.
        // requireNonNull throws if a TextInputLayout has no EditText.
        username = Objects.requireNonNull(tilUsername.getEditText()).getText().toString();

        pss = Objects.requireNonNull(tilPass.getEditText()).getText().toString();

        if (username.isEmpty() || pss.isEmpty()) {
            CustomToast customToast = new CustomToast();
            customToast.Show_Toast(requireContext(), rootView, getString(R.string.msg_harusisidatasemua));
        } else {
            login(username, pss);
        }

    }

    /**
     * Shows a progress dialog, then queues the POST. The response handler hides it after every
     * outcome, including a JSON failure; the error handler hides it first thing.
     */
    public void login(String username, String password) {

        showProgressDialog(getString(R.string.msg_loginverification));

        StringRequest strreq = new StringRequest(
            Request.Method.POST,
            routing.login,
            response -> {
                // respons berisi token login, jadi isinya tidak dicatat
                Log.v("Login", "response received");

                try {
                    JSONObject jsb = new JSONObject(response);
                    // A missing "success" key throws and ends in the catch, which reports it as a
                    // connection failure.
                    boolean success = jsb.getBoolean("success");

                    if (success) {

                        JSONObject jobData = jsb.getJSONObject("data");
                        JSONObject jobDataLogin = jobData.getJSONObject("dataLogin");

                        //Pengisian data login ke preferences
                        loginPreferences.setData("nama", ValidateObject.nullString(jobDataLogin, "nama"));
                        // Profile fields go through ValidateObject.nullString rather than
                        // getString, unlike "nomor", "telp_psc1", "telp_psc2" and "status" further
                        // down.
                        loginPreferences.setData("username", ValidateObject.nullString(jobDataLogin, "username"));
                        loginPreferences.setData("email", ValidateObject.nullString(jobDataLogin, "email"));
                        loginPreferences.setData("user_id", ValidateObject.nullString(jobDataLogin, "user_id"));
                        loginPreferences.setData("token", ValidateObject.nullString(jobDataLogin, "token"));
                        loginPreferences.setData("status", ValidateObject.nullString(jobDataLogin, "status"));

                        // Records which method was used last: "Manual" here, "Google" in
                        // loginOther.
                        userPreferences.setLastLogin("Manual"); //terakhir login manual

                        //cek apakah ada objek telepon
                        if (jobDataLogin.has("telepon") && !jobDataLogin.isNull("telepon")) {
                            //ambil objek telepon dari backend
                            JSONObject jobTelepon = jobDataLogin.getJSONObject("telepon");

                            // The phone number is stored under both "telepon" and "nomor".
                            // getString on "nomor" throws if the key is missing, which sends the
                            // handler to the catch after the earlier keys are already saved.
                            loginPreferences.setData("telepon", ValidateObject.nullString(jobTelepon, "nomor"));
                            loginPreferences.setData("nomor", jobTelepon.getString("nomor"));

                        } else {
                            // With no phone object, "telepon" gets a placeholder label and "nomor"
                            // is left with whatever value it held before.
                            loginPreferences.setData("telepon", getString(R.string.label_kosong));
                        }

                        //cek apakah ada objek alamat
                        if (jobDataLogin.has("alamat") && !jobDataLogin.isNull("alamat")) {
                            JSONObject jobAlamat = jobDataLogin.getJSONObject("alamat");

                            loginPreferences.setData("alamat", ValidateObject.nullString(jobAlamat, "alamat"));
                            // Latitude and longitude are written only when an address object
                            // exists; otherwise the previously stored values remain.
                            loginPreferences.setData("alamatLat", ValidateObject.nullString(jobAlamat, "lat"));
                            loginPreferences.setData("alamatLon", ValidateObject.nullString(jobAlamat, "lng"));
                            loginPreferences.setData("alamat", ValidateObject.nullString(jobAlamat, "alamat"));
                        } else {
                            // A missing address is stored as "---" here, while loginOther stores
                            // the label_kosong string instead.
                            loginPreferences.setData("alamat", "---");
                        }

                        //nomor telepon PSC
                        String telepon_psc1 = jobData.getString("telp_psc1");
                        if (!telepon_psc1.isEmpty())
                            loginPreferences.setData("telp_psc1", ValidateObject.nullString(jobData, "telp_psc1"));
                        else
                            loginPreferences.setData("telp_psc1", "-");

                        String telepon_psc2 = jobData.getString("telp_psc2");
                        if (!telepon_psc2.isEmpty())
                            loginPreferences.setData("telp_psc2", ValidateObject.nullString(jobData, "telp_psc2"));
                        else
                            loginPreferences.setData("telp_psc2", "-");

                        // Written only after the profile keys are stored, so a JSON failure
                        // earlier leaves the device marked as not logged in.
                        devicePreferences.setDeviceLogin(true); //kondisi alat deteksi untuk sudah login atau belum
                        userPreferences.setUsername(ValidateObject.nullString(jobDataLogin, "username"));

                        //cek status user
                        if (jobDataLogin.getString("status").equals("unverified")) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("TipeData", "Verifikasi_Fragment");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // finishAffinity closes this activity and the ones below it in the
                            // task, so back does not return to the login screen.
                            requireActivity().finishAffinity();
                        } else {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            requireActivity().finishAffinity();
                        }

                    } else {

                        // Failure replies are reported in three ways. A ValidationException shows
                        // only the first validation message as a toast. A message saying the
                        // account is logged in on another device opens an alert dialog. Anything
                        // else goes to a snackbar.
                        if (jsb.has("error_code")) {

                            //notifikasi untuk validation exception
                            if (jsb.getString("error_code").equals("ValidationException")) {
                                JSONArray validationResponse = jsb.getJSONArray("validation");
                                Toast.makeText(getContext(), validationResponse.getString(0), Toast.LENGTH_LONG).show();
                            }
                            //notif selain Validation Exception
                            else {
                                //untuk user yang login di device lain
                                if (ValidateObject.nullString(jsb, "message").contains("login di perangkat lain")) {
                                    alertDialog(getString(R.string.msg_pemberitahuan), ValidateObject.nullString(jsb, "message"));
                                }
                                //exception lainnya
                                else {
                                    SnackbarMessage.showLong(rootView, jsb.getString("message"));
                                }
                            }

                        }
                        //selain exception
                        else {
                            //notifikasi
                            SnackbarMessage.showLong(rootView, jsb.getString("message"));
                        }

                    }

                } catch (JSONException e) {
                    // Malformed or incomplete JSON is reported to the user as a server connection
                    // failure.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }

                // Runs after success too, even though a new activity has already been started by
                // then.
                hideProgressDialog();
            },
            error -> {
                hideProgressDialog();
                if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The password comes from the method argument, while username is read from the
                // field when Volley builds the body.
                Map<String, String> params = new HashMap<>();

                params.put("username", username);
                params.put("password", password);
                //informasi device
                params.put("device_id", devicePreferences.getDeviceID());
                // The FCM token and device id go along with the credentials so the server can tie
                // the login to this device.
                params.put("token_fcm", devicePreferences.getFirebaseToken());
                params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                //informasi bahasa
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };

        // Adding request to request queue
        httpRequest.addQueue(strreq);
    }

    /*START - GOOGLE SIGN IN*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets other results reach their own handlers; only RC_SIGN_IN is handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * A failed Google sign-in is only logged with its status code. No message is shown, and
     * loginOther is never reached.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            loginOther(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * A null account does nothing. No progress dialog has been shown at this point, so there is
     * nothing to hide.
     */
    private void loginOther(GoogleSignInAccount account) {

        if (account != null) {

            // requireNonNull throws NullPointerException when the account has no display name,
            // before any request is made.
            username = Objects.requireNonNull(account.getDisplayName());

            //menghilangkan spasi
            username = account.getDisplayName().replaceAll("\\s+", "");

            showProgressDialog(getString(R.string.msg_authenticating));

            StringRequest strreq = new StringRequest(
                Request.Method.POST,
                routing.loginOther,
                response -> {
                    // respons berisi token login, jadi isinya tidak dicatat
                    Log.v("LoginOther", "response received");
                    try {
                        JSONObject jsb = new JSONObject(response);
                        boolean success = jsb.getBoolean("success");

                        if (success) {
                            JSONObject job = jsb.getJSONObject("data");
                            JSONObject jobDataLogin = job.getJSONObject("dataLogin");

                            //Pengisian data login ke preferences
                            loginPreferences.setData("nama", ValidateObject.nullString(jobDataLogin, "nama"));
                            loginPreferences.setData("username", ValidateObject.nullString(jobDataLogin, "username"));
                            loginPreferences.setData("email", ValidateObject.nullString(jobDataLogin, "email"));
                            loginPreferences.setData("user_id", ValidateObject.nullString(jobDataLogin, "user_id"));
                            loginPreferences.setData("token", ValidateObject.nullString(jobDataLogin, "token"));
                            loginPreferences.setData("status", ValidateObject.nullString(jobDataLogin, "status"));

                            userPreferences.setLastLogin("Google"); //terakhir login via Google

                            //cek apakah ada objek telepon
                            if (jobDataLogin.has("telepon") && !jobDataLogin.isNull("telepon")) {
                                //ambil objek telepon dari backend
                                JSONObject jobTelepon = jobDataLogin.getJSONObject("telepon");

                                // Unlike login, only "telepon" is written here; "nomor" is not
                                // set. getString throws if "nomor" is missing.
                                loginPreferences.setData("telepon", jobTelepon.getString("nomor"));
                            } else {
                                loginPreferences.setData("telepon", getString(R.string.label_kosong));
                            }

                            //cek apakah ada objek alamat
                            if (jobDataLogin.has("alamat") && !jobDataLogin.isNull("alamat")) {
                                JSONObject jobAlamat = jobDataLogin.getJSONObject("alamat");

                                loginPreferences.setData("alamat", ValidateObject.nullString(jobAlamat, "alamat"));
                                loginPreferences.setData("alamatLat", ValidateObject.nullString(jobAlamat, "lat"));
                                loginPreferences.setData("alamatLon", ValidateObject.nullString(jobAlamat, "lng"));
                            } else {
                                // A missing address uses the label_kosong string, and latitude and
                                // longitude keep their old values.
                                loginPreferences.setData("alamat", getString(R.string.label_kosong));
                            }

                            //nomor telepon PSC
                            try {
                                // Both PSC keys must be present for either to be stored; otherwise
                                // both become "-". A null value also becomes "-". The surrounding
                                // try keeps a JSON error in these fields from failing the whole
                                // login.
                                if (job.has("telp_psc1") && job.has("telp_psc2")) {
                                    if (!job.isNull("telp_psc1"))
                                        loginPreferences.setData("telp_psc1", job.getString("telp_psc1"));
                                    else
                                        loginPreferences.setData("telp_psc1", "-");

                                    if (!job.isNull("telp_psc2"))
                                        loginPreferences.setData("telp_psc2", job.getString("telp_psc2"));
                                    else
                                        loginPreferences.setData("telp_psc2", "-");

                                } else {
                                    loginPreferences.setData("telp_psc1", "-");
                                    loginPreferences.setData("telp_psc2", "-");
                                }
                            } catch (JSONException e) {
                                loginPreferences.setData("telp_psc1", "-");
                                loginPreferences.setData("telp_psc2", "-");
                                e.printStackTrace();
                            }

                            devicePreferences.setDeviceLogin(true); //kondisi alat deteksi untuk sudah login atau belum
                            // Stores the space-stripped display name, whereas login stores the
                            // username returned by the server.
                            userPreferences.setUsername(username);

                            // Same routing as login: "unverified" opens verification in a new
                            // MainActivity task, and finishAffinity clears the login screen.
                            if (jobDataLogin.getString("status").equals("unverified")) {
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.putExtra("TipeData", "Verifikasi_Fragment");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                requireActivity().finishAffinity();
                            } else {
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                requireActivity().finishAffinity();
                            }

                        } else {
                            // Failure reporting matches login: the first validation message as a
                            // toast, an alert dialog for the other-device message, and a snackbar
                            // otherwise.
                            if (jsb.has("error_code")) {

                                //notifikasi untuk validation exception
                                if (jsb.getString("error_code").equals("ValidationException")) {
                                    JSONArray validationResponse = jsb.getJSONArray("validation");
                                    Toast.makeText(getContext(), validationResponse.getString(0), Toast.LENGTH_LONG).show();
                                }
                                //notif selain Validation Exception
                                else {
                                    //untuk user yang login di device lain
                                    if (ValidateObject.nullString(jsb, "message").contains("login di perangkat lain")) {
                                        alertDialog(getString(R.string.msg_pemberitahuan), ValidateObject.nullString(jsb, "message"));
                                    }
                                    //exception lainnya
                                    else
                                        SnackbarMessage.showLong(rootView, jsb.getString("message"));
                                }

                            }
                            //selain exception
                            else
                                SnackbarMessage.showLong(rootView, jsb.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // As in login, malformed JSON is shown as a connection failure, and the
                        // dialog is hidden right after.
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                    hideProgressDialog();
                },
                error -> {
                    hideProgressDialog();
                    if (error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError) {
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }

                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The Google account id and the ID token go to the server, which checks the
                    // account by the token requested in setupInitialAndListener.
                    params.put("idOther", account.getId());
                    params.put("tipeOther", "google");
                    params.put("idToken", account.getIdToken());

                    params.put("email", account.getEmail());
                    // "nama" sends the display name with its spaces, while "username" sends the
                    // stripped form built above.
                    params.put("nama", account.getDisplayName());
                    params.put("username", username);

                    //informasi device
                    params.put("device_id", devicePreferences.getDeviceID());
                    params.put("token_fcm", devicePreferences.getFirebaseToken());

                    params.put("request_timestamp", localization.stringDateTime(localization.getTime()));
                    //informasi bahasa
                    params.put("language", app.getLanguageShort());
                    params.put("fulllanguage", app.getLanguageFull());

                    return params;
                }

            };

            // Adding request to request queue
            httpRequest.addQueue(strreq);

        }
    }
    /*END - GOOGLE SIGN IN*/
}
