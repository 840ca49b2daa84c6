/*
 * Binds LocalEntry items to folder rows for the directory picker, reusing recycled row views when
 * the list offers them. The parent entry gets its own icon, ".." as its time text and no checkbox.
 * Other entries show their modification time, and only entries not flagged as directories show a
 * checkbox that mirrors their selected flag. Checkbox taps go through CheckBoxClickListener back
 * to the activity.
 */
package com.norletor.softsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import java.sql.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter {

    final AutoSyncFile activity;
    private List items;

    public FileListAdapter(AutoSyncFile context, Context ctxt, int txtViewResourceId,
                           List objects) {
        super(ctxt, txtViewResourceId, objects);
        activity = context;
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.autosyncfileitem, null);
        }

        TextView name = (TextView) v.findViewById(R.id.syncitem_name);
        TextView ts = (TextView) v.findViewById(R.id.syncitem_ts);
        ImageView img = (ImageView) v.findViewById(R.id.syncitem_img);
        CheckBox cb = (CheckBox) v.findViewById(R.id.syncitem_checkBox);
        LocalEntry entry = (LocalEntry) items.get(position);

        if (entry != null) {
            name.setText(entry.getName());
            if (entry.isParent()) {
                img.setImageResource(R.drawable.folder_parent);
                ts.setText("..");
                cb.setVisibility(View.GONE);
            } else {
                img.setImageResource(R.drawable.folder);
                // The time is in milliseconds, as File.lastModified gives it, and is rendered in
                // the device locale.
                ts.setText((new Date(entry.getModifiedTime())).toLocaleString());
                if (entry.isDirectory()) {
                    cb.setVisibility(View.GONE);
                } else cb.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind because a recycled view may have shown a
                // different position.
                cb.setOnClickListener(new CheckBoxClickListener(this, position));
                cb.setChecked(entry.isSelected());
            }
        }
        return v;
    }


}
