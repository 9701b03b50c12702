/*
 * Shows a pushed message on a dialog-style screen, reads it aloud after a delay, and turns the
 * button the user taps into a tracking post and a next screen. All setup from the launching intent
 * happens in onResume. There the extras are read into fields, a deliver report is posted when a
 * cid extra is present, and optional button labels from a JSON extra decide which buttons show.
 * Every click listener first cancels the app's notifications. The ok, iamok and help listeners
 * then hand routing to onOKClick, which opens the main iWatch screen or a browser depending on
 * type. One RequestParams object is shared by every post made from a single onResume.
 */
package com.welnerel.iwatch.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogActivity extends Activity {
    private Intent intent;
    private TTS tts;
    private String type, val, data, message, trackingUrl;
    private Context context;
    private ProgressDialog mProgressDialog;
    private Button btn_ok, btn_cancel, btn_iamok, btn_help;
    private TextView txtMessage;

    public NotificationDialogActivity()
    {
        intent = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_dialog_activity);
        this.context = this;
        tts = new TTS(this);
        // Base for every tracking post, built from two string resources; each action is appended
        // as path segments, for example /action:deliver/cid:42.
        trackingUrl = "https://" + getString(R.string.MY_DOMAIN) + getString(R.string.TRACKING_URL);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        txtMessage = (TextView) findViewById(R.id.txtMessage);

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_iamok = (Button) findViewById(R.id.btn_iamok);
        btn_help = (Button) findViewById(R.id.btn_help);

        // The extras are read on every resume rather than once in onCreate, so coming back to this
        // screen re-reads them, speaks the message again and, when tracked, re-posts the deliver
        // report.
        data = getIntent().getStringExtra("data");
        message = getIntent().getStringExtra("message");
        type = getIntent().getStringExtra("type");
        val = getIntent().getStringExtra("val");

        // Shared by all posts of this resume: sendTrackingData overwrites type and regId each
        // time, while lat and lng put in by the help button stay in the object for any later post.
        final RequestParams requestParams = new RequestParams();
        final String cid = getIntent().getStringExtra("cid");
        // A cid extra marks a tracked message: it triggers the deliver report now and the ok and
        // iamok reports on click, and it is stored globally through GlobalVar.
        final boolean tracked = cid != null;

        if(tracked) {
            GlobalVar.getInstance().setCampaignId(cid);
            String url = trackingUrl + "/" + "action:" + "deliver" + "/" + "cid:" + cid;
            Log.i("Info", "send back tracking data url:" + url);
            sendTrackingData(requestParams, url);

            String json = getIntent().getStringExtra("btn");
            Log.i("Info", String.valueOf(json));
            // Starts empty so that missing or unparsable JSON leaves every button as laid out
            // instead of hiding them.
            JSONObject jObject = new JSONObject();
            try {
                if (json != null)
                    jObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Buttons are changed only when the JSON has at least one key; then each button whose
            // key is present takes that text and shows, and each missing key hides its button, so
            // {"ok":"Got it"} leaves only btn_ok, labelled Got it.
            if(jObject.length() > 0) {
                try{
                    String btn_text = jObject.getString("ok");
                    btn_ok.setText(btn_text);
                    btn_ok.setVisibility(View.VISIBLE);
                }catch(JSONException e){
                    btn_ok.setVisibility(View.GONE);
                }

                try{
                    String btn_text = jObject.getString("cancel");
                    btn_cancel.setText(btn_text);
                    btn_cancel.setVisibility(View.VISIBLE);
                }catch(JSONException e){
                    btn_cancel.setVisibility(View.GONE);
                }

                try{
                    String btn_text = jObject.getString("iamok");
                    btn_iamok.setText(btn_text);
                    btn_iamok.setVisibility(View.VISIBLE);
                }catch(JSONException e){
                    btn_iamok.setVisibility(View.GONE);
                }

                try{
                    String btn_text = jObject.getString("help");
                    btn_help.setText(btn_text);
                    btn_help.setVisibility(View.VISIBLE);
                }catch(JSONException e){
                    btn_help.setVisibility(View.GONE);
                }
            }
        }

        if (message != null && !message.equals(""))
        {
            txtMessage.setText(message);
            // Sound starts only after the delay inside TTS.SPEECH, so a click within that window
            // stops it before anything is heard.
            tts.SPEECH(message);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancelAll removes every notification this app has posted, not only the one that
                // opened this screen.
                clearNotification();
                if(tracked) {
                    String url = trackingUrl + "/" + "action:" + "ok" + "/" + "cid:" + cid;
                    Log.i("Info", "send back tracking data url:" + url);
                    sendTrackingData(requestParams, url);
                }
                onOKClick();
            }
        });

        btn_iamok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearNotification();
                if(tracked) {
                    String url = trackingUrl + "/" + "action:" + "iamok" + "/" + "cid:" + cid;
                    Log.i("Info", "send back tracking data url:" + url);
                    sendTrackingData(requestParams, url);
                }
                onOKClick();
            }
        });

        btn_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearNotification();
                    // Unlike ok and iamok, help does not check tracked before building and posting
                    // its report.
                    String url = trackingUrl + "/" + "action:" + "help" + "/" + "cid:" + cid;
                    Log.i("Info", "send back tracking data url:" + url);

                    LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    GPSTracker gps = new GPSTracker(context);

                    boolean is_gps_active = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // With GPS off only the settings prompt appears: nothing is posted and the
                    // screen stays open, so help can be tapped again once GPS is on.
                    if (!is_gps_active) {
                        gps.showSettingsAlert();
                    } else {
                        // The posted coordinates are read from the static LocationService.lat and
                        // lng after this call and added to the shared params before the post.
                        gps.getLastBestLocation();
                        requestParams.put("lat", LocationService.lat);
                        requestParams.put("lng", LocationService.lng);
                        sendTrackingData(requestParams, url);
                        onOKClick();
                    }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearNotification();
                // Cancel also posts without checking tracked, then stops speech and closes the
                // screen without routing anywhere.
                String url = trackingUrl + "/" + "action:" + "cancel" + "/" + "cid:" + cid;
                Log.i("Info", "send back tracking data url:" + url);
                sendTrackingData(requestParams, url);
                tts.STOP();
                finish();
            }
        });

    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Stops speech, then opens the screen chosen by type; a null, empty or unknown type leaves
     * this screen open, and any exception during routing is only printed, which also leaves it
     * open.
     */
    private void onOKClick()
    {
        try {
            tts.STOP();

            if (type != null && !type.equals("")) {
                // For alert the main screen receives type as data and this screen's data extra as
                // val; the other iWatch branches pass the val extra instead.
                if (type.equals("alert")) {
                    Intent iwatch = new Intent(context, iWatch.class);
                    iwatch.putExtra("data", type);
                    iwatch.putExtra("val", data);
                    startActivity(iwatch);
                    finish();
                }
                else if ((type.equals("feed") || type.equals("post") || type.equals("bookmarkComment"))) {
                    Intent iwatch = new Intent(context, iWatch.class);
                    iwatch.putExtra("message", message);
                    iwatch.putExtra("data", type);
                    iwatch.putExtra("val", val);

                    startActivity(iwatch);
                    finish();
                }
                else if (type.equals("url")) {
                    if (!data.startsWith("http://") && !data.startsWith("https://"))
                        data = "http://" + data;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    startActivity(browserIntent);
                    finish();
                }
                else if (type.equalsIgnoreCase("tip")) {
                    Intent iwatch = new Intent(context, iWatch.class);
                    iwatch.putExtra("data", type);
                    iwatch.putExtra("val", val);
                    startActivity(iwatch);
                    finish();
                }
                else if (type.equalsIgnoreCase("startTracking")) {
                    Intent iwatch = new Intent(context, iWatch.class);
                    iwatch.putExtra("data", type);
                    iwatch.putExtra("val", val);
                    startActivity(iwatch);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the fields every post carries, the fixed type 0 and the push token read through Pref
     * under Const.GCMTOKEN, then posts asynchronously; both response handlers are empty, so the
     * reply is ignored either way.
     */
    private void sendTrackingData(RequestParams requestParams, String url) {
        requestParams.put("type", "0");
        requestParams.put("regId", Pref.getValue(this, Const.GCMTOKEN, ""));
        LoopjHttpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }
}
