/*
 * List adapter for the saved-records screen. It is backed by the same ArrayList of files that it
 * hands to ArrayAdapter and exposes through getRecords, so the dialog listeners edit it in place.
 * The list is sorted with Lifecap's file comparator on construction and on every
 * notifyDataSetChanged. Each row shows the record's start day, month and name.
 */
package nortabex.lifecap.ui.export;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

class RecordAdapter extends ArrayAdapter {
    private ArrayList<File> records;
    final SavedFragment fragment;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthFormat;

    /**
     * Re-sorting here lets callers add or remove files anywhere and still get a sorted list, as
     * long as they notify afterwards.
     */
    @Override
    public void notifyDataSetChanged() {
        Collections.sort(records, Lifecap.getFileComparator());
        super.notifyDataSetChanged();
    }

    public RecordAdapter(SavedFragment fragment, Context context, ArrayList<File> list) {
        super(context, R.layout.list_item_saved, list);
        this.fragment = fragment;
        records = list;
        Collections.sort(records, Lifecap.getFileComparator());
        // Both formats use the device's configured locale, so the month abbreviation follows the
        // user's language.
        dayFormat = new SimpleDateFormat("dd", getContext().getResources().getConfiguration().locale);
        monthFormat = new SimpleDateFormat("MMM", getContext().getResources().getConfiguration().locale);
    }

    public ArrayList<File> getRecords() {
        return records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        // Recycled rows reuse the holder stored in their tag; new rows are inflated and given a
        // holder, so findViewById runs once per row view.
        if (convertView != null) {
            holder = (RecordViewHolder) convertView.getTag();
        } else {
            LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = viewInflater.inflate(R.layout.list_item_saved, parent, false);
            holder = new RecordViewHolder(this);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.monthView = (TextView) convertView.findViewById(R.id.month);
            holder.labelView = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        }
        Long start = Lifecap.getDatabase().getStartTime(records.get(position));
        // A record with no start time in the database is formatted from time 0.
        if (start == null)
            start = 0l;
        holder.dateView.setText(dayFormat.format(start));
        holder.monthView.setText(monthFormat.format(start));
        String label = Lifecap.getRecordName(records.get(position));
        // Placeholder names are shown grey and normal, named records blue and bold; both branches
        // set colour and typeface because a recycled view keeps the previous row's style.
        if (label.contains(fragment.getString(R.string.no_name))) {
            holder.labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
            holder.labelView.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            holder.labelView.setTypeface(null, Typeface.BOLD);
        }
        holder.labelView.setText(label);
        return convertView;
    }
}
