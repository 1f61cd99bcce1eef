/*
 * Static helpers that store a context and create IWarpper modules by class through CreatorImpl;
 * here initContext only stores the context and starts no service.
 */
package com.zalrivex.blesdklibrary.api;

import android.content.Context;

import com.zalrivex.blesdklibrary.warpper.CreatorImpl;
import com.zalrivex.blesdklibrary.warpper.IWarpper;

public class BleSDKlibrary {

    private static   Context context;

    public static <T extends IWarpper> IWarpper getModule(Class<T> clazz){
        return new CreatorImpl().creatProduct(clazz);
    }


    public static void initContext(Context mcontext) {
        context=mcontext;
    }

}
