// Stand-in for the QQ SDK's IUiListener (not the real SDK): the answer of a share (see Tencent).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
