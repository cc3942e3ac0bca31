/*
 * Runs the app's launcher screen, where six numbered rows open UnoE8jjkmbActivity and the options
 * menu opens links or the consent dialog. At start-up it initialises the StartApp ad SDK. If a
 * network is active, a worker thread fetches a line-based settings response and passes the values
 * to a main-thread Handler in a Bundle. The Handler copies them into fields and uses a leading "1"
 * or "0" flag to decide whether the GDPR consent dialog is needed. Only once consent is settled
 * does it show the splash ad and, in mode 3, a delayed link dialog. The consent choice is stored
 * in shared preferences so later launches skip the dialog.
 */
package com.evvito.mod_lucky_blocks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.AutoInterstitialPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity{

    /**
     * Assigned on the main thread only after the fetch thread has started. Being volatile, the
     * thread's wait loop sees the new value instead of a stale null.
     */
    volatile Handler handler;
    /**
     * These fields stay null until handleMessage fills them from the settings Bundle, which
     * happens before showLinkDialog can read them.
     */
    String link;
    String secondLink;
    String dialogMessage;
    String gdprCountry;
    String dialogTitle;

    /**
     * Builds a dialog that cannot be cancelled, using dialogTitle and dialogMessage; its OK button
     * opens link with ACTION_VIEW. Below Lollipop the default builder theme is used, because the
     * Material alert theme needs API 21. Any exception from building the dialog or starting the
     * intent, such as having no app for the link, is swallowed.
     */
    final Runnable showLinkDialog = new Runnable(){
        public void run() {
            try{
                AlertDialog.Builder builder = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(MainActivity.this) : new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                builder.setTitle(dialogTitle).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Uri link2GO = Uri.parse(link);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, link2GO);
                                try{
                                    startActivity(launchBrowser);

                                } catch (Exception e) {
                                }
                            }
                        }
                ).setMessage(dialogMessage).setCancelable(false).show();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Preference file holding a single boolean that records whether a consent choice has already
     * been sent to the SDK.
     */
    public static final String MYPREFS_GDRP_INFO = "gdrp_myprefs";
    private static final String SHARED_MYPREFS_GDRP_DILOGSHOWN = "gdrp_dilogshown";

    /**
     * Sends the choice to the SDK under the "pas" consent type with the current time, then sets
     * the stored flag so applyConsent skips the dialog on later launches. commit writes
     * synchronously on the calling thread.
     */
    private void sendPersonalAdsConsent(boolean userConsent) {
        // Send the result of showing the GDPR dialog to the SDK
        StartAppSDK.setUserConsent(MainActivity.this,
                "pas",
                System.currentTimeMillis(),
                userConsent);
        // save in shared prefs that we have done that
        SharedPreferences sharedPreferences = getSharedPreferences(MYPREFS_GDRP_INFO, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_MYPREFS_GDRP_DILOGSHOWN, true);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // The ad SDK receives the back press before the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Shows the full-screen consent layout with three exits: accept sends true, decline sends
     * false, and cancel (for example the back key) sends false. Each exit runs callback once if it
     * is non-null. With a null callback, as from the menu, cancelling sends and stores nothing, so
     * the earlier choice stands.
     */
    private void showGdprDialog(final Runnable callback) {
        LayoutInflater inflater = getLayoutInflater();
        View gdprLayout = inflater.inflate(R.layout.dolgo_ejkmkwzzgdrp,null);
        final Dialog gdprDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
        gdprDialog.setContentView(gdprLayout);
        Button acceptButton = gdprLayout.findViewById(R.id.okoE8jjkmbBototn);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The consent is sent to the SDK before the callback starts the ads.
                sendPersonalAdsConsent(true);
                if (callback != null) {
                    callback.run();
                }
                gdprDialog.dismiss();
            }
        });
        Button declineButton = gdprLayout.findViewById(R.id.concloejkmkwzzBototn);
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendPersonalAdsConsent(false);
                if (callback != null) {
                    callback.run();
                }
                gdprDialog.dismiss();
            }
        });
        gdprDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    sendPersonalAdsConsent(false);
                    callback.run();
                }
            }
        });

        gdprDialog.show();
    }

    /**
     * Runs callback exactly once on every path. It runs at once if a choice is already stored,
     * after accept, decline or cancel when showGdprDialog is true, and at once otherwise. callback
     * must be non-null, because it is run without a check. The non-GDPR path stores nothing, so if
     * the flag later turns to 1 the dialog still appears.
     */
    private void applyConsent(boolean showGdprDialog, final Runnable callback) {
        // check if already did personalized ads consent
        SharedPreferences sharedPreferences = getSharedPreferences(MYPREFS_GDRP_INFO, MODE_PRIVATE);
        boolean alreadySentPAsConsent = sharedPreferences.getBoolean(SHARED_MYPREFS_GDRP_DILOGSHOWN, false);

        if (alreadySentPAsConsent)
        {
            callback.run();
            return;
        }

        if (showGdprDialog) {
            // The wrapper is always non-null, so in this start-up flow cancelling the dialog also
            // sends false consent and lets start-up continue.
            showGdprDialog(new Runnable() {
                public void run() {
                    callback.run();
                }
            });
        } else {
            // country is not in the GDPR list
            callback.run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.ejkmkwzzmenu, menu);
        return true;
    }
    /**
     * Two-letter country codes. The device locale's country is looked up here to set the initial
     * flag, which the server response may later replace.
     */
    String [] gdprCountries = new String[]{"DK","EE","FI","AT","ME","YT","RE","MF","BG","HR","CY","CZ","BE","FR","DE","GR","IE","IT","LV","LT","LU","MT","NL","PT","RO","SK","SI","ES","SE","GB","GI","HU","PL","NC","TF","AI","BM","AX","PM","GL","BL","IO","VG","KY","FK","MS","PN","SX","AW","CW","SM","VA","JE","GG","GF","GP","TC","IS","LI","WF","PF","SH","GS","MC","NO","EU","AD","MQ"};
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disableSplash turns off the automatic splash; the splash is shown explicitly later, from
        // the consent callback in the Handler.
        StartAppSDK.init(this, getString(R.string.strtoppoejkmkwzzocdo), true);
        StartAppAd.disableSplash();

        // Runs on a worker thread because it does blocking network I/O. The locals shadow the
        // activity fields of the same names, so results reach the main thread only through the
        // Bundle. The defaults are mode 0, empty texts and links, and the flag derived from the
        // device country.
        final Runnable fetchSettings = new Runnable() {
            public void run() {
                int modus = 0;
                String dialogTitle = "";
                String dialogMessage = "";
                String link = "";
                String secondLink = "";
                String id = getString(R.string.opoejkmkwzzocdo);
                String country;
                // From Android N the first entry of the locale list is used; older versions only
                // have the single locale field. An empty or unlisted country gives flag 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    country = getResources().getConfiguration().getLocales().get(0).getCountry();
                }
                else{
                    country =  getResources().getConfiguration().locale.getCountry();
                }
                // The flag is a digit, a colon and the country. For example, country FR is in the
                // list and gives "1:FR", while US gives "0:US". handleMessage reads only the first
                // character.
                String gdprCountry = "0"+":"+country;
                if (Arrays.asList(gdprCountries).contains(country)){
                    gdprCountry = "1"+":"+country;
                }

                try {
                    // The app id from resources is sent as the i query parameter. Any failure from
                    // here on is caught below and leaves the defaults untouched: no connection, a
                    // bad URL, an unreadable body, or a first line that is not an integer, which
                    // leaves modus at 0.
                    URL url = new URL(getString(R.string.mionofejkmkwzzlonk) + "?i=" + id);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();

                    // Only a 200 response is read; any other status disconnects and the defaults
                    // are sent.
                    if(urlConnection.getResponseCode()== HttpURLConnection.HTTP_OK) {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            int i = 0;
                            // The array has twelve empty slots, and at most eight lines are stored
                            // in them. A short response therefore leaves the missing lines as
                            // empty strings, never null.
                            String[] lines = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
                            String line;
                            while ((line = in.readLine()) != null & (i < 8)) {
                                lines[i] = line;
                                i++;
                            }
                            modus = Integer.parseInt(lines[0]);
                            // With mode 0 only the GDPR flag is taken from the response, and the
                            // link and dialog texts stay empty. With no flag line the device
                            // country's flag from above is kept.
                            if (modus != 0) {
                                link = lines[5];
                                secondLink = lines[2];
                                dialogTitle = lines[3];
                                gdprCountry = lines[1].isEmpty() ? gdprCountry : lines[1];
                                dialogMessage = lines[4];
                            }
                            else{
                                gdprCountry = lines[1].isEmpty() ? gdprCountry : lines[1];
                            }
                        }
                        finally {
                            urlConnection.disconnect();
                        }
                    }
                    else{
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                }

                // wait until the handler has been created on the main thread
                while (handler== null){
                }

                // obtainMessage binds the message to this handler, so handleMessage processes it
                // on the main thread, where dialogs and ads can be shown.
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // These keys must match the reads in handleMessage exactly. A mismatch yields null
                // there, and a null flag would make charAt throw.
                bundle.putString("E8jjkmbgdpcono", gdprCountry);
                bundle.putString("E8jjkmbdto", dialogTitle);
                bundle.putString("E8jjkmbulo", secondLink);
                bundle.putString("E8jjkmbdlo", link);
                bundle.putString("E8jjkmbdxo", dialogMessage);
                bundle.putInt("E8jjkmbonmoddo", modus);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };

        // Shown directly on the UI thread when no network is active, and its only button finishes
        // the activity. The fetch thread never starts in that case, so the Handler gets no message
        // and no consent dialog or ads follow.
        final Runnable noInternetDialog = new Runnable(){
            public void run() {
                try{
                    AlertDialog.Builder builder = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(MainActivity.this) : new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    builder.setTitle(getString(R.string.noinotcoE8jjkmbtotol)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.noinotcoE8jjkmbtxotot)).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }
                    ).setCancelable(false).show();
                } catch (Exception e) {
                }
            }
        };

        // A non-null active network only means one exists. The request can still fail, in which
        // case the defaults are sent.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            Thread fetchThread = new Thread(fetchSettings);
            fetchThread.start();
        }
        else{
            noInternetDialog.run();
        }
        // The no-argument constructor binds the handler to the looper of the thread creating it,
        // here the main thread, so handleMessage runs on the UI thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                link = bundle.getString("E8jjkmbdlo");
                secondLink = bundle.getString("E8jjkmbulo");
                dialogMessage = bundle.getString("E8jjkmbdxo");
                final int modus = bundle.getInt("E8jjkmbonmoddo");
                gdprCountry = bundle.getString("E8jjkmbgdpcono");
                dialogTitle = bundle.getString("E8jjkmbdto");

                boolean doDisplayGdprDialog = false;
                // gdprCountry is never empty here, because the fetch always sends either the
                // device value or a non-empty server line, so charAt(0) is valid.
                if (gdprCountry.charAt(0) == '1')
                {
                    doDisplayGdprDialog = true;
                }
                // Ads start only inside this callback, after any consent has been passed to the
                // SDK.
                applyConsent(doDisplayGdprDialog, new Runnable() {
                    public void run() {
                        StartAppAd.showSplash(MainActivity.this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.DEEP_BLUE));
                        StartAppAd.disableAutoInterstitial();
                        StartAppAd.setAutoInterstitialPreferences(new AutoInterstitialPreferences().setSecondsBetweenAds(52));
                        // The link dialog needs both mode 3 and a link starting with "mark". For
                        // example, mode 3 with a link starting "http" shows nothing. link is never
                        // null here because the fetch always puts a string. A new main-thread
                        // Handler posts the dialog 221 ms later.
                        if ((modus==3)&(link.startsWith("mark"))) {
                            new Handler().postDelayed(showLinkDialog,221);
                        }
                    }
                });
            }
        };

        // The layout is set after the Handler exists, and the screen is locked to portrait.
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Each row has an image button and a text button that both open UnoE8jjkmbActivity with
		// the extra "Mejkmkwzzomom" set to the row number as a string. Its label is the resource
		// text plus " # n". Both listeners in a row must be changed together to keep them in step.
		ImageButton b1img = findViewById(R.id.imgoE8jjkmbBtn1);
		TextView textviewD1 = findViewById(R.id.txtviE8jjkmbMdo1);
        textviewD1.setText(getString(R.string.otejkmkwzzomdo)+" # 1");
		b1img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent b1trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b1trIntent.putExtra("Mejkmkwzzomom", "1");
                startActivity(b1trIntent);
			}
		});
		Button b1txt = findViewById(R.id.buttnE8jjkmb1);
        b1txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b1trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b1trIntent.putExtra("Mejkmkwzzomom", "1");
                startActivity(b1trIntent);
            }
        });

        // Row 2: both buttons pass "2".
        ImageButton b2img = findViewById(R.id.imgoE8jjkmbBtn2);
        TextView textviewD2 = findViewById(R.id.txtviE8jjkmbMdo2);
        textviewD2.setText(getString(R.string.otejkmkwzzomdo)+" # 2");
        b2img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b2trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b2trIntent.putExtra("Mejkmkwzzomom", "2");
                startActivity(b2trIntent);
            }
        });
        Button b2txt = findViewById(R.id.buttnE8jjkmb2);
        b2txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b2trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b2trIntent.putExtra("Mejkmkwzzomom", "2");
                startActivity(b2trIntent);
            }
        });

        // Row 3: both buttons pass "3".
        ImageButton b3img = findViewById(R.id.imgoE8jjkmbBtn3);
        TextView textviewD3 = findViewById(R.id.txtviE8jjkmbMdo3);
        textviewD3.setText(getString(R.string.otejkmkwzzomdo)+" # 3");
        b3img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b3trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b3trIntent.putExtra("Mejkmkwzzomom", "3");
                startActivity(b3trIntent);
            }
        });
        Button b3txt = findViewById(R.id.buttnE8jjkmb3);
        b3txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b3trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b3trIntent.putExtra("Mejkmkwzzomom", "3");
                startActivity(b3trIntent);
            }
        });

        // Row 4: both buttons pass "4".
        ImageButton b4img = findViewById(R.id.imgoE8jjkmbBtn4);
        TextView textviewD4 = findViewById(R.id.txtviE8jjkmbMdo4);
        textviewD4.setText(getString(R.string.otejkmkwzzomdo)+" # 4");
        b4img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b4trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b4trIntent.putExtra("Mejkmkwzzomom", "4");
                startActivity(b4trIntent);
            }
        });
        Button b4txt = findViewById(R.id.buttnE8jjkmb4);
        b4txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b4trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b4trIntent.putExtra("Mejkmkwzzomom", "4");
                startActivity(b4trIntent);
            }
        });

        // Row 5: both buttons pass "5".
        ImageButton b5img = findViewById(R.id.imgoE8jjkmbBtn5);
        TextView textviewD5 = findViewById(R.id.txtviE8jjkmbMdo5);
        textviewD5.setText(getString(R.string.otejkmkwzzomdo)+" # 5");
        b5img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b5trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b5trIntent.putExtra("Mejkmkwzzomom", "5");
                startActivity(b5trIntent);
            }
        });
        Button b5txt = findViewById(R.id.buttnE8jjkmb5);
        b5txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b5trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b5trIntent.putExtra("Mejkmkwzzomom", "5");
                startActivity(b5trIntent);
            }
        });

        // Row 6: both buttons pass "6".
        ImageButton b6img = findViewById(R.id.imgoE8jjkmbBtn6);
        TextView textviewD6 = findViewById(R.id.txtviE8jjkmbMdo6);
        textviewD6.setText(getString(R.string.otejkmkwzzomdo)+" # 6");
        b6img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b6trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b6trIntent.putExtra("Mejkmkwzzomom", "6");
                startActivity(b6trIntent);
            }
        });
        Button b6txt = findViewById(R.id.buttnE8jjkmb6);
        b6txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent b6trIntent = new Intent (MainActivity.this, UnoE8jjkmbActivity.class);
                b6trIntent.putExtra("Mejkmkwzzomom", "6");
                startActivity(b6trIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here, so the selection is always
        // reported as consumed.
        switch (item.getItemId()) {
            // Failures to open the link, such as having no app for ACTION_VIEW, are swallowed.
            case R.id.actE8jjkmbmnabout: Uri aboutLink = Uri.parse(getString(R.string.obototE8jjkmblonk));
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, aboutLink));
                } catch (Exception e) {
                }
                break;
            // Reopens the consent dialog with no callback. Accept or decline sends new consent to
            // the SDK and sets the stored flag again, while cancelling changes nothing.
            case R.id.actE8jjkmbmnads:
                try{
                    showGdprDialog(null);
                } catch (Exception e) {
                }
                break;
            // Opens the privacy link the same way as the about link, swallowing any failure.
            case R.id.actE8jjkmbmnprivacy: Uri privacyLink = Uri.parse(getString(R.string.plicocoejkmkwzzlonk));
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, privacyLink));
                } catch (Exception e) {
                }
                break;
        }
        return true;
    }
}
