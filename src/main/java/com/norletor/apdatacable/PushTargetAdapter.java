/*
 * Adapter that lists the given ListItem targets followed by one extra push-to-all row built from
 * string resources, drawn with the same a2ahostrecord row layout as the host list. It keeps its
 * own copy of the items and overrides getCount, getItem and getView to read from that copy. As a
 * result the extra row exists only in this copy, not in the list held by ArrayAdapter.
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

import java.util.ArrayList;
import java.util.List;

public class PushTargetAdapter extends ArrayAdapter {
    /**
     * A private copy: structural changes made later to the caller's list, or through
     * ArrayAdapter's add and remove, are not seen by this adapter.
     */
    private List items = new ArrayList();
    private Context context;
	public PushTargetAdapter(
			Context context,
			int textViewResourceId,
            List objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items.addAll(objects);
		// Appended last, so with n targets it sits at index n and getCount returns n + 1; an empty
		// input list gives a single row.
		this.items.add(
			new ListItem(
					this.context.
						getResources().
							getString(R.string.pushAllTitle),
					"",
					this.context.
						getResources().
							getString(R.string.pushToAllUsers)));
	}

	/**
	 * Casts without checking, so every object passed in must be a ListItem; an index outside
	 * 0..getCount()-1 throws from the list.
	 */
	public ListItem getItemAt(int index){
    	return (ListItem)items.get(index);
    }
    
    public int getCount() {
			 return items.size();
	}

	 public Object getItem(int index) {
			 return this.getItemAt(index);
	}

	 /**
	  * Ids are simply positions, so the extra row's id is n for n targets.
	  */
	 public long getItemId(int position) {
			return position;
	}

	 public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         if (v == null) {
                 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 v = vi.inflate(R.layout.a2ahostrecord, null);
         }
         ListItem c = (ListItem)items.get(position);
         if (c != null) {
                 ImageView image = (ImageView) v.findViewById(R.id.searchuserrec_img);
                 TextView name = (TextView) v.findViewById(R.id.searchuserrec_name);
                 TextView intro = (TextView) v.findViewById(R.id.searchuserrec_intro);
                 if (image != null) {
                         image.setImageResource(R.drawable.user_unknown);
                 }
                 // Every title is blue, because ListItem has no state to color by.
                 if (name != null) {
                    name.setText(c.getTitle());
                    name.setTextColor(context.getResources().getColor(R.color.blue));
                 }
                 if(intro != null) {
                    intro.setText(c.getIntro());
                 }
         }
         return v;
 }	
}
