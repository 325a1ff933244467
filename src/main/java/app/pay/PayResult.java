/*
 * Copies the resultStatus and result entries out of the map that an Alipay payment call returns; a
 * missing key leaves its field null.
 */
package app.pay;

import java.util.Map;

/**
 * The Alipay answer (PayTask.payV2): resultStatus "9000" is paid, "6001" cancelled.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> raw) {
        resultStatus = raw.get("resultStatus");
        result = raw.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
