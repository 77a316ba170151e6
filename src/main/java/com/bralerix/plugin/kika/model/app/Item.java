/*
 * Holds only a sticker key; the detail screen's newIntent takes one.
 */
package com.bralerix.plugin.kika.model.app;

public class Item {
    public String key;
}
