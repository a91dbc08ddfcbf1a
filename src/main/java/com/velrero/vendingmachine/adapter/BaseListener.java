/*
 * Callback reporting a click on an item, by list position and data.
 */
package com.velrero.vendingmachine.adapter;

public interface BaseListener<T> {
    void onItemClick(int position, T data);
}
