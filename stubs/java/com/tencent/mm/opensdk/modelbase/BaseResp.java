/* Stand-in for the WeChat Open SDK's BaseResp: WeChat's answer, with its result code. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    /**
     * Only the code here; the SDK's BaseResp also carries errStr, transaction and openId.
     */
    public int errCode;
}
