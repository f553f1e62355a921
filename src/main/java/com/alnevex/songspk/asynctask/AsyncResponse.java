/*
 * Callback used by the detail-list tasks to deliver parsed track lists, zip links and a cover
 * image URL, followed by error flags.
 */
package com.alnevex.songspk.asynctask;

import com.alnevex.songspk.util.ListDataItem;

import java.util.ArrayList;

public interface AsyncResponse {
    void processFinish(ArrayList<ListDataItem> output);
    /**
     * Called after the result callback. If both flags are false, no failure was recorded.
     */
    void errorProcess(boolean ioErr, boolean timedOut);

    void detailProcessFinish(ArrayList<ListDataItem> trackItems,
                             ArrayList<String> zipUrls, ArrayList<String> zipNames, String coverImg);
}
