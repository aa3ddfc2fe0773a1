package com.game.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Values kept in insertion order and found by a short key. put() on a key already present
 * replaces its value in place, so the order of the other entries is kept.
 */
public class IndexedList {
    private Vector keys;
    private Vector values;
    private Hashtable table;

    public IndexedList(int capacity) {
        this.keys = new Vector(capacity);
        this.values = new Vector(capacity);
        this.table = new Hashtable(capacity);
    }

    public void put(short key, Object value) {
        Short k = new Short(key);
        int index = this.keys.indexOf(k);
        if (index >= 0) {
            this.values.setElementAt(value, index);
        } else {
            this.keys.addElement(k);
            this.values.addElement(value);
        }
        this.table.put(k, value);
    }

    // null when the key is not present
    public Object get(short key) {
        return this.table.get(new Short(key));
    }

    public Object elementAt(int index) {
        return this.values.elementAt(index);
    }

    public short keyAt(int index) {
        return ((Short) this.keys.elementAt(index)).shortValue();
    }

    public void remove(short key) {
        Short k = new Short(key);
        int index = this.keys.indexOf(k);
        if (index >= 0) {
            this.keys.removeElementAt(index);
            this.values.removeElementAt(index);
        }
        this.table.remove(k);
    }

    public int size() {
        return this.keys.size();
    }

    public void clear() {
        this.keys.removeAllElements();
        this.values.removeAllElements();
        this.table.clear();
    }
}
