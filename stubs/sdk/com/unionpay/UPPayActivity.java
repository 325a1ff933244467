// Stand-in for the UnionPay SDK's pay screen (not the real SDK): closes at once with RESULT_OK
// and "pay_result" = the answer a test set through UPPayAssistEx.setNextResult, else "cancel".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = UPPayAssistEx.nextResult;
        UPPayAssistEx.nextResult = null;
        setResult(RESULT_OK, new Intent().putExtra("pay_result", result != null ? result : "cancel"));
        finish();
    }
}
