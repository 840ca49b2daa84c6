/*
 * List adapter that renders HostInfo entries for the A2AjoinNetwork screen, one a2ahostrecord row
 * per host, with a fixed unknown-user icon, the host name colored by its state, and the intro line
 * beneath. The owner activity supplies the layout inflater and the color resources. The adapter
 * reads the same list object that it hands to ArrayAdapter, so the row count and the rows shown
 * stay in step.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import java.util.List;

class HostRecordAdapter extends ArrayAdapter{
	private List hosts;
    A2AjoinNetwork owner;

    public HostRecordAdapter(A2AjoinNetwork owner, Context context, int textViewResourceId,
                              List objects) {
            super(context, textViewResourceId, objects);
            this.owner = owner;
                    // hosts refers to the list passed to super, so getView reads the same entries
                    // that ArrayAdapter counts.
                    hosts = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row arrives as convertView and only a null one is inflated, so each field
            // below is set again on every call to avoid stale text or color from an earlier host.
            View v = convertView;
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.a2ahostrecord, null);
            }
            // A null entry leaves a recycled row showing whatever it held before.
            HostInfo c = (HostInfo)hosts.get(position);
            if (c != null) {
                    ImageView image = (ImageView) v.findViewById(R.id.searchuserrec_img);
                    TextView name = (TextView) v.findViewById(R.id.searchuserrec_name);
                    TextView intro = (TextView) v.findViewById(R.id.searchuserrec_intro);
                    if (image != null) {
                            image.setImageResource(R.drawable.user_unknown);
                    }
                    // Both branches set the same text and differ only in color, e.g. state 1 gives
                    // green and states 0 or 2 give blue.
                    if (name != null) {
                          // state 1 marks the host a connect is under way to
                          if (c.getState() == 1)
                          {
                              name.setText(c.getName());
                              name.setTextColor(owner.getResources().getColor(R.color.green));
                          }
                          else
                          {
                              name.setText(c.getName());
                              name.setTextColor(owner.getResources().getColor(R.color.blue));
                          }
                    }
                    if(intro != null) {
                          intro.setText(c.getIntro());
                    }
            }
            return v;
    }

}
