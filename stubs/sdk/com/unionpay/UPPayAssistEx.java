// Stand-in for the UnionPay SDK's UPPayAssistEx (not the real SDK): startPay opens the stand-in
// pay screen (UPPayActivity) for request 10; it can't pay, so it answers "cancel" unless a test
// set another answer ("success", "fail") with setNextResult.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    static volatile String nextResult;

    // Tests only: the pay_result of the next payment (then back to "cancel").
    public static void setNextResult(String result) {
        nextResult = result;
    }

    public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        activity.startActivityForResult(new Intent(activity, UPPayActivity.class)
                .putExtra("tn", orderInfo).putExtra("mode", mode), 10);
    }
}
