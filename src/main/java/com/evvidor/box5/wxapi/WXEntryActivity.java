/*
 * Receives responses through the opensdk's IWXAPI and turns each one into a local broadcast before
 * finishing. onCreate and onNewIntent pass the intent to handleIntent, which calls onResp. A
 * mini-program launch response becomes a pay-result broadcast; any other response becomes an auth
 * or share broadcast carrying a mapped error code and, for auth, the returned code. If
 * handleIntent rejects the launch intent, a toast is shown and the activity closes without
 * broadcasting.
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
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;
  private String appId;

  /**
   * Uses the same action and extras as WXPayEntryActivity.sendPayBroadcast, so one receiver
   * handles both.
   */
  private void sendResultBroadcast(int ret) {
    Intent intent = new Intent(StorageConfig.ACTION_PAY_RESULT);
    intent.putExtra("result", ret);
    intent.putExtra("appid", appId);
    intent.putExtra("payType", "weixin");
    LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
    finish();
  }

  private void sendAuthBroadcast(int type, int errCode, String code) {
    // Type 1 goes to ACTION_WX_LOGIN and every other type to ACTION_SHARE_RESULT. The "type" extra is
    // always 1 either way.
    Intent intent = new Intent(type == ConstantsAPI.COMMAND_SENDAUTH ? StorageConfig.ACTION_WX_LOGIN : StorageConfig.ACTION_SHARE_RESULT);
    intent.putExtra("errCode", errCode);
    intent.putExtra("code", code);
    intent.putExtra("appid", appId);
    intent.putExtra("type", 1);
    LocalBroadcastManager.getInstance(TycApplication.getInstance()).sendBroadcast(intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.ld_wxp_transparent);

    appId = StorageConfig.getAppId(this);
    api = WXAPIFactory.createWXAPI(this, appId);
    if (!api.handleIntent(getIntent(), this)) {
      Toast.makeText(this, "请检查微信版本", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest intent when this instance is reused.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    // Cleared on every response, before the branch.
    TycApplication.returnFromWeixin = false;
    if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
      // Only an extMsg equal to "0000" counts as success (0); anything else, null included, gives
      // -1.
      int result = "0000".equals(((WXLaunchMiniProgram.Resp) resp).extMsg) ? 0 : -1;
      sendResultBroadcast(result);
    } else {
      int type = resp.getType();
      // Only SendAuth responses carry a code; the others send an empty string.
      String code = type == ConstantsAPI.COMMAND_SENDAUTH ? ((SendAuth.Resp) resp).code : "";
      int err = 0;
      // ERR_UNSUPPORT maps to 0, ERR_OK to 1 and any other error code to 2, sent as the errCode
      // extra.
      switch (resp.errCode) {
        case (BaseResp.ErrCode.ERR_UNSUPPORT):
          break;
        case (BaseResp.ErrCode.ERR_OK):
          err = 1;
          break;
        default:
          err = 2;
          break;
      }
      sendAuthBroadcast(type, err, code);
    }
  }
}
