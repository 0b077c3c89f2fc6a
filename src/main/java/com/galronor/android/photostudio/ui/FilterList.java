/*
 * Contract for a filter list whose child views expand and collapse.
 */
package com.galronor.android.photostudio.ui;

import android.view.View;

public interface FilterList {

    void setVisibility(boolean visible);

    View getCurrentFilter();

    void expand(View child);

    void collapse(View child);
}
