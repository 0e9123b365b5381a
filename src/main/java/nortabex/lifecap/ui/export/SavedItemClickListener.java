/*
 * Tapping a row in the saved list starts that record from its beginning through the fragment's
 * playFile, which first stops a different record that was loaded.
 */
package nortabex.lifecap.ui.export;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class SavedItemClickListener implements AdapterView.OnItemClickListener {
    final SavedFragment fragment;

    SavedItemClickListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        File file = (File) fragment.listView.getItemAtPosition(position);
        fragment.playFile(file, 0);
    }
}
