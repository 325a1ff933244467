// Stand-in for the Alipay SDK's PayTask (not the real SDK): it can't pay, so payV2 answers
// "6001" (cancelled by the user) unless a test set the next answer with setNextAnswer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
    }

    // Tests only: the answer of the next payV2 call (then back to unpaid).
    public static void setNextAnswer(Map<String, String> answer) {
        nextAnswer = answer;
    }

    /**
     * Ignores both arguments, unlike Alipay's, which pays orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = nextAnswer;
        nextAnswer = null;
        if (answer == null) {
            answer = new HashMap<>();
            answer.put("resultStatus", "6001");
            answer.put("result", "");
            answer.put("memo", "用户取消");
        }
        return answer;
    }
}
