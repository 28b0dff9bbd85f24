/*
 * Contract for list rows exposing a display name and a string id.
 */
package com.renvinix.echeckit.interfaces;

public interface TableItem {

    String getName();

    String getId();
}
