// Stand-in for the Crashlytics Answers kit, for running the app here.
package com.crashlytics.android.answers;

public class SearchEvent {
    private String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "search: " + query;
    }
}
