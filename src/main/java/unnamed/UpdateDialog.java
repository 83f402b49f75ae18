/*
 * A dialog fragment that offers an app update. The four values go into the arguments Bundle so
 * they survive the fragment being recreated, and onCreateDialog reads them back to show the update
 * text with an update button and a cancel button. The update button opens either the apk link or
 * the update URL through AppUtils.openUrl, chosen by the outPlay value.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.gartevo.player3.R;

public class UpdateDialog extends DialogFragment {

    private static final String KEY_UPDATE_INFO = "updateInfo";
    private static final String KEY_UPDATE_URL = "updateUrl";
    private static final String KEY_APK_LINK = "apkLink";
    private static final String KEY_OUT_PLAY = "outPlay";

    /**
     * Android recreates fragments through the no-argument constructor and then restores the saved
     * arguments, so this constructor must stay.
     */
    public UpdateDialog() {
    }

    public UpdateDialog(String apkLink, String updateInfo, String outPlay, String updateUrl) {
        Bundle args = new Bundle();
        args.putString(KEY_UPDATE_INFO, updateInfo);
        args.putString(KEY_UPDATE_URL, updateUrl);
        args.putString(KEY_APK_LINK, apkLink);
        args.putString(KEY_OUT_PLAY, outPlay);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The arguments are null unless the four-argument constructor was used, and getString
        // would then fail here.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(args.getString(KEY_UPDATE_INFO))
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // outside the store ("outPlay" not "0") the update is the apk itself
                        boolean outPlay = !"0".equals(args.getString(KEY_OUT_PLAY));
                        AppUtils.openUrl(activity, args.getString(outPlay ? KEY_APK_LINK : KEY_UPDATE_URL));
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .create();
    }
}
