/*
 * A service that cannot be bound, whose lifetime brackets the vending driver: onCreate calls init
 * on the TcnVendIF singleton, and onDestroy calls deInit before the framework teardown.
 */
package controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tallanor.springboard.control.TcnVendIF;

/**
 * 售货机驱动服务：启动时按设置打开串口、初始化驱动板
 */
public class VendService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        TcnVendIF.getInstance().init();
    }

    @Override
    public void onDestroy() {
        TcnVendIF.getInstance().deInit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
