/*
 * Chooses what an EditorColorViewEntity button tap sends to its listener.
 */
package com.ixvarel.graffitit.views;

public enum EditorColorViewType {
    LIST_ITEM,
    SELECTED_ITEM
}
