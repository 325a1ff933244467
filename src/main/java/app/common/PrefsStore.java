package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvidor.box5.TycApplication;

import app.location.LocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {
    /**
     * Missing keys read as 0. The stored key "devuid" goes into deviceUid and "chluid" goes into
     * channelUid, matching the pairing in saveDeviceUid.
     */
    public static void loadDeviceInfo(Context context) {
        SharedPreferences preference = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        TycApplication.deviceUid = preference.getInt("devuid", 0);
        TycApplication.channelUid = preference.getInt("chluid", 0);
        TycApplication.channelOverride = preference.getInt("popChannel", 0);
    }

    /**
     * Only a positive channel is stored. Zero or a negative value removes the key, so the field
     * and a later loadDeviceInfo both give 0.
     */
    public static void savePopChannel(Context context, int channel) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).edit();
        if (channel > 0) {
            editor.putInt("popChannel", channel).commit();
            TycApplication.channelOverride = channel;
            return;
        }
        editor.remove("popChannel").commit();
        TycApplication.channelOverride = 0;
    }

    /**
     * Both ids are written in one commit, then mirrored into the same fields loadDeviceInfo fills.
     */
    public static void saveDeviceUid(Context context, int devuid, int chluid) {
        context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).edit().putInt("devuid", devuid).putInt("chluid", chluid).commit();
        TycApplication.deviceUid = devuid;
        TycApplication.channelUid = chluid;
    }

    public static void loadSignature(Context context) {
        applySignature(context.getSharedPreferences("LedeUser", Context.MODE_PRIVATE).getString("prvSign", ""));
    }

    /**
     * Runs only when no user sign is set yet or when force is true. Otherwise the call does nothing.
     */
    public static void saveSignature(Context context, String signature, boolean force) {
        if (TextUtils.isEmpty(TycApplication.userSign) || force) {
            // A blank signature logs out: the cache is reset and the stored copy is dropped.
            if (StringUtils.isBlank(signature)) {
                TycApplication.resetCache();
                context.getSharedPreferences("LedeUser", Context.MODE_PRIVATE).edit().remove("prvSign").commit();
                return;
            }
            applySignature(signature);
            // This stores userSign, not the argument. After applySignature that is the whole
            // signature if it was accepted, or an empty string if it was rejected.
            context.getSharedPreferences("LedeUser", Context.MODE_PRIVATE).edit().putString("prvSign", TycApplication.userSign).commit();
            TycApplication.splashShown = false;
            TycApplication.netWatching = false;
        }
    }

    // Accepts only two comma-separated parts whose first part is a positive number.
    private static void applySignature(String signature) {
        // Both fields are cleared first, so a rejected signature leaves no user. Split drops
        // trailing empty parts, so "42," yields one part and is rejected, like "42,a,b" with three
        // parts. An accepted "42,abc" keeps userSign "42,abc" and userId as the decimal form of
        // the parsed first part.
        TycApplication.userId = "";
        TycApplication.userSign = "";
        if (!TextUtils.isEmpty(signature)) {
            TycApplication.userId = "";
            String[] pieces = signature.split(",");
            if (pieces.length == 2) {
                int uid = StringUtils.toInt(pieces[0]);
                if (uid > 0) {
                    TycApplication.userId = String.valueOf(uid);
                    TycApplication.userSign = signature;
                }
            }
        }
    }

    /**
     * Clears every key in each listed file, including prvSign, then resets the in-memory cache.
     * Add file names to the array to clear more.
     */
    public static void clearUserPrefs(Context context) {
        for (String prefName : new String[]{"LedeUser"}) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
        }
        TycApplication.resetCache();
    }

    /**
     * Version code and notice time are written together in one commit.
     */
    public static void saveVersionRemind(Context context, int versionCode, long noticeTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE).edit();
        editor.putInt("versionCode", versionCode);
        editor.putLong("noticeTime", noticeTime);
        editor.commit();
    }

    /**
     * A null location is ignored. lastTime is the moment of saving, not a value taken from the
     * location.
     */
    public static void saveLocation(Context context, LocationInfo location) {
        if (location != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("province", location.getProvince());
                json.put("city", location.getCity());
                json.put("cityCode", location.getCityCode());
                json.put("lastTime", System.currentTimeMillis());
                context.getSharedPreferences("locInfo", Context.MODE_PRIVATE).edit().putString("ipLocation", json.toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when nothing is stored or the JSON does not parse. Missing fields come back as
     * "" and lastTime as 0.
     */
    public static LocationInfo loadLocation(Context context) {
        String raw = context.getSharedPreferences("locInfo", Context.MODE_PRIVATE).getString("ipLocation", "");
        JSONObject json;
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            json = new JSONObject(raw);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        if (json == null) {
            return null;
        }
        // Every loaded instance is built with the fixed "baidu" argument, whatever produced the
        // saved data.
        LocationInfo info = new LocationInfo("baidu");
        info.setProvince(json.optString("province"));
        info.setCity(json.optString("city"));
        info.setCityCode(json.optString("cityCode"));
        info.setLastTime(json.optLong("lastTime", 0));
        return info;
    }

    // Seven characters: a four-digit number from 1000 to 1010 followed by "001".
    public static boolean isValidCode(String raw) {
        // The length check comes before both substrings, so they cannot go out of range. For
        // example "1005001" passes, while "1011001" (prefix over 1010) and "1005002" (wrong
        // suffix) fail.
        if (!TextUtils.isEmpty(raw) && raw.length() == 7) {
            int prefix = StringUtils.toInt(raw.substring(0, 4));
            String suffix = raw.substring(4);
            if (prefix < 1000 || prefix > 1010) {
                return false;
            }
            if ("001".equals(suffix)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
