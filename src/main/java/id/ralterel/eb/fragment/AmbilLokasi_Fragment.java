package id.ralterel.eb.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.gms.location.LocationServices;

import id.ralterel.eb.R;
import id.ralterel.eb.helpers.CustomToast;

/**
 * Pin point for InputAlamat_Fragment. The point is typed as "lat ; lon" (or "lat, lon") or taken
 * from the device location. Choosing it answers the "AmbilLokasi_Fragment" fragment result with
 * lat and lon as doubles plus the form fields that came in the arguments (nama, jenis_alm, alamat,
 * ket, telp), and goes back. Back (ivBack or the back key) hands the form fields back unchanged.
 */
public class AmbilLokasi_Fragment extends BaseFragment implements View.OnClickListener {

    View rootView;
    EditText etPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ambilpeta, container, false);
        etPoint = ((TextInputLayout) rootView.findViewById(R.id.tilPoinLokasi)).getEditText();

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.fabLockLocation).setOnClickListener(this);
        rootView.findViewById(R.id.btnPilihLokasi).setOnClickListener(this);

        // A point already picked on the form comes back in the arguments; otherwise start from the
        // device location when it may be read.
        if (getArguments() != null && getArguments().containsKey("lat") && getArguments().containsKey("lon")) {
            etPoint.setText(getArguments().getDouble("lat") + " ; " + getArguments().getDouble("lon"));
        } else if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            lokasiSaatIni();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The system back key hands the form back as ivBack does.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                kembali(getArguments() == null ? new Bundle() : new Bundle(getArguments()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                kembali(getArguments() == null ? new Bundle() : new Bundle(getArguments()));
                break;
            case R.id.fabLockLocation:
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                } else {
                    lokasiSaatIni();
                }
                break;
            case R.id.btnPilihLokasi:
                pilihLokasi();
                break;
        }
    }

    void lokasiSaatIni() {
        LocationServices.getFusedLocationProviderClient(requireContext()).getLastLocation()
                .addOnSuccessListener(requireActivity(), location -> {
                    if (location != null) {
                        etPoint.setText(location.getLatitude() + " ; " + location.getLongitude());
                    } else {
                        Toast.makeText(getContext(), R.string.msg_lokasibelumsiap, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Accepts two numbers separated by ";", "," or spaces, latitude first, within -90..90 and
     * -180..180. Anything else asks for the location again.
     */
    void pilihLokasi() {
        String[] parts = etPoint.getText().toString().trim().split("[;,\\s]+");
        double lat, lon;
        try {
            if (parts.length != 2) throw new NumberFormatException();
            lat = Double.parseDouble(parts[0]);
            lon = Double.parseDouble(parts[1]);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            new CustomToast().Show_Toast(requireContext(), rootView, getString(R.string.msg_set_lokasi));
            return;
        }
        Bundle bundle = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        kembali(bundle);
    }

    void kembali(Bundle bundle) {
        getParentFragmentManager().setFragmentResult("AmbilLokasi_Fragment", bundle);
        getParentFragmentManager().popBackStack();
    }
}
