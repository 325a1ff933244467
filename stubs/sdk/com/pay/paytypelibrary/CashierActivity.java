// Stand-in for the cashier SDK's cashier screen (not the real SDK): closes at once with
// RESULT_OK and the "orderInfo" extra a test set through PayUtil.setNextOrder, or none.
package com.pay.paytypelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CashierActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        if (PayUtil.nextOrder != null) {
            data.putExtra("orderInfo", PayUtil.nextOrder);
            PayUtil.nextOrder = null;
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
