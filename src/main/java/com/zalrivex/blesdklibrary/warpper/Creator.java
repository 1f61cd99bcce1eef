/*
 * Abstract factory that creates an IWarpper for a given class.
 */
package com.zalrivex.blesdklibrary.warpper;

//抽象创建者
public abstract class Creator {

    public abstract <T extends IWarpper> IWarpper creatProduct(Class<T> c);

}
