package com.galnolio.scheduler;

/**
 * Callback that receives the 0-based drawer position of the selected section.
 */
public interface OnSectionSelectedListener {
    void onSectionSelected(int position);
}
