package com.evtelix.mobile.stream.ui.debug;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.transport.Instrumentation;

/**
 * The statistics overlay of the capture screen. Its text lines (battery, stream resolution,
 * bitrate and the transport's instrumentation counters) are built into the layout's
 * debug_container; the activity fills the first three and shows or hides the container.
 */
public class DebugUi {

    public final TextView batteryText;
    public final TextView streamResolutionText;
    public final TextView streamBitrateText;
    private final TextView mInstrumentationText;

    // Set from the transport's timer thread, shown on the main thread.
    private volatile Instrumentation mInstrumentation;

    public DebugUi(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.debug_container);

        LinearLayout lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        container.addView(lines);

        batteryText = addLine(lines);
        streamResolutionText = addLine(lines);
        streamBitrateText = addLine(lines);
        mInstrumentationText = addLine(lines);
    }

    private static TextView addLine(LinearLayout lines) {
        TextView text = new TextView(lines.getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lines.addView(text);
        return text;
    }

    public void setInstrumentData(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    /**
     * Shows the counters of the last instrumentation set; must run on the main thread.
     */
    public void updateInstrumentationUI() {
        Instrumentation inst = mInstrumentation;
        if (inst == null) {
            return;
        }

        String text = "sent " + (inst.transferred / 1024) + " KB, received " + (inst.received / 1024) + " KB";
        if (inst.startTimeNs != 0) {
            long elapsedMs = (System.nanoTime() - inst.startTimeNs) / 1000000;
            if (elapsedMs > 0) {
                text += ", " + (inst.transferred * 8 / elapsedMs) + " kbit/s";
            }
        }
        text += "\nbuffer " + inst.inOut + "/" + inst.capacity + " (read " + inst.readIndex + ", write " + inst.writeIndex + ")"
                + "\ndropped " + inst.droppedFrames + ", resets to mark " + inst.resetsToMarkCount
                + ", forced " + inst.resetsToCurrentForcedCount + ", intra mark " + inst.intraMarkResetsQueueOps;
        mInstrumentationText.setText(text);
    }

    /**
     * Forgets the instrumentation and empties its text when the stream ends.
     */
    public void clear() {
        mInstrumentation = null;
        mInstrumentationText.setText("");
    }
}
