/*
 * Empty event class whose constructor takes a log string and does nothing with it.
 */
package com.dorlelin.myapplication.event;

public class Labeled {
    public Labeled(String log) {
    }
}
