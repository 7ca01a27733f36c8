package com.android.vending.billing;

import com.android.vending.billing.IShadowsocksServiceCallback;

interface IShadowsocksService {
    int getState();

    void use(int profileId);

    void registerCallback(IShadowsocksServiceCallback cb);

    void unregisterCallback(IShadowsocksServiceCallback cb);
}
