/*
 * Static helpers shared across the app: debug and warning logging under one tag, and JSON reports
 * to the table over the client held by TcpServices. They also keep a remembered motion state that
 * is reported only when it changes, and load the last chosen table from preferences so it can be
 * reported with the Bluetooth name. report(key, value) is the single path to the table:
 * setMotionState and sendInfo both go through it, and every sent message takes the next msgId.
 */
package app.build.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormelia.meetingdemo.Services.TcpServices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's log, its reports to the table, its motion state and the phone's info.
 */
public class DeviceState {
    public static final String TAG = "meetingdemo";
    /**
     * Pre-incremented before each send, so the first message carries id 1.
     */
    public static int msgId = 0;
    /**
     * Starts at -1, so a first setMotionState with any other value is reported, while a call with
     * -1 is not.
     */
    public static int motionState = -1;

    public static void log(Object x) {
        Log.d(TAG, String.valueOf(x));
    }

    public static void log(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * Unlike report(key, value), this only writes a warning to the log and sends nothing to the
     * table.
     */
    public static void report(Object x) {
        Log.w(TAG, String.valueOf(x));
    }

    /**
     * Sends {key: value} to the table through the link; nothing is sent while there is none.
     */
    public static void report(String key, Object value) {
        // With no client the report is dropped rather than queued, and msgId is not advanced.
        if (TcpServices.client == null) {
            return;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put(key, value);
            TcpServices.client.sendMessage(msg, ++msgId);
        } catch (JSONException e) {
            log(e);
        }
    }

    public static void setMotionState(int state) {
        // Repeated values are filtered: calls with 2, 2, 3 send two reports.
        if (state != motionState) {
            motionState = state;
            report("motion", state);
        }
    }

    /**
     * The table chosen last, as saved in the preferences "ipaddress".
     */
    public static JSONObject loadInfo(Context context) {
        // Each key falls back to the given default when absent, so the result always holds name,
        // ip and id.
        SharedPreferences preferences = context.getSharedPreferences("ipaddress", Context.MODE_PRIVATE);
        JSONObject info = new JSONObject();
        try {
            info.put("name", preferences.getString("name", ""));
            info.put("ip", preferences.getString("ip", ""));
            info.put("id", preferences.getString("id", ""));
        } catch (JSONException e) {
            log(e);
        }
        return info;
    }

    /**
     * The passed object is changed in place by adding the bluetooth key. A JSONException is only
     * logged, and the info is still reported.
     */
    public static void sendInfo(JSONObject info, String bluetoothName) {
        try {
            info.put("bluetooth", bluetoothName);
        } catch (JSONException e) {
            log(e);
        }
        report("info", info);
    }
}
