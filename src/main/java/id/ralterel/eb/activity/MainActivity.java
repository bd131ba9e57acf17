/*
 * Hosts the main screen: a bottom navigation bar swaps fragments in one container, and a broadcast
 * receiver turns ambulance and request status actions into a web view, bottom sheets or alert
 * dialogs. onCreate wires the navigation first, then picks the starting fragment, then builds the
 * receiver and its filter. onStart registers the receiver and onStop unregisters it, so events are
 * handled only while the activity is started. The bottomSheet field is shared by the waiting
 * sheet, the accepted-request sheet and the receiver, which dismisses whichever sheet is showing.
 * Back presses are routed by the class name of the fragment in the container, and on Home a second
 * press within three seconds closes the app.
 */
package id.ralterel.eb.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import id.ralterel.eb.R;
import id.ralterel.eb.fragment.Akun_Fragment;
import id.ralterel.eb.fragment.History_Fragment;
import id.ralterel.eb.fragment.Home_Fragment;
import id.ralterel.eb.fragment.Verifikasi_Fragment;
import id.ralterel.eb.fragment.Webview_Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends BaseActivity {

    BottomNavigationView bnvBottom;
    BroadcastReceiver broadcastReceiver;
    IntentFilter intentFilter;
    /**
     * True only when the activity was opened straight into Verifikasi_Fragment; onBackPressed uses
     * it to send back to Home instead of the normal back step, and ubahStatusIsVerifikasi clears
     * it.
     */
    Boolean isVerifikasi = false;
    /**
     * Holds the most recently built sheet from btmWaiting or btmTerima, so the receiver and
     * btmTerima can dismiss it later; null until one is built.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Menu of bnvBottom, cached so the navigation listener can check items itself, since that
     * listener returns false.
     */
    Menu nav_Menu;
    /**
     * Set by the first back press on Home and cleared 3000 ms later; a second press while it is
     * true exits.
     */
    boolean exit = false;
    /**
     * Chronometer ticks counted since the waiting sheet opened, reset to 0 each time btmWaiting
     * runs; it climbs to 31 and then stops, because the tick listener only acts up to 30.
     */
    int counterTick;

    @Override
    protected void onStart() {
        super.onStart();
        // broadcastReceiver and intentFilter are built in onCreate, which runs before onStart, so
        // both are set here; the matching unregister is in onStop.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each start/stop cycle registers and
        // unregisters the receiver exactly once.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        setupEventUI();
        // Must follow setupEventUI: bnvBottom is assigned there, and selecting nav_home fires the
        // listener that puts Home_Fragment into the container. An unverified login (TipeData
        // "Verifikasi_Fragment") opens Verifikasi_Fragment instead; back from it then goes home.
        if ("Verifikasi_Fragment".equals(getIntent().getStringExtra("TipeData"))) {
            isVerifikasi = true;
            fragmentManager.beginTransaction().replace(R.id.frameContainer, new Verifikasi_Fragment(), "Verifikasi_Fragment").commit();
        } else panggilHome();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)  {
                // The filter built below admits only the six actions handled here.
                switch( intent.getAction()){
                    case "monitorAmbulan":

                        // Saving the flag and URL lets the nav_monitor item later resend this same
                        // action and reopen the monitor page.
                        devicePreferences.setDeviceMonitorAmb(true);
                        devicePreferences.setDeviceUrlMonitorAmb( Objects.requireNonNull(intent.getExtras()).getString("url"));
                        Webview_Fragment webview_fragment = new Webview_Fragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("URLWebview", Objects.requireNonNull(intent.getExtras()).getString("url"));
                        bundle.putString("TipeData",getString(R.string.label_monitorambulan));
                        webview_fragment.setArguments(bundle);
                        // Added to the back stack under the tag "Webfiew_Fragment"; the custom pop
                        // animations play when it is popped.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.right_enter,R.anim.left_out, R.anim.left_enter, R.anim.right_out)
                                .replace(R.id.frameContainer, webview_fragment, "Webfiew_Fragment")
                                .addToBackStack(null)
                                .commit();
                        Log.e("urlMonitor",Objects.requireNonNull(intent.getExtras()).getString("url"));

                        // The monitor page replaces the request flow, so any waiting or accepted
                        // sheet still showing is closed.
                        if(bottomSheet != null){
                            if(bottomSheet.isShowing()){
                                bottomSheet.dismiss();
                            }
                        }

                        break;
                    case "requestReceived":
                        // Fields come from the broadcast extras: message, ccn, waktu, responName
                        // and responAt; btmTerima shows the sheet only when waktu is present.
                        btmTerima(intent.getExtras().getString("message"),
                                intent.getExtras().getString("ccn"),
                                intent.getExtras().getString("waktu"),
                                intent.getExtras().getString("responName"),
                                intent.getExtras().getString("responAt"));
                        break;
                    case "ambulanTiba":
                        // Clearing the flag makes the nav_monitor item show the "no monitor"
                        // dialog instead of reopening the page.
                        devicePreferences.setDeviceMonitorAmb(false);
                        //cek jika user pengguna homecare maka respon homecare
                        if(intent.hasExtra("homecare") && intent.getStringExtra("homecare").equals("1")){
                            alertDialog("Pemberitahuan !", "Petugas anda sudah tiba di lokasi");
                        }else{
                            alertDialog("Pemberitahuan !", "Ambulan anda sudah tiba dilokasi");
                        }
                        break;
                    case "ambulanSelesai":
                        devicePreferences.setDeviceMonitorAmb(false);
                        //cek jika user pengguna homecare maka respon homecare
                        if(intent.hasExtra("homecare") && intent.getStringExtra("homecare").equals("1")){
                            alertDialog("Pemberitahuan !", "Penugasan telah selesai");
                        }else{
                            // Non-homecare completion names the destination taken from the
                            // nama_faskes extra.
                            alertDialog("Pemberitahuan !",  "Ambulan anda sudah tiba di " + intent.getStringExtra("nama_faskes"));
                        }
                        break;
                    case "alertWaiting":
                        btmWaiting();
                        break;
                    case "requestReject":
                        // Only a homecare value of "1" gets a dialog, but the sheet below is
                        // dismissed for every rejection. Example: alasan "sibuk" gives "Penugasan
                        // ditolak karena sibuk, mohon pilih kembali petugas yang lain."; an empty
                        // alasan drops the "karena" part.
                        if (intent.getStringExtra("homecare").equals("1")){
                            String alasan = "karena " + intent.getStringExtra("alasan");
                            if (intent.getStringExtra("alasan").equals("")){
                                alasan = "";
                            }
                            alertDialog("Pemberitahuan !", "Penugasan ditolak " + alasan+ ", mohon pilih kembali petugas yang lain.");
                        }

                        if(bottomSheet != null){
                            if(bottomSheet.isShowing()){
                                bottomSheet.dismiss();
                            }
                        }
                        break;
                }

            }
        };

        // The filter is only used when onStart registers the receiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction("monitorAmbulan");
        intentFilter.addAction("requestReceived");
        intentFilter.addAction("ambulanTiba");
        intentFilter.addAction("ambulanSelesai");
        intentFilter.addAction("alertWaiting");
        intentFilter.addAction("requestReject");


    }



    /**
     * Selecting nav_home fires the listener set in setupEventUI, which puts a new Home_Fragment in
     * the container, so setupEventUI must have run first.
     */
    public void panggilHome(){
        bnvBottom.setSelectedItemId(R.id.nav_home);
    }



    /**
     * Shows a one-button dialog; a touch outside does not close it, so the user dismisses it with
     * Ok or the back key.
     */
    public void alertDialog(String title, String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                (dialog, which) -> dialog.dismiss());
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


   /**
    * Builds a new waiting sheet, stores it in bottomSheet and shows it; the elapsed-time
    * chronometer drives a 30-step counter that unlocks the help buttons.
    */
   void btmWaiting() {

        bottomSheet = new BottomSheetDialog(MainActivity.this);
        bottomSheet.setContentView(R.layout.bottom_responsetekan);



        ImageView ivClose = Objects.requireNonNull(bottomSheet.findViewById(R.id.ivClose));
        ivClose.setOnClickListener(v -> bottomSheet.dismiss());


           Chronometer cmWaktu = bottomSheet.findViewById(R.id.cmWaktuWaiting);
           TextView tvWaktuRequest = bottomSheet.findViewById(R.id.tvWaktuRequest);
           ProgressBar pbCounter = Objects.requireNonNull(bottomSheet.findViewById(R.id.pbcounter));
           TextView tvProgress = bottomSheet.findViewById(R.id.tvProgress);
           // The bar fills over 30 chronometer ticks, roughly one per second.
           pbCounter.setMax(30);

        ImageButton ibWhatsapp = bottomSheet.findViewById(R.id.ibWhatsappBantuan);
        ImageButton ibTelepon = bottomSheet.findViewById(R.id.ibTeleponBantuan);



        // With no stored request time, the current time is shown and the chronometer is never
        // started, so no ticks arrive and the counter stays at 0.
        if(userPreferences.getCurrentTimeEB().isEmpty()){
            tvWaktuRequest.setText(localization.getCurrentTime());
            counterTick = 0;


        }else{
            counterTick = 0;
            // The stored value is split on spaces and the second token is taken as the HH:mm:ss
            // time; for example "<date> 10:00:05" yields "10:00:05".
            String[] cekTgl = userPreferences.getCurrentTimeEB().split(" ");
            tvWaktuRequest.setText(cekTgl[1]);

            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            try {

                Date date1 = format.parse(cekTgl[1]);
                Date date2 = format.parse(localization.getCurrentTime());

                // elapsed time since the request was sent
                long mills = Objects.requireNonNull(date2).getTime() - Objects.requireNonNull(date1).getTime();
                // Example: request at 10:00:05 and now 10:02:35 give mills 150000, so the base is
                // 150 s in the past and the chronometer starts at 02:30. If either time fails to
                // parse, the catch leaves the chronometer unstarted.
                cmWaktu.setBase( SystemClock.elapsedRealtime() - mills);



                cmWaktu.start();


            } catch (ParseException ignored) {
            }

        }

           tvProgress.setText(String.valueOf(counterTick));

           // counterTick counts ticks since the sheet opened, not since the request. Ticks with
           // values 0 to 29 update the bar and label; at 30 the bar is full, the help buttons
           // become clickable and are recolored, and counterTick moves to 31 so later ticks do
           // nothing.
           cmWaktu.setOnChronometerTickListener(cm -> {
                if(counterTick < 30){
                    pbCounter.setProgress(counterTick);
                    tvProgress.setText(String.valueOf(counterTick));
                    counterTick++;
                }else if(counterTick == 30){
                    pbCounter.setProgress(counterTick);
                    tvProgress.setText(String.valueOf(counterTick));
                    counterTick++;
                    ibWhatsapp.setClickable(true);
                    ibTelepon.setClickable(true);
                    ibWhatsapp.setBackgroundResource(R.drawable.shape_buttonhijau);
                    ibTelepon.setBackgroundResource(R.drawable.shape_buttonbiru);

                }
           });

           // ACTION_DIAL only opens the dialer with the number filled in and places no call; an
           // empty or "-" number shows a snackbar instead.
           ibTelepon.setOnClickListener(v -> {

               Intent intent = new Intent(Intent.ACTION_DIAL);
               if(loginPreferences.getString("telp_psc1").isEmpty() || loginPreferences.getString("telp_psc1").equals("-")) {
                   Snackbar.make(v, getString(R.string.msg_noTeleponUtama), Snackbar.LENGTH_LONG).show();
               }else{
                   intent.setData(Uri.parse("tel:" + loginPreferences.getString("telp_psc1")));
                   startActivity(intent);
               }
           });

        // A stored value equal to the text "null" means no number. getPackageInfo throws when
        // WhatsApp is not installed, and that failure, like any other here, is caught and shown as
        // the not-installed toast.
        ibWhatsapp.setOnClickListener(v -> {
            try {
                String noWA = loginPreferences.getString("whatsapp_no");
                String urlWA = "https://api.whatsapp.com/send?phone="+noWA;

                if(noWA.equals("null")) {
                    Snackbar.make(v, getString(R.string.msg_belumadaWA), Snackbar.LENGTH_LONG).show();
                }else {

                    Intent appWa = new Intent();
                    PackageManager packageManager = getPackageManager();
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

                    appWa.setAction(Intent.ACTION_VIEW);
                    appWa.setType("text/plain");

                    appWa.setPackage("com.whatsapp");
                    appWa.setData(Uri.parse(urlWA));

                    startActivity(appWa);
                }

            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.msg_beluminstallwa), Toast.LENGTH_LONG).show();
            }
        });



        // SOFT_INPUT_ADJUST_RESIZE makes the window resize when the keyboard opens, rather than
        // panning.
        bottomSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        bottomSheet.show();
    }


   /**
    * Replaces any showing sheet with the accepted-request sheet and fills its five text views from
    * the broadcast values. It is shown only when infoKejadian is not null, and it is made
    * non-cancelable, so only the close icon dismisses it.
    */
   void btmTerima(String infoKet, String infoCcn, String infoKejadian, String infoResponName, String infoRespon) {

       if(bottomSheet != null){
          if(bottomSheet.isShowing()){
              bottomSheet.dismiss();

          }
       }

       // Kept in the field, so later monitorAmbulan, requestReject or requestReceived broadcasts
       // dismiss it.
       bottomSheet = new BottomSheetDialog (MainActivity.this);
       bottomSheet.setContentView(R.layout.bottom_responseterima);



       ImageView ivClose = Objects.requireNonNull(bottomSheet.findViewById(R.id.ivClose));
       ivClose.setOnClickListener(v -> bottomSheet.dismiss());


       TextView tvCcn = bottomSheet.findViewById(R.id.tvCCN);
       TextView tvWaktuKejadian = bottomSheet.findViewById(R.id.tvWaktuKejadian);
       TextView tvPerespon = bottomSheet.findViewById(R.id.tvPerespon);
       TextView tvWaktuRespon = bottomSheet.findViewById(R.id.tvWaktuRespon);
       TextView tvKeterangan = bottomSheet.findViewById(R.id.tvKeterangan);

       tvCcn.setText(infoCcn);
       tvWaktuKejadian.setText(infoKejadian);
       tvPerespon.setText(infoResponName);
       tvWaktuRespon.setText(infoRespon);
       tvKeterangan.setText(infoKet);

        if(infoKejadian!= null) {
            bottomSheet.setCancelable(false);
            ImageView ivClose1 = Objects.requireNonNull(bottomSheet.findViewById(R.id.ivClose));
            ivClose1.setOnClickListener(v -> bottomSheet.dismiss());
            bottomSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            bottomSheet.show();
        }

    }


    /**
     * Once cleared, a back press on Verifikasi_Fragment takes the normal back step instead of
     * returning to Home.
     */
    public void ubahStatusIsVerifikasi() {
        isVerifikasi = false;
    }

    /**
     * Must run before panggilHome, because it assigns bnvBottom and nav_Menu.
     */
    void setupEventUI(){

        bnvBottom = findViewById(R.id.bnvBottom);
        nav_Menu = bnvBottom.getMenu();


            // The listener returns false for every item, so the bar never marks the tapped item
            // itself; the home and history cases check their items explicitly, and the account
            // case checks the home item.
            bnvBottom.setOnNavigationItemSelectedListener(
                    item -> {
                    Fragment selectedFragment;

                    switch (item.getItemId()) {
                        case R.id.nav_home:

                            nav_Menu.findItem(R.id.nav_home).setChecked(true);
                            selectedFragment = new Home_Fragment();
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.left_enter,R.anim.right_out)
                                    .replace(R.id.frameContainer, selectedFragment,"Home_Fragment")
                                    .commit();
                            break;
                        case R.id.nav_psc:
                            Bundle bundle = new Bundle();
                            bundle.putString("URLWebview", getString(R.string.urlPscNasional));
                            bundle.putString("TipeData","");
                            // A fresh Home_Fragment is created only to call its helper, which is
                            // given the activity's fragmentManager and a bundle with the PSC URL
                            // and an empty TipeData.
                            new Home_Fragment().panggilWebViewinternal(fragmentManager,bundle);
                            break;
                        case R.id.nav_history:
                            nav_Menu.findItem(R.id.nav_history).setChecked(true);
                            selectedFragment = new History_Fragment();
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.right_enter,R.anim.left_out)
                                    .replace(R.id.frameContainer, selectedFragment,"History_Fragment")
                                    .commit();

                            break;
                        case R.id.nav_akun:
                            selectedFragment = new Akun_Fragment();
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.right_enter,R.anim.left_out)
                                    .replace(R.id.frameContainer, selectedFragment,"Akun_Fragment")
                                    .commit();
                            nav_Menu.findItem(R.id.nav_home).setChecked(true);


                            break;
                        case R.id.nav_monitor:
                            if(!devicePreferences.getDeviceMonitorAmb()){
                                alertDialog(getString(R.string.msg_pemberitahuan),getString(R.string.msg_monitor_ambulan_null));
                            }else{
                                // Resends the saved monitor URL as a "monitorAmbulan" broadcast,
                                // so the receiver's monitorAmbulan case opens the page exactly as
                                // it did for the original event.
                                sendBroadcast(new Intent("monitorAmbulan").putExtra("url", devicePreferences.getDeviceUrlMonitorAmb()));

                            }
                            break;
                    }
                return false;
                });


        }

    /**
     * Chooses the back action from the simple class name of the fragment in frameContainer;
     * requireNonNull throws if the container is empty. History, account, list and web pages return
     * to Home, Home starts the double-press exit, and any other fragment takes the normal back
     * step.
     */
    @Override
    public void onBackPressed() {

        Fragment fragment = fragmentManager.findFragmentById(R.id.frameContainer);
        String fragName = Objects.requireNonNull(fragment).getClass().getSimpleName();

        switch (fragName){

            default:
                if(fragment.getClass().getSimpleName().equals("Home_Fragment")){
                    keluarApps();
                }else{
                    super.onBackPressed();

                }
                break;
            case "History_Fragment":
            case "Webfiew_Fragment":
            case "ListDataRecyclerview_Fragment":
            case "Akun_Fragment":
                panggilHome();
                break;
            case "Verifikasi_Fragment":
                // Opened at startup, this fragment has no earlier screen to return to, so back
                // goes Home instead; otherwise the normal back step is used.
                if(!isVerifikasi){
                    super.onBackPressed();
                }else{
                    panggilHome();
                }

                break;
        }
    }

    /**
     * First press shows a toast and arms exit for 3000 ms; a second press inside that window calls
     * finishAffinity, which finishes this activity and those below it in the task. The Handler is
     * tied to the current thread's looper, so the reset runs on the main thread.
     */
    void keluarApps(){
        if(exit){
            finishAffinity();
        }else {
            Toast.makeText(this, R.string.msg_keluar, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(()-> exit = false,3000);
        }
    }








}
