// Stand-in for the cashier SDK's PayUtil (not the real SDK): CashierPay opens the stand-in
// cashier (CashierActivity) for request 100; it can't pay, so it closes with no order unless a
// test set the order to hand back with setNextOrder.
package com.pay.paytypelibrary;

import android.app.Activity;
import android.content.Intent;

public class PayUtil {
    static volatile OrderInfo nextOrder;

    // Tests only: the order the next cashier hands back (then back to none).
    public static void setNextOrder(OrderInfo order) {
        nextOrder = order;
    }

    public static void CashierPay(Activity activity, String jsonString) {
        activity.startActivityForResult(new Intent(activity, CashierActivity.class)
                .putExtra("params", jsonString), 100);
    }
}
