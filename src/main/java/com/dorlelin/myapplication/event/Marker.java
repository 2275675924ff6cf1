/*
 * Empty event class with no fields or methods of its own.
 */
package com.dorlelin.myapplication.event;

public class Marker {
}
