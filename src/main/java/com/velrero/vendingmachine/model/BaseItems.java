/*
 * Generic holder for a single list of T named items.
 */
package com.velrero.vendingmachine.model;

import java.util.List;

public class BaseItems<T> {
    public List<T> items;
}
