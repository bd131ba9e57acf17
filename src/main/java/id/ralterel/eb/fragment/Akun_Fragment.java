/*
 * Shows the signed-in user's account page. It fills the name, email, address and verification
 * state from login preferences, and shows the queue and homecare history rows only when site
 * preferences enable them. Each row tap routes to another fragment in the shared frameContainer.
 * onCreateView must look up the views in setupInitial before setupListener attaches handlers,
 * because the listener setup uses the verification button found there. Logout posts the session
 * token to the server and, only on a success reply, signs out of Google, wipes the stored login
 * and device data and restarts at the login screen. Preferences, routing, the request queue and
 * the fragment manager are inherited fields.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.MainActivity;
import id.ralterel.eb.helpers.FunctionActivityTransfer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves every clickable view on the page; onClick dispatches on the view id.
 */
public class Akun_Fragment extends BaseFragment implements View.OnClickListener {

    Button btnTerverifikasi;

    View rootView;

    TextView tvNama, tvEmail, tvAlamat, tvTerverifikasi;
    /**
     * Created in setupListener and used only by logout, so logout relies on setupListener having
     * already run.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Runs each time the view is created, so the profile shows the preferences as they are at that
     * moment and does not update live.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_akun_profile, container, false);

        // The order matters: setupListener registers a listener on btnTerverifikasi, which stays
        // null until setupInitial has looked it up.
        setupInitial(rootView);
        setupListener(rootView);

        return rootView;
    }


    void setupInitial(View rootView){
        tvNama = rootView.findViewById(R.id.tvUsername);
        tvAlamat = rootView.findViewById(R.id.tvAlamat);
        tvEmail = rootView.findViewById(R.id.tvEmail);
        tvTerverifikasi = rootView.findViewById(R.id.tvTerverifikasi);
        btnTerverifikasi = rootView.findViewById(R.id.btnVerifikasiAkun);

        // Any status other than exactly "unverified" counts as verified, so the label is shown
        // instead of the button.
        if(loginPreferences.getString("status").equals("unverified")) {
            btnTerverifikasi.setVisibility(View.VISIBLE);
            tvTerverifikasi.setVisibility(View.GONE);
        }else{
            btnTerverifikasi.setVisibility(View.GONE);
            tvTerverifikasi.setVisibility(View.VISIBLE);
        }

        tvNama.setText(loginPreferences.getString("nama"));
        tvEmail.setText(loginPreferences.getString("email"));
        // A stored address equal to the label_kosong resource text means no address was saved, so
        // a prompt message is shown instead.
        if(loginPreferences.getString("alamat").equals(getString(R.string.label_kosong))){
            tvAlamat.setText( R.string.msg_belumsimpanalamat);
        }else{
            tvAlamat.setText(loginPreferences.getString("alamat"));
        }

        ((TextView)rootView.findViewById(R.id.tvLblPSC)).setText(R.string.powered_by_ralterel);
        ((TextView)rootView.findViewById(R.id.tvAppVersion)).setText("2.5.2.12");

        // The non-empty check must stay, because "5,3".contains("") is true and an empty type id
        // would otherwise pass the next test.
        if(sitePreferences.getString("isHomecareEnabled").equals("1") && !sitePreferences.getString("idTipeHomecare").equals("")) {
            // Substring test on the literal "5,3": an id of "5" or "3" matches and shows both
            // homecare rows, while "4" or "35" does not.
            if("5,3".contains(sitePreferences.getString("idTipeHomecare"))) {
                rootView.findViewById(R.id.rlHistoriHomecare).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.rlScheduleHomecare).setVisibility(View.VISIBLE);
            }
        }
        // The queue history and schedule rows are made visible only when the site flag is exactly
        // "1"; otherwise they keep the visibility set in the layout.
        if(sitePreferences.getIsAntrian().equals("1")){
            rootView.findViewById(R.id.rlHistori).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlSchedule).setVisibility(View.VISIBLE);
        }

    }


    void setupListener(View rootView) {
        // Reaches into the host activity's layout, so the host must contain bnvBottom, or
        // findViewById returns null and this call throws.
        requireActivity().findViewById(R.id.bnvBottom).setVisibility(View.GONE);

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);

        btnTerverifikasi.setOnClickListener(this);
        rootView.findViewById(R.id.rlKTP).setOnClickListener(this);
        rootView.findViewById(R.id.rlAlamat).setOnClickListener(this);
        rootView.findViewById(R.id.rlAsuransi).setOnClickListener(this);
        rootView.findViewById(R.id.rlTelepon).setOnClickListener(this);
        rootView.findViewById(R.id.rlLogout).setOnClickListener(this);
        rootView.findViewById(R.id.rlManual).setOnClickListener(this);

        rootView.findViewById(R.id.rlHistori).setOnClickListener(this);
        rootView.findViewById(R.id.rlSchedule).setOnClickListener(this);
        rootView.findViewById(R.id.rlHistoriHomecare).setOnClickListener(this);
        rootView.findViewById(R.id.rlScheduleHomecare).setOnClickListener(this);

        // Sign-in options that request email; the client built from them is what logout uses to
        // end the Google session.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);
    }


    /**
     * Most rows replace the content of frameContainer with a new fragment and add the transaction
     * to the back stack, so Back returns here. Logout and ivBack are the exceptions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Casts the host to MainActivity, so this branch works only when the fragment is
            // hosted there. The status change happens before the verification page is pushed.
            case R.id.btnVerifikasiAkun:
                ((MainActivity) requireActivity()).ubahStatusIsVerifikasi();
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new Verifikasi_Fragment(), "Verifikasi_Fragment").addToBackStack(null)
                        .commit();
                break;
            case R.id.rlAlamat:
                // The address, insurance and phone rows all open ListData_Fragment and differ only
                // in the TipeData string passed in its arguments bundle.
                ListData_Fragment listDataInputAkunAlamatFragment = new ListData_Fragment();
                Bundle bundleInputAlamat = new Bundle();
                bundleInputAlamat.putString("TipeData", "Input_Akun_Alamat_Fragment");
                listDataInputAkunAlamatFragment.setArguments(bundleInputAlamat);
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, listDataInputAkunAlamatFragment, "ListData_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlAsuransi:
                ListData_Fragment listDataInputAsuransiFragment = new ListData_Fragment();
                Bundle bundleInputAsuransi = new Bundle();
                bundleInputAsuransi.putString("TipeData", "Input_Akun_Asuransi_Fragment");
                listDataInputAsuransiFragment.setArguments(bundleInputAsuransi);
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, listDataInputAsuransiFragment, "Input_Akun_Asuransi_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlHistori:
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, new Jadwal_Operasional_H_Fragment(), "Akun_Layanan_H_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlHistoriHomecare:
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, new LayananHomecare_H_Fragment(), "Akun_Layanan_Homecare_H_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlKTP:
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new InputKtp_Fragment(), "Input_Akun_KTP_Fragment").addToBackStack(null)
                        .commit();
                break;
            case R.id.rlLogout:
                // The server call comes first; local data is cleared only in logout's success
                // path.
                logout();
                break;
            case R.id.rlManual:
                Webview_Fragment webviewFragment = new Webview_Fragment();
                Bundle bundle = new Bundle();
                // Falls back to a fixed default manual address when the site has none configured;
                // an empty string counts as not configured.
                if(sitePreferences.getSiteManualBook().isEmpty()){
                    bundle.putString("URLWebview", "http://manualbook.example/view-by-category/2");
                }else{
                    bundle.putString("URLWebview", sitePreferences.getSiteManualBook());
                }
                bundle.putString("TipeData", getString(R.string.label_manualbook));
                webviewFragment.setArguments(bundle);
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, webviewFragment, "Webfiew_Fragment").addToBackStack(null)
                        .commit();
                break;
            case R.id.rlSchedule:
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, new Jadwal_Operasional_S_Fragment(), "Akun_Layanan_S_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlScheduleHomecare:
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, new LayananHomecare_S_Fragment(), "Akun_Layanan_Homecare_S_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.rlTelepon:
                ListData_Fragment listDataInputAkunTeleponFragment = new ListData_Fragment();
                Bundle bundleInputTelepon = new Bundle();
                bundleInputTelepon.putString("TipeData", "Input_Akun_Telp_Fragment");
                listDataInputAkunTeleponFragment.setArguments(bundleInputTelepon);
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.right_enter, R.anim.left_out, R.anim.left_enter, R.anim.right_out).
                        replace(R.id.frameContainer, listDataInputAkunTeleponFragment, "Input_Akun_Telp_Fragment").
                        addToBackStack(null).commit();
                break;
            case R.id.ivBack:
                // Swaps in Home_Fragment without addToBackStack and with only enter and exit
                // animations, so Back from there does not return to this page.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out)
                        .replace(R.id.frameContainer, new Home_Fragment(), "Akun_Fragment").commit();
                break;
        }

    }

    /**
     * Shows a progress dialog, then queues a POST to routing.logout. The dialog is hidden in every
     * response and error branch below.
     */
    public void logout(){
        showProgressDialog(getString(R.string.msg_pleasewait));

        StringRequest postRequest = new StringRequest(Request.Method.POST, routing.logout,
                response -> {
                    try {
                        JSONObject JSONLogout = new JSONObject(response);

                        boolean success = JSONLogout.getBoolean("success");
                        if (success) {
                            // Local data is wiped and the task closed only once Google sign-out
                            // completes, so the login screen opens with no stored session. The
                            // progress dialog is hidden right after this listener is registered,
                            // before that completion.
                            mGoogleSignInClient.signOut().addOnCompleteListener(requireActivity(), task -> {
                                loginPreferences.clear();
                                devicePreferences.clear();
                                // finishAffinity closes this activity and the activities below it
                                // in the same task before the login screen is started.
                                requireActivity().finishAffinity();
                                FunctionActivityTransfer.goToLogin(getContext(), "Akun_Fragment");
                            });
                        } else {
                            // A false success flag keeps the user logged in and shows the server's
                            // message.
                            Toast.makeText(getContext(), JSONLogout.getString("message"), Toast.LENGTH_LONG).show();
                        }
                        hideProgressDialog();
                    } catch (JSONException e) {
                        // A reply that is not JSON, or lacks the success or message key, lands
                        // here and is reported as a connection failure.
                        e.printStackTrace();
                        hideProgressDialog();
                        Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                    }
                }, error -> {
            hideProgressDialog();
            // Only these four Volley error types produce a toast; any other error just closes the
            // dialog with no message.
            if (error instanceof NetworkError ||
                    error instanceof ServerError ||
                    error instanceof ParseError ||
                    error instanceof TimeoutError)
            { Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show(); }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so logout_at is taken at send
                // time. It sends the stored token, the logout time and the app's short and full
                // language codes as form fields.
                Map<String, String> params = new HashMap<>();
                String logout_at = localization.stringDateTime(localization.getTime());
                params.put("logout_at", logout_at);
                params.put("token", loginPreferences.getString("token"));
                params.put("language", app.getLanguageShort());
                params.put("fulllanguage", app.getLanguageFull());
                return params;
            }
        };
        // Sent asynchronously through the shared queue; the response and error lambdas above run
        // later, when Volley delivers the result.
        httpRequest.addQueue(postRequest);
    }
}
