/*
 * Callback that delivers one data item with a string naming the action.
 */
package com.velrero.vendingmachine.adapter;

public interface ActionListener<T> {
    void onAction(T data, String action);
}
