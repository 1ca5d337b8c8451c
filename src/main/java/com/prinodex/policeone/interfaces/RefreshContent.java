/*
 * Declares one no-argument, no-result refresh() callback for implementers.
 */
package com.prinodex.policeone.interfaces;

public interface RefreshContent {
    void refresh();
}
