/*
 * Finishes connecting to the computer manager service on a background thread. It waits for the
 * binder to be ready and publishes it on the activity. On the UI thread it then starts polling,
 * clears the pending-fetch flag, runs any deferred delete-all and loads data. Finally it requests
 * the client certificate from a crypto provider.
 */
package com.limelight.moonlight.ui.activity;

import com.limelight.binding.crypto.AndroidCryptoProvider;
import com.limelight.computers.ComputerManagerService;

/**
 * 计算机初始化
 */
class EquipmentListActivity$3$1 extends Thread{
    final EquipmentListActivity$3 connection;
    final ComputerManagerService.ComputerManagerBinder localBinder;

    /**
     * @param connection  服务绑定
     * @param binder      计算机管理服务
     */
    EquipmentListActivity$3$1(EquipmentListActivity$3 connection, ComputerManagerService.ComputerManagerBinder binder) {
        this.connection = connection;
        this.localBinder = binder;
    }

    public  void  run(){

        localBinder.waitForReady();

        connection.activity.managerBinder = localBinder;

        connection.activity.runOnUiThread(() -> {
            connection.activity.startComputerUpdates();
            connection.activity.pendingDeviceFetch = false;
            if (connection.activity.pendingDeleteAll) {
                // A delete-all requested before the binder existed runs here, after polling has
                // started.
                connection.activity.deleteAllComputers();
                connection.activity.pendingDeleteAll = false;
            }

            connection.activity.loadData();
        });

        // 预先加载客户端证书
        AndroidCryptoProvider cryptoProvider = new AndroidCryptoProvider(connection.activity);
        cryptoProvider.getClientCertificate();

    }
}
