package com.tallanor.springboard.control;

import android.app.Application;

/**
 * 售货机应用基类；驱动由 controller.VendService 启动
 */
public class TcnVendApplication extends Application {
}
