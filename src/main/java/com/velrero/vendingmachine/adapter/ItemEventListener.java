/*
 * Callback reporting an ItemEvent for the item at a given list position.
 */
package com.velrero.vendingmachine.adapter;

public interface ItemEventListener<T> {

    void onItemEvent(int position, T data, ItemEvent event);
}
