package nortabex.lifecap.ui.cache;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row's tag so recycled rows skip findViewById.
 */
class ItemViewHolder {
    final CacheListAdapter adapter;
    TextView label;
    ImageView icon;

    ItemViewHolder(CacheListAdapter adapter) {
        this.adapter = adapter;
    }
}
