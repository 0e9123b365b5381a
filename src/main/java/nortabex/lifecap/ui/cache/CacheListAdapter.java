package nortabex.lifecap.ui.cache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.LifecapBinder;

import java.util.ArrayList;

/**
 * Adapter over cache fragments; each row shows the fragment's duration and an icon for its type.
 * It keeps the caller's list itself, so changes to that list show up in getCount and getView.
 */
public class CacheListAdapter extends ArrayAdapter {

    private ArrayList entries;
    private LifecapBinder service;

    public CacheListAdapter(Context context, LifecapBinder service, ArrayList objects) {
        super(context, R.layout.list_item_saved, objects);
        this.entries = objects;
        this.service = service;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    public ArrayList getEntries() {
        return entries;
    }


    @Override
    public int getCount() {
        return  entries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemViewHolder holder;
        View rowView = convertView;

        // A recycled row carries its holder in its tag, so findViewById runs only when a row is
        // first inflated.
        if (rowView != null) {
            holder = (ItemViewHolder) rowView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_cache, parent, false);
            holder = new ItemViewHolder(this);
            holder.label = (TextView) rowView.findViewById(R.id.label);
            holder.icon = (ImageView) rowView.findViewById(R.id.type);
            rowView.setTag(holder);
        }
        final nortabex.lifecap.cache.model.
                CacheFragment fragment = (nortabex.lifecap.cache.model.
                CacheFragment) entries.get(position);
        // The duration uses the sample rate from preferences, not the fragment's own rate.
        final long duration = Lifecap.bytesToMillis(fragment.getByteLength(service.getSession()), 
                Lifecap.getPreferences().getSampleRate());
        // A type outside 0 to 3 sets no icon, so a recycled row keeps the icon of the entry it
        // showed before.
        holder.label.setText(Lifecap.formatDuration(duration));
        // Icon by the event type that started the fragment
        switch (fragment.getType()) {
            case 0:
                holder.icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_direct_event_36dp));
                break;
            case 1:
                holder.icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_screen_event_36dp));
                break;
            case 2:
                holder.icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_phone_event_36dp));
                break;
            case 3:
                holder.icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_event_36dp));
                break;
        }
        return rowView;
    }
}
