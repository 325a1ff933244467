/*
 * Turns the server's WeChat pay JSON into a value object that callers only read. The fields are
 * set only in fromJson, and there are no setters, so an instance made with the implicit
 * constructor keeps every field null.
 */
package app.share2;

import org.json.JSONObject;

/**
 * The WeChat pay request fields as the server sends them.
 */
public class PayInfo {
    private String appId;
    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    /**
     * The JSON keys are lowercase, such as "partnerid", and map to camel-case fields; "package"
     * maps to packageValue because package is a Java keyword. optString returns "" for an absent
     * key, so a missing field comes back empty, not null.
     */
    public static PayInfo fromJson(JSONObject json) {
        PayInfo info = new PayInfo();
        info.appId = json.optString("appid");
        info.partnerId = json.optString("partnerid");
        info.prepayId = json.optString("prepayid");
        info.packageValue = json.optString("package");
        info.nonceStr = json.optString("noncestr");
        info.timeStamp = json.optString("timestamp");
        info.sign = json.optString("sign");
        return info;
    }

    public String getAppId() {
        return appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }
}
