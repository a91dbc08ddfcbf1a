/*
 * Wraps one integer event code, fixed at construction and read through getEvent.
 */
package com.velrero.vendingmachine.adapter;

public class ItemEvent {

    private int currentEvent;

    public ItemEvent(int event) {
        this.currentEvent = event;
    }

    public int getEvent() {
        return currentEvent;
    }
}
