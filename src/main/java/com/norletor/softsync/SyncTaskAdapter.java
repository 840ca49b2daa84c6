/*
 * Renders each SyncTask as a row in the task list, reusing recycled row views. Every row is filled
 * from its task: a logo chosen by mode, an error icon, the name in a theme-dependent color, the
 * remote address, the local folders, the schedule label, the allowed networks and a status line
 * with an optional last-run time. Each widget lookup is null-checked, so a layout that lacks one
 * of them still renders the rest.
 */
package com.norletor.softsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SyncTaskAdapter extends ArrayAdapter {

    final AutoSyncView view;
    private List items;

    public SyncTaskAdapter(AutoSyncView context, Context ctxt, int txtViewResourceId,
                           List objects) {
        super(ctxt, txtViewResourceId, objects);
        view = context;
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) view
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.autosynctaskitem, null);
        }

        // Items are cast to SyncTask, so the list must hold only SyncTask objects.
        SyncTask task = (SyncTask) items.get(position);
        if (task != null) {
            ImageView img = (ImageView) v.findViewById(R.id.synctask_img);
            ImageView statusImg = (ImageView) v.findViewById(R.id.synctask_statusImg);
            TextView name = (TextView) v.findViewById(R.id.synctask_name);
            TextView remoteAddr = (TextView) v.findViewById(R.id.synctask_remoteAddr);
            TextView localFolder = (TextView) v.findViewById(R.id.synctask_localFolder);
            TextView schedule = (TextView) v.findViewById(R.id.synctask_schedule);
            TextView network = (TextView) v.findViewById(R.id.synctask_network);
            TextView status = (TextView) v.findViewById(R.id.synctask_status);
            // Modes 0, 1 and 10 each select their own logo drawable.
            if (img != null) {
                if (task.getMode() == 0) {
                    img.setImageResource(R.drawable.fcs_logo);
                } else if (task.getMode() == 1) {
                    img.setImageResource(R.drawable.baidu_logo);
                } else if (task.getMode() == 10) {
                    img.setImageResource(R.drawable.skydrive_logo);
                }
            }
            if (statusImg != null) {
                int statusCode = task.getResult();
                // Only result 2 shows the error icon; every other result hides it, which also
                // clears an icon left on a recycled view.
                switch (statusCode) {
                    case 2:
                        statusImg.setImageResource(R.drawable.autosync_task_error);
                        statusImg.setVisibility(View.VISIBLE);
                        break;
                    default:
                        statusImg.setVisibility(View.GONE);
                }
            }
            if (name != null) {
                name.setText(task.getTaskName());
                // Text is white under the legacy theme and black under any other theme.
                if (view.theme == R.style.Theme_SDCLegacy) {
                    name.setTextColor(view.getResources().getColor(R.color.white));
                } else {
                    name.setTextColor(view.getResources().getColor(R.color.black));
                }
            }
            if (remoteAddr != null) {
                remoteAddr.setText(view.getResources().getString(R.string.autosyncRemoteTitle) + " " + task.getRemoteAddr());
            }
            if (localFolder != null) {
                // Folders are stored joined by "@!@"; for "/a@!@/b" the label shows "/a /b " with
                // a trailing space.
                String[] localFolders = task.getLocalFolder().split("@!@");
                String folders = "";
                for (int i = 0; i < localFolders.length; i++) {
                    folders += localFolders[i] + " ";
                }
                localFolder.setText(view.getResources().getString(R.string.autosyncLocalFolderTitle) + " " + folders);
            }
            if (schedule != null) {
                String[] schedules = view.getResources().getStringArray(R.array.syncOption_array);
                // getSyncSchedule is used as an index into syncOption_array, so it must lie within
                // that array's length.
                schedule.setText(view.getResources().getString(R.string.autosyncScheduleTitle) + " " + schedules[task.getSyncSchedule()]);
            }
            if (network != null) {
                String networkTxt = "";
                // With both flags set, the text is the Wi-Fi label, a comma and the mobile label;
                // with neither flag set, only the title is shown.
                if (task.getSyncWifi() == 1) networkTxt += view.getResources().getString(R.string.autosyncWifiOnly);
                if (task.getSyncMobile() == 1) {
                    if (task.getSyncWifi() == 1) networkTxt += (", " + view.getResources().getString(R.string.autosyncMobileOnly));
                    else networkTxt += view.getResources().getString(R.string.autosyncMobileOnly);
                }
                network.setText(view.getResources().getString(R.string.autosyncNetworkTitle) + " " + networkTxt);
            }
            if (status != null) {
                String statusTxt = view.getResources().getString(R.string.autosyncStatusTitle);
                // Yellow is the starting color and stays for results 3 and 0, while the other
                // branches override it.
                status.setTextColor(view.getResources().getColor(R.color.colorYellow));
                // Java matches cases by value regardless of their order, so the default branch
                // covers only results other than 0 to 3, which are shown as in progress in orange.
                switch (task.getResult()) {
                    case 3:
                        statusTxt += (" " + view.getResources().getString(R.string.autosyncNewTxt));
                        break;
                    default:
                        statusTxt += (" " + view.getResources().getString(R.string.autosyncProgressTxt));
                        status.setTextColor(view.getResources().getColor(R.color.orange));
                        break;
                    case 0:
                        statusTxt += (" " + view.getResources().getString(R.string.autosyncPendingTxt));
                        break;
                    case 2:
                        statusTxt += (" " + view.getResources().getString(R.string.autosyncErrorTxt));
                        status.setTextColor(view.getResources().getColor(R.color.btnSelected));
                        break;
                    case 1:
                        statusTxt += (" " + view.getResources().getString(R.string.autosyncSuccessTxt));
                        if (view.theme == R.style.Theme_SDCLegacy) {
                            status.setTextColor(view.getResources().getColor(R.color.white));
                        } else {
                            status.setTextColor(view.getResources().getColor(R.color.black));
                        }
                        break;
                }
                // A timestamp of 0 means no recorded run, so the time suffix is left out.
                // Otherwise the value is read as milliseconds since the epoch and shown in
                // parentheses as month/day and 24-hour time.
                if (task.getTimestamp() > 0) {
                    DateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(task.getTimestamp());
                    Date timeObj = calendar.getTime();
                    statusTxt += " ("+formatter.format(timeObj)+")";
                }
                status.setText(statusTxt);
            }
        }
        return v;

    }

}
