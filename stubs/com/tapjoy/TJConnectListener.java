// Stand-in for the Tapjoy SDK's connect callback (com.tapjoy.TJConnectListener).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
    void onConnectFailure(int code, String message);
    void onConnectWarning(int code, String message);
}
