/*
 * Builds the search input dialog from the searchinput layout and wires its OK and cancel texts to
 * SearchOkListener and SearchCancelListener. The dialog holds no search logic: setCallback
 * supplies the listener that OK calls, and with no callback set, OK only closes the dialog.
 */
package com.norletor.filemanager.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.softdatacable.R;

public class SearchDialog extends Dialog implements DialogInterface
{
    /**
     * Kept so that SearchOkListener can read the keyword field and the checkboxes from it.
     */
    RelativeLayout contentView;
    SearchRequestListener callback;
    
    public  SearchDialog(Context context){
        super(context);
        this.callback = null;
        LayoutInflater i = LayoutInflater.from(context);
        contentView = (RelativeLayout) i.inflate(R.layout.searchinput, null);
        TextView ok = (TextView) contentView.findViewById(R.id.searchok);
        ok.setOnClickListener(new SearchOkListener(this));
        TextView cancel = (TextView) contentView.findViewById(R.id.searchcancel);
        cancel.setOnClickListener(new SearchCancelListener(this));
        setContentView(contentView);
        setTitle(context.getString(R.string.search));
    }
    
    public void setCallback(SearchRequestListener listener)
    {
        this.callback = listener;
    }
}
