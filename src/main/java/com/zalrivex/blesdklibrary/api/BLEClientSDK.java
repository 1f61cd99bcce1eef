/*
 * Starts and binds CGMService and exposes the bound service through the static bgReaderService
 * field. It also offers a factory for IWarpper modules. initContext must run first:
 * bgReaderService stays null until onServiceConnected runs, and it returns to null on disconnect.
 * The context is static, so the constructor and initContext overwrite each other's value.
 */
package com.zalrivex.blesdklibrary.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalrivex.blesdklibrary.service.bg_service.cgm.CGMService;
import com.zalrivex.blesdklibrary.warpper.CreatorImpl;
import com.zalrivex.blesdklibrary.warpper.IWarpper;

public class BLEClientSDK {


    private static   Context context;

    private static  BLEClientSDK mInstance=null;

    public BLEClientSDK(Context context) {
        this.context=context;
    }

    /**
     * This is a double-checked lazy singleton, so only the context passed on the first call
     * reaches the constructor. Later calls ignore their argument.
     */
    public static BLEClientSDK getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BLEClientSDK.class) {
                if (mInstance == null) {
                    mInstance = new BLEClientSDK(context);
                }
            }
        }
        return mInstance;
    }

    public static <T extends IWarpper> IWarpper getModule(Class<T> clazz){
        return new CreatorImpl().creatProduct(clazz);
    }


    public static void initContext(Context mcontext) {
        context=mcontext;
        // The service is started before it is bound, so it keeps running apart from this binding.
        // BIND_IMPORTANT raises its priority while bound.
        context.startService(new Intent(context, CGMService.class));
        context.bindService(new Intent(context, CGMService.class), mConnection, Context.BIND_IMPORTANT);
    }

    public static CGMService bgReaderService;
    private static ServiceConnection mConnection = new ServiceConnection() {
        // 连接服务
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This assumes the binder is a CGMService.CgmBinder; any other binder type throws
            // ClassCastException here.
            CGMService.CgmBinder binder = (CGMService.CgmBinder) service;
            bgReaderService = binder.getService();
        }

        // 断开连接
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgReaderService = null;

        }

    };

}
