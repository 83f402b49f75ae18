/*
 * Builds a sleep-timer dialog whose content depends on whether a timer is already enabled in
 * AppSettings. When one is, the dialog shows the stored time left and a stop button that clears
 * the flag and broadcasts an end action. Otherwise it shows a minute picker and a start button
 * that stores the chosen time in milliseconds, sets the flag and broadcasts a start action. While
 * the dialog lives it listens for timer broadcasts carrying the milliseconds left and updates the
 * text.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gartevo.player3.R;

/*
 * Sleep timer: starts or stops the countdown the floating players run.
 */
public class DateTimeDialog extends DialogFragment {

    /**
     * The picker offers 1 to 120 minutes and starts at 30.
     */
    private static final int MIN_MINUTES = 1;
    private static final int MAX_MINUTES = 120;
    private static final int DEFAULT_MINUTES = 30;

    private AppSettings settings;
    private TextView timeLeftView;
    private NumberPicker minutesPicker;

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.it.com.timer.sender".equals(intent.getAction())) {
                // A broadcast without the extra shows 0.
                showTimeLeft(intent.getIntExtra("timer", 0));
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        settings = new AppSettings(activity);
        // Inflated without a parent, since the AlertDialog supplies the container.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_sleep_timer, null);
        timeLeftView = (TextView) view.findViewById(R.id.txt_sleep_left);
        minutesPicker = (NumberPicker) view.findViewById(R.id.picker_sleep_minutes);
        View unitView = view.findViewById(R.id.txt_sleep_unit);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.sleep_title)
                .setView(view)
                .setNegativeButton(R.string.text_cancel, null);

        if (settings.isEnableSleep()) {
            minutesPicker.setVisibility(View.GONE);
            unitView.setVisibility(View.GONE);
            // Shows the stored milliseconds until the first timer broadcast replaces them.
            showTimeLeft(settings.getTimeSleep());
            builder.setPositiveButton(R.string.sleep_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setEnableSleep(false);
                    activity.sendBroadcast(new Intent("a.action.it.com.sleep.end"));
                }
            });
        } else {
            timeLeftView.setVisibility(View.GONE);
            minutesPicker.setMinValue(MIN_MINUTES);
            minutesPicker.setMaxValue(MAX_MINUTES);
            minutesPicker.setValue(DEFAULT_MINUTES);
            builder.setPositiveButton(R.string.sleep_start, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: 30 minutes is stored as 30*60*1000 = 1,800,000 ms. The 120-minute
                    // maximum gives 7,200,000, well within int range.
                    settings.setTimeSleep(minutesPicker.getValue() * 60 * 1000);
                    settings.setEnableSleep(true);
                    // The duration and flag are already stored when the start action goes out.
                    activity.sendBroadcast(new Intent("action.it.com.change.statusbar.timer.start"));
                }
            });
        }

        // Registered with the activity, which is why onDestroy unregisters through getActivity().
        AppUtils.registerInternalReceiver(activity, timerReceiver, new IntentFilter("action.it.com.timer.sender"));
        return builder.create();
    }

    private void showTimeLeft(int milliseconds) {
        // Uses timeLeftView, so it runs only after onCreateDialog has found it.
        timeLeftView.setText(TimeUtils.formatDurationMs(milliseconds));
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver isn't registered; the exception is printed and
        // teardown goes on.
        try {
            getActivity().unregisterReceiver(timerReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
