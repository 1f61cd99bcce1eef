/*
 * Creates IWarpper products by reflection; a class without an accessible no-argument constructor,
 * or whose constructor throws, gives IllegalArgumentException carrying the cause.
 */
package com.zalrivex.blesdklibrary.warpper;

//具体创建者
public class CreatorImpl extends Creator {

    /**
     * Makes a new instance of the class it is given through its no-argument constructor.
     */
    @Override
    public <T extends IWarpper> IWarpper creatProduct(Class<T> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + c.getName(), e);
        }
    }
}
