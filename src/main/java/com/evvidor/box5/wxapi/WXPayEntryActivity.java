/*
 * Receives payment responses through the opensdk and reports each as one local pay-result
 * broadcast, then finishes. onResp maps a pay response's errCode to 0 for success, -1 for user
 * cancel, 1 for auth denied and 2 otherwise, and any non-pay response gives 3. If handleIntent
 * rejects the launch intent, result 2 is broadcast at once.
 */
package com.evvidor.box5.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import app.common.StorageConfig;
import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;
  private String appId;

  /**
   * LocalBroadcastManager delivers only to receivers registered in this process, and finish()
   * closes the activity after every broadcast.
   */
  private void sendPayBroadcast(int ret) {
    Log.i("wxpay", "doMyBack");
    Intent intent = new Intent(StorageConfig.ACTION_PAY_RESULT);
    intent.putExtra("result", ret);
    intent.putExtra("appid", appId);
    intent.putExtra("payType", "weixin");
    LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.ld_wxp_transparent);

    appId = StorageConfig.getAppId(this);
    api = WXAPIFactory.createWXAPI(this, appId);

    if (!api.handleIntent(getIntent(), this)) {
      Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
      sendPayBroadcast(2);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A reused instance stores the new intent and handles it the same way as in onCreate.
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {

    int res;
    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      switch (resp.errCode) {
        case (BaseResp.ErrCode.ERR_OK):
          res = 0;
          break;
        case (BaseResp.ErrCode.ERR_USER_CANCEL):
          res = -1;
          break;
        case (BaseResp.ErrCode.ERR_AUTH_DENIED):
          res = 1;
          break;
        default:
          res = 2;
          break;
      }
    } else {
      res = 3;
    }
    sendPayBroadcast(res);
  }
}
