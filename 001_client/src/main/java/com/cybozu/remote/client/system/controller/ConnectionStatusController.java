/*
 * Answers GET /api/connectionStatus by asking the injected relay client whether it is connected,
 * and returns that flag in an output bean, which Spring writes to the response body.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.system.bean.ConnectionStatusOutputBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * リモートへの接続状態のコントローラクラス
 */
@RestController
@RequestMapping(path = "/api")
public class ConnectionStatusController {

    /**
     * リレーシステムと通信を行うリレークライアント
     */
    @Autowired
    private RelayClient relayClient;

    /**
     * リモートへの接続状態を返す
     *
     * @return リモートへの接続状態
     */
    @GetMapping(value = "/connectionStatus")
    public ConnectionStatusOutputBean getConnectionStatus() {
        // A fresh bean per request keeps calls from sharing state.
        ConnectionStatusOutputBean bean = new ConnectionStatusOutputBean();
        // The flag is read at call time, so the reply may already be out of date.
        bean.setConnected(relayClient.isConnected());
        return bean;
    }
}
