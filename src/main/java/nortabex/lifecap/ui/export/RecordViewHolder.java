/*
 * Caches a list row's day, month and label views in the row's tag so RecordAdapter.getView can
 * reuse them.
 */
package nortabex.lifecap.ui.export;

import android.widget.TextView;

class RecordViewHolder {
    final RecordAdapter adapter;
    TextView dateView;
    TextView monthView;
    TextView labelView;

    RecordViewHolder(RecordAdapter adapter) {
        this.adapter = adapter;
    }
}
