/*
 * Handles the combined flag/save button, whose role depends on the fragment's state. In LISTEN, it
 * opens the save dialog for the whole entry. In GRAB, the first press fixes the start of a range
 * and the second fixes the end, then moves to SAVE. In SAVE, it shows a cancellable progress
 * dialog and asks the service to save the range. SaveStatusReceiver later reports the result.
 */
package nortabex.lifecap.ui.cache;

import android.app.ProgressDialog;
import android.text.Html;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.util.Calendar;

class FlagSaveClickListener implements View.OnClickListener {
    final CacheFragment fragment;

    FlagSaveClickListener(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selection.isReady()) {
            // Only opens the dialog; the state stays LISTEN, so the SAVE branch below cannot also
            // run on this press.
            if (fragment.state == CacheState.LISTEN) {
                fragment.showSaveDialog();
            }
            if (fragment.state == CacheState.GRAB) {
                if (!fragment.isEmpty()) {
                    // A new start is taken when none exists or when playback is earlier than the
                    // current start. For example, with a start at 10:05 and playback at 10:02, the
                    // start moves to 10:02 instead of making an end before it. "from" is written
                    // without highlight to mark it fixed, while the highlighted "to" follows
                    // playback.
                    if (fragment.grabStart == null || fragment.cacheService.getSession().getTimeForPosition(fragment.grabStart) > fragment.selection.getTimestamp()) {
                        fragment.grabStart = fragment.selection.getPosition();

                        fragment.fromView.setText(fragment.getString(R.string.from)
                                + ": "
                                + Lifecap.getTimeFormat().format(
                                fragment.cacheService.getSession()
                                        .getTimeForPosition(fragment.grabStart)));

                        fragment.toView.setText(Html.fromHtml(fragment.getString(R.string.to)
                                + ": <font color='" + fragment.highlightColor + "'>"
                                + Lifecap.getTimeFormat().format(fragment.selection.getTimestamp())
                                + "</font>"));
                    } else if (!fragment.grabStart.equals(fragment.selection.getPosition())) {
                        // Reached only when playback time is not before the start and the position
                        // differs from it, so the range is never empty or reversed.
                        fragment.grabEnd = fragment.selection.getPosition();

                        long from = fragment.cacheService.getSession().getTimeForPosition(fragment.grabStart);
                        long to = fragment.cacheService.getSession().getTimeForPosition(fragment.grabEnd);

                        Calendar fcal = Calendar.getInstance();
                        fcal.setTimeInMillis(from);
                        Calendar tcal = Calendar.getInstance();
                        tcal.setTimeInMillis(to);

                        // Only the day of year is compared. On the same day, "to" shows just the
                        // time; otherwise both labels get the date from Lifecap.getDateFormat,
                        // with its leading zero removed, before the time.
                        if (fcal.get(Calendar.DAY_OF_YEAR) == tcal.get(Calendar.DAY_OF_YEAR)) {
                            fragment.toView
                                    .setText(fragment.getString(R.string.to) + ": "
                                            + Lifecap.getTimeFormat().format(to));
                        } else {
                            fragment.fromView.setText(fragment.getString(R.string.from)
                                    + ": "
                                    + Lifecap.stripLeadingZero(Lifecap
                                    .getDateFormat().format(from))
                                    + " "
                                    + Lifecap.getTimeFormat().format(from));
                            fragment.toView.setText(fragment.getString(R.string.to)
                                    + ": "
                                    + Lifecap.stripLeadingZero(Lifecap
                                    .getDateFormat().format(to))
                                    + " "
                                    + Lifecap.getTimeFormat().format(to));
                        }
                        fragment.setState(CacheState.SAVE);
                    }
                }
            } else
                if (fragment.state == CacheState.SAVE) {
                    fragment.progressDialog = new ProgressDialog(fragment.getActivity());
                    fragment.progressDialog.setMessage(fragment.getString(R.string.saving_fragment));
                    fragment.progressDialog.setCancelable(true);
                    fragment.progressDialog.setOnCancelListener(new FlagSaveCancelListener(this));
                    fragment.progressDialog.show();
                    // Passes the two stored positions as they are, then stops playback once the
                    // save is requested.
                    fragment.cacheService.saveRange(fragment.grabStart, fragment.grabEnd);
                    fragment.stopPlayback();
                }
        }
    }
}
