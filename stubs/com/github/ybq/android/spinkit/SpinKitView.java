// Stand-in for Android-SpinKit's SpinKitView, which no registry reached here serves:
// a plain indeterminate ProgressBar, the loading spinner that the layout shows.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    /**
     * Only the inflation constructor exists and it reads no SpinKit style or colour attributes,
     * unlike the library view, which uses them to choose its animation.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
