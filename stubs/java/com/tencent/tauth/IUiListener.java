/* Stand-in for the QQ SDK's IUiListener: the answer of a login or API call. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
