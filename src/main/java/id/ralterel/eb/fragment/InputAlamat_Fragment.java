/*
 * Shows a form for creating or editing a saved address (owner name, address type, full address,
 * note, phone) plus a map-picked latitude and longitude, and sends it to the server. Tapping the
 * pin field opens AmbilLokasi_Fragment with the current form values, and the result listener puts
 * them back along with the chosen point. Saving checks the required fields, turns the chosen type
 * caption into its value, and posts to the create or update endpoint with the login token in the
 * query. In edit mode with is_find set, find loads the stored record into the same fields first.
 * currLat and currLon are shared by all these paths, and 0 marks "no location yet".
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import id.ralterel.eb.R;
import id.ralterel.eb.adapters.AutoSuggestAdapter;
import id.ralterel.eb.helpers.CustomToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAlamat_Fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept as parallel lists: the caption at an index is shown in the dropdown and the value at
     * that same index is what the server stores and returns.
     */
    ArrayList<String> jenisAlamatCaptions, jenisAlamatValues;
    View rootView;
    TextInputLayout tilPoinLokasi, tilKeterangan, tilAlamatLengkap, tilNomorTelepon, tilNamaPemilik;
    MaterialAutoCompleteTextView mactJenisAlamat;

    /**
     * Stays at 0 until the map result or find sets it. simpanData refuses to save while either
     * coordinate is 0, and onClick forwards the point to the map only when latitude is non-zero.
     */
    Double currLat=0d, currLon=0d;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView=inflater.inflate(R.layout.fragment_input_alamat,container,false);
        // setupListener must run before setupInitialData, because setupInitialData sets the
        // adapter on mactJenisAlamat and find writes into the input layouts, and both are looked
        // up here.
        setupListener(rootView);
        setupInitialData();

        return rootView;
    }

    void setupListener(View rootView){
        // Hides the lynbtm view in the host activity while this form is shown; nothing in this
        // fragment makes it visible again.
        requireActivity().findViewById(R.id.lynbtm).setVisibility(View.GONE);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        tilPoinLokasi=rootView.findViewById(R.id.tilPoinLokasi);
        tilNamaPemilik=rootView.findViewById(R.id.tilnamaPemilik);
        // The address type field is the autocomplete edit text inside tilJenisAlamat, so it is
        // fetched through getEditText and cast rather than by its own id.
        mactJenisAlamat=(MaterialAutoCompleteTextView) ((TextInputLayout) rootView.findViewById(R.id.tilJenisAlamat)).getEditText();
        tilAlamatLengkap=rootView.findViewById(R.id.tilAlamatLengkap);
        tilKeterangan=rootView.findViewById(R.id.tilKeterangan);
        tilNomorTelepon=rootView.findViewById(R.id.tilNomorTelepon);
        rootView.findViewById(R.id.tiePinPoint).setOnClickListener(this::onClick);
        rootView.findViewById(R.id.btnSimpan).setOnClickListener(this::onClick);

        // Restores the form state and the picked location when returning from the map screen
        getParentFragmentManager().setFragmentResultListener("AmbilLokasi_Fragment", this, (requestKey, bundle) -> {
            // Both keys must be present; otherwise the stored coordinates are left unchanged.
            if(bundle.containsKey("lon")&&bundle.containsKey("lat")){
                currLon=bundle.getDouble("lon");
                currLat=bundle.getDouble("lat");
                // For lat -6.2 and lon 106.8 the field shows "-6.2 ; 106.8". A lon of 0 is still
                // stored but leaves the field text as it was.
                if(!currLon.equals(0d)){
                    String latlon=currLat+" ; "+currLon;
                    ((TextInputLayout) rootView.findViewById(R.id.tilPoinLokasi)).getEditText().setText(latlon);
                }
            }
            if(bundle.containsKey("nama"))tilNamaPemilik.getEditText().setText(bundle.getString("nama"));
            // Passing false as the filter flag sets the text without opening the suggestion
            // dropdown.
            if(bundle.containsKey("jenis_alm"))mactJenisAlamat.setText(bundle.getString("jenis_alm"),false);
            if(bundle.containsKey("alamat"))tilAlamatLengkap.getEditText().setText(bundle.getString("alamat"));
            if(bundle.containsKey("ket"))tilKeterangan.getEditText().setText(bundle.getString("ket"));
            if(bundle.containsKey("telp"))tilNomorTelepon.getEditText().setText(bundle.getString("telp"));
        });
    }

    void setupInitialData(){
        // Both arrays are copied into new lists from resources, so their order must match one to
        // one for the caption and value lookups to work.
        jenisAlamatValues=new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisAlamatValues)));
        jenisAlamatCaptions=new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.jenisAlamatCaptions)));
        AutoSuggestAdapter autoSuggestAdapter= new AutoSuggestAdapter(requireContext(), R.layout.spinner_item);
        autoSuggestAdapter.setData(jenisAlamatCaptions);
        autoSuggestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mactJenisAlamat.setAdapter(autoSuggestAdapter);

        // Edit mode depends only on whether is_edit_alamat is present, not on its value.
        // getBoolean("is_find") gives false when the key is absent.
        if(getArguments()!=null && getArguments().containsKey("is_edit_alamat")){
            ((TextView)rootView.findViewById(R.id.tvTitle)).setText(R.string.label_ubahalamat);
            if(getArguments().getBoolean("is_find"))find(getArguments().getString("id"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSimpan:
                // This v is the clicked view, not the root view.
                v.clearFocus();
                simpanData();
                break;
            case R.id.tiePinPoint:
                // The keys written here are the same keys the result listener reads back, so the
                // form survives the trip to the map screen.
                Bundle bundle=new Bundle();
                if(getArguments()!=null && getArguments().containsKey("is_edit_alamat")){
                    bundle.putString("id", getArguments().getString("id"));
                    bundle.putBoolean("is_edit_alamat", true);
                    // The form comes back from the result: fetching the record again would undo it.
                    getArguments().putBoolean("is_find", false);
                }
                // tipePeta is sent as the string "true", not as a boolean.
                bundle.putString("tipePeta", "true");
                bundle.putString("nama", tilNamaPemilik.getEditText().getText().toString());
                bundle.putString("jenis_alm", mactJenisAlamat.getText().toString());
                bundle.putString("alamat", tilAlamatLengkap.getEditText().getText().toString());
                bundle.putString("ket", tilKeterangan.getEditText().getText().toString());
                bundle.putString("telp", tilNomorTelepon.getEditText().getText().toString());

                // Only latitude is checked. When no point has been picked, the map screen gets no
                // lat or lon keys.
                if(!currLat.equals(0d)){
                    bundle.putDouble("lat", currLat);
                    bundle.putDouble("lon", currLon);
                }
                AmbilLokasi_Fragment fragment=new AmbilLokasi_Fragment();
                fragment.setArguments(bundle);
                // replace plus addToBackStack lets back navigation return to this form, with the
                // reverse animations playing on the way back.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out,
                        R.anim.left_enter, R.anim.right_out).replace(R.id.frameContainer, fragment, "Alamat_Loc_Fragment").addToBackStack(null).commit();
                break;
            case R.id.ivBack:
                fragmentManager.popBackStack();
                break;
        }
    }

    void simpanData(){
        String nama=tilNamaPemilik.getEditText().getText().toString();
        String jenisAlamat=mactJenisAlamat.getText().toString();
        String alamat=tilAlamatLengkap.getEditText().getText().toString();
        // Only name, type and full address are required; the note and phone may be empty.
        if(!nama.isEmpty() && !jenisAlamat.isEmpty() && !alamat.isEmpty()){
            if(currLat!=0d && currLon!=0d){
                // Map the selected caption to its value at the same position
                int k=0;
                for (String item: jenisAlamatCaptions) {
                    if (jenisAlamat.equals(item)) {
                        break;
                    }
                    k++;
                }
                String jenisAlamatVal=jenisAlamatValues.get(k);
                // Double.toString gives text such as "-6.2", which is what the server receives as
                // lat and lng.
                String lat=currLat.toString();
                String lon=currLon.toString();
                String keterangan=tilKeterangan.getEditText().getText().toString();
                String hpalamat=tilNomorTelepon.getEditText().getText().toString();
                Log.v("test",nama+"; "+jenisAlamatVal+"; "+alamat+"; "+lat+"; "+lon+"; "+keterangan+"; "+hpalamat);

                save(nama, jenisAlamatVal, alamat, lat, lon, keterangan, hpalamat);
            }else new CustomToast().Show_Toast(requireContext(),rootView,getString(R.string.msg_set_lokasi));
        }
        else {
            new CustomToast().Show_Toast(requireContext(),rootView,getString(R.string.msg_harusisidatasemua));
        }
    }
    public void save(final String nama, final String jenisAlamat, final String alamat, final String lat,
                     final String lng, final String keteranganAlamat, final String hpAlamat) {
        // The dialog opened here is closed in every response and error path below, including after
        // a JSON parse failure.
        showProgressDialog(getString(R.string.msg_pleasewait));
        String url;
        // Updating needs both is_edit_alamat and id; without either, the same form posts to the
        // create endpoint instead.
        if(getArguments()!=null && getArguments().containsKey("is_edit_alamat") && getArguments().containsKey("id")){
            url=routing.updateAlamat+"?token="+loginPreferences.getString("token")+"&id="+getArguments().getString("id");
        }else{
            url=routing.createAlamat +"?token="+loginPreferences.getString("token");
        }
        // A POST whose form body comes from getParams below, while the token and id travel in the
        // URL query.
        StringRequest srmp=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jso=new JSONObject(response);
                    // On success the server message is shown on rootView and the back stack is
                    // popped, returning to the previous screen.
                    if(jso.getBoolean("success")){
                        Snackbar.make(rootView, jso.getString("message"), Snackbar.LENGTH_LONG).show();
                        fragmentManager.popBackStack();
                    }else{
                        if(jso.has("error_code")){
                            // A ValidationException shows only the first entry of the validation
                            // array.
                            if(jso.getString("error_code").equals("ValidationException")){
                                Toast.makeText(getContext(), jso.getJSONArray("validation").getString(0), Toast.LENGTH_LONG).show();
                            }else{
                                Snackbar.make(rootView, jso.getString("message"), Snackbar.LENGTH_LONG).show();
                            }
                        }else{
                            Snackbar.make(rootView, jso.getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    hideProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Only these four error kinds show the connection message. Other Volley errors,
                // such as AuthFailureError, just close the dialog.
                if(error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError){
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("nama", nama);
                params.put("jenis_alamat", jenisAlamat);
                params.put("alamat", alamat);
                params.put("lat", lat);
                params.put("lng", lng);
                params.put("keterangan_alamat", keteranganAlamat);
                params.put("hp_alamat", hpAlamat);
                // The timestamp is taken when Volley asks for the body, not when save was called.
                params.put("request_timestamp",localization.stringDateTime(localization.getTime()));
                params.put("language",app.getLanguageShort());
                params.put("fulllanguage",app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(srmp);
    }

    public void find(String id) {
        showProgressDialog(getString(R.string.msg_pleasewait));
        // The lookup is also a POST, with the token and record id in the query; its body carries
        // only the timestamp and the language fields.
        StringRequest srm=new StringRequest(Request.Method.POST, routing.findAlamat+"?token="+loginPreferences.getString("token")+"&id="+id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AlamatFind", response);
                        try {
                            JSONObject jso = new JSONObject(response);
                            if(jso.getBoolean("success")){
                                JSONObject data=jso.getJSONObject("data");
                                tilNamaPemilik.getEditText().setText(data.getString("nama"));
                                // This is the reverse of the caption-to-value lookup in simpanData
                                // and needs the same parallel arrays. A value without a caption
                                // leaves the type to be picked again.
                                int iJenis = jenisAlamatValues.indexOf(data.getString("jenis_alamat"));
                                mactJenisAlamat.setText(iJenis == -1 ? "" : jenisAlamatCaptions.get(iJenis));
                                tilAlamatLengkap.getEditText().setText(data.getString("alamat"));
                                // Coordinates arrive as strings and are parsed into the shared
                                // fields, so a later save or map trip reuses the stored point.
                                currLat=Double.parseDouble(data.getString("lat"));
                                currLon=Double.parseDouble(data.getString("lng"));
                                if(!currLon.equals(0d)){
                                    String latlon=currLat+" ; "+currLon;
                                    ((TextInputLayout) rootView.findViewById(R.id.tilPoinLokasi)).getEditText().setText(latlon);
                                }
                                // getString returns the text "null" for a JSON null, so that case
                                // is turned into an empty note.
                                if(data.getString("keterangan").equals("null"))tilKeterangan.getEditText().setText("");
                                else tilKeterangan.getEditText().setText(data.getString("keterangan"));
                                // hpUtama is an object holding the phone number. When it is null,
                                // the phone field keeps whatever it already had.
                                if(!data.getString("hpUtama").equals("null"))tilNomorTelepon.getEditText().setText(data.getJSONObject("hpUtama").getString("nomor"));
                            }else{
                                Toast.makeText(getContext(), jso.getString("message"), Toast.LENGTH_LONG).show();
                            }
                            // The dialog is closed whether success was true or false.
                            hideProgressDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if(error instanceof NetworkError || error instanceof ServerError || error instanceof ParseError || error instanceof TimeoutError){
                    Toast.makeText(getContext(), R.string.msg_failedconnectserver, Toast.LENGTH_LONG).show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("request_timestamp",localization.stringDateTime(localization.getTime()));
                params.put("language",app.getLanguageShort());
                params.put("fulllanguage",app.getLanguageFull());
                return params;
            }
        };
        httpRequest.addQueue(srm);
    }
}
