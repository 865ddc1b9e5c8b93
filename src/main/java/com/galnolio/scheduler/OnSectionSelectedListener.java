package com.galnolio.scheduler;

/**
 * Callback that receives the number of the selected section.
 */
public interface OnSectionSelectedListener {
    void onSectionSelected(int sectionNumber);
}
