/*
 * Joins a nearby device's hotspot and returns the chosen host to the caller. collectScanResults
 * gathers scan results whose SSID contains "-a2adp". configureNetworks saves an open configuration
 * for each new one and queues matching saved networks in pendingNetworkIds. retryPendingConnect
 * joins one queued network per call and re-posts message 3 to the handler every 5 seconds. Hosts
 * reported through onResult are merged by id into hosts, which backs the list adapter. A tap asks
 * for confirmation, then connectHost switches to that host's network under a 30-second timeout,
 * and returnHostResult sends its details back and finishes.
 */
package com.norletor.apdatacable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.DialogBuilder;
import com.norletor.softdatacable.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

public class A2AjoinNetwork extends ListActivity implements AdapterView.OnItemClickListener,ListCallback {

	/**
	 * Static, so one connect timeout exists at a time across instances; connectHost cancels the
	 * previous one and onDestroy clears it.
	 */
	static Timer connectTimer;
	/**
	 * Static 120-second search timeout, started in onCreate and cancelled in onDestroy.
	 */
	static Timer joinTimer;
	ImageView loadingImage;
	TextView loadingText;
	private String username;
	/**
	 * Read from pref_forceDhcp in onCreate and passed to DeviceUtils.configureHotspot for every
	 * network this screen saves.
	 */
	private boolean forceDhcp = false;
	HostRecordAdapter hostAdapter;
	WifiManager wifiManager;
	/**
	 * Backing list of hostAdapter. Entries are only ever added, so a list position serves as the
	 * host index in the dialogs and in connectHost.
	 */
	List<HostInfo> hosts = new ArrayList<HostInfo>();
	/**
	 * Holds ScanResult objects, one per distinct SSID containing -a2adp.
	 */
	List scanResults = new ArrayList();
	/**
	 * Network ids waiting to be joined. The TreeSet keeps the Integer ids in ascending order, so
	 * retryPendingConnect takes the smallest first.
	 */
	private Set pendingNetworkIds = new TreeSet();
	
	Handler handler = new JoinHandler(this);
	public BroadcastReceiver wifiReceiver = new WifiEventReceiver(this);
	
	/**
	 * The status text changes before any dialog. Below API 14 the DialogBuilder error dialog is
	 * used instead, and an exception while showing the themed one is printed and ignored.
	 */
	void showNotAvailable(String msg){
		loadingText.setText(R.string.dpNetworkNotAvlb);
		
		if (Build.VERSION.SDK_INT < 14) {
			showErrorDialog(msg);
		} else {
			try {
				loadingImage.clearAnimation();
				final ContextThemeWrapper sherlock = new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(sherlock);
				builder.setMessage("\n" + msg + "\n");
		       	builder.setPositiveButton(R.string.yesTxt, new SearchStartClickListener(this));
		       	builder.setNegativeButton(R.string.cancelTxt, new FinishClickListener(this));
				builder.create().show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void confirmConnect(final int pos){
		try{
			DialogBuilder theDialog = new DialogBuilder(this);
			// hosts.get is inside the try, so an out-of-range pos is printed as an exception and
			// no dialog appears.
			theDialog.setMessage("\n" + getResources().getString(R.string.connToUserTxt) + " \"" + hosts.get(pos).getName() + "\" ?\n");
			theDialog.setPositiveButton(R.string.yesTxt, new ItemConnectClickListener(this, pos));
			theDialog.setNegativeButton(R.string.cancelTxt, new ConnectCancelClickListener(this));
			theDialog.create().show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void showErrorDialog(String msg){
		try{
			// Stops the spinner before the dialog; the cancel button finishes the activity through
			// DismissClickListener.
			loadingImage.clearAnimation();
			DialogBuilder theDialog = new DialogBuilder(this);
			theDialog.setMessage("\n" + msg + "\n");
			theDialog.setPositiveButton(R.string.yesTxt, new SearchAnimClickListener(this));
			theDialog.setNegativeButton(R.string.cancelTxt, new DismissClickListener(this));
			theDialog.create().show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Below API 14 the confirmation uses ItemConnectClickListener, above it
	 * ItemRetryClickListener; both receive the list position.
	 */
	private void showConnectDialog(final int pos){
		
		if (Build.VERSION.SDK_INT < 14) {
			confirmConnect(pos);
		} else {
			try {
				final ContextThemeWrapper sherlock = new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(sherlock);
				builder.setMessage("\n" +  getResources().getString(R.string.connToUserTxt) + " \"" + hosts.get(pos).getName() + "\" ?\n");
		       	builder.setPositiveButton(R.string.yesTxt, new ItemRetryClickListener(this, pos));
		       	builder.setNegativeButton(R.string.cancelTxt, new CancelClickListener(this));
				builder.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	final void retryPendingConnect() {
		// An empty set returns without re-posting message 3, so the polling stops until
		// configureNetworks queues ids again.
		if(pendingNetworkIds.isEmpty()) {
			return;
		}
		Iterator i = pendingNetworkIds.iterator();
		if(i.hasNext()) {
			// For example, with {4, 7} network 4 is joined and {7} remains for the next call.
			int networkId = (Integer) i.next();
			wifiManager.disconnect();
			// enableNetwork with true also disables the other saved networks, so reconnect goes to
			// this one.
			wifiManager.enableNetwork(networkId, true);
			wifiManager.reconnect();
			// The int is autoboxed back to Integer, so it matches the stored element.
			pendingNetworkIds.remove(networkId);
		}
		// Runs after an id was taken, scheduling the next step 5 seconds later.
		handler.sendEmptyMessageDelayed(3, 5000);
	}	
	
	 protected void configureNetworks() {
		 
		 // May be null; null is treated as no saved networks, so every scanned host network then
		 // gets a new open configuration.
		 List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		 // Saved SSIDs are stored quoted, so the scanned name is matched with its quotes. Only
		 // an open saved network counts, as the hosts' hotspots are open; one saved with the
		 // invite screen's password would not join.
		 for (int i = 0; i < scanResults.size(); i++) {
			 boolean found = false;
			 if(configuredNetworks != null){
				 for(WifiConfiguration network : configuredNetworks){
					 if(	network.SSID != null
						&& network.SSID.equals("\"" + ((ScanResult)scanResults.get(i)).SSID + "\"")
						&& network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)){
						found = true;
						break;
					 }
				 }
			 }
			 
			 if(!found){
				 // The new entry is open, with no key. The id returned by addNetwork is not kept,
				 // because the list is read again below.
				 WifiConfiguration config = new WifiConfiguration();
				 config.SSID = "\"" + ((ScanResult)scanResults.get(i)).SSID + "\"";
				 config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				 config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				 config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				 config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				 DeviceUtils.configureHotspot(config, forceDhcp);
				 wifiManager.addNetwork(config);
			 }
		 }

		 // Read again so the configurations just added carry their assigned network ids.
		 List<WifiConfiguration> updatedNetworks = wifiManager.getConfiguredNetworks();
		 if (updatedNetworks != null) {
				for (WifiConfiguration conf : updatedNetworks) {
					if(conf.SSID != null && conf.SSID.contains("-a2adp")){
						boolean found = false;
						for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
							HostInfo record = (HostInfo) iterator.next();
							// A saved network is skipped when a listed host already uses its id.
							if(conf.networkId == record.getNetworkId()){
								found = true;
								break;
							}
						}
						 
						 if(!found){
							 for(Iterator i = scanResults.iterator(); i.hasNext();){
								 ScanResult result = (ScanResult) i.next();
								 // Only networks still present in the current scan results are
								 // queued.
								 if(conf.SSID.equals("\"" + result.SSID + "\"")){
									 if(!pendingNetworkIds.contains(conf.networkId))
										 pendingNetworkIds.add(conf.networkId);
								 }
							 }
						 }
					}
				}
				// Runs only when the saved list could be read, even if nothing was queued, in
				// which case it returns at once.
				retryPendingConnect();
			}	 
	 }
	 
	protected void connectHost(int id){
		// Out-of-range ids are ignored. A missing username shows a toast, and no connection or
		// timer is started.
		if(id < hosts.size()){
			if(username == null){
				Toast.makeText(this, R.string.nullUserConnect, Toast.LENGTH_SHORT).show();
			}else{
				//timeout task to auto cancel the connect action; an earlier connect's one goes
				if (connectTimer != null)
					connectTimer.cancel();
				connectTimer = new Timer();
				// TimeoutTask gets 0 and the host index here, where onCreate's search timeout
				// passes 1 and 0.
				connectTimer.schedule(new TimeoutTask(this, 0, id), 30000L);
				
				HostInfo selectedHost = hosts.get(id);
				// Marks the host with state 1 and refreshes the list before the network switch.
				hosts.get(id).setState(1);
				hostAdapter.notifyDataSetChanged();
				
				loadingText.setText(R.string.connectingTxt);
				
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				//already setup this device connect to existing network
				if(wifi.isConnected() 
						&& wifiManager.getConnectionInfo().getNetworkId() == selectedHost.getNetworkId()){
					returnHostResult(selectedHost);
				}else{
					wifiManager.disconnect();
					wifiManager.enableNetwork(selectedHost.getNetworkId(), true);
					wifiManager.reconnect();
				}
			}
		}
	}
	

	//connected to peer and start to exchange data
	protected void returnHostResult(HostInfo host){
		Intent intent = new Intent();
		// The caller gets the host's id under conn_ssid, along with its address, port, remote name
		// and this device's username.
		intent.putExtra("conn_ssid", host.getId());
		intent.putExtra("conn_hostip", host.getAddress());
		intent.putExtra("conn_hostport", host.getPort());
		intent.putExtra("conn_remoteName", host.getName());
		intent.putExtra("conn_localName", username);
		// Inside a parent activity, the result is set on the parent, which is the activity the
		// caller started.
		if(getParent() == null){
			setResult(Activity.RESULT_OK, intent);
		}else{
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	/* receives the hosts found by the probe
	 * and adds the ones not yet listed
	 */
	@Override
	public void onResult(ArrayList result) {
		// Adds each reported host whose id is not yet in hosts, so repeated probes of one device
		// leave a single entry. When HostProbeThread reports, this runs on that thread, and
		// message 4 hands the next step to the handler.
		HostInfo host;
		
		for(Iterator i = result.iterator(); i.hasNext();){
			host = (HostInfo) i.next();
			boolean found = false;
			for(Iterator j = hosts.iterator(); j.hasNext();){
				if(host.getId().equals(((HostInfo)j.next()).getId())){
					found = true;
					break;
				}
			}
			if(!found)
				hosts.add(host);
		}	
		handler.sendEmptyMessage(4);
	}
	
	protected boolean collectScanResults(List list){
		// Returns true only if at least one new host SSID was added. For example, [x-a2adp, home,
		// x-a2adp] into an empty list adds one entry and returns true; the same list again returns
		// false.
		boolean retValue = false;
		for(int i = 0; i < list.size(); i++){
			if(((ScanResult)list.get(i)).SSID.contains("-a2adp")){
				boolean found = false;
				for(int j = 0; j < scanResults.size(); j++){
					if(((ScanResult)scanResults.get(j)).SSID.equals(((ScanResult)list.get(i)).SSID)){
						found = true;
						break;
					}
				}
				if(!found){
					scanResults.add(((ScanResult)list.get(i)));
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2ajoinnetwork);
		
		loadingImage = (ImageView)findViewById(R.id.joinLoadingImg);
		loadingText = (TextView)findViewById(R.id.joinLoadingTxt);
		
		// The spinner keeps turning until a dialog stops it or the activity finishes.
		loadingImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_infinite));
		loadingText.setText(R.string.searchingNetwork);
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager.isWifiEnabled()){
			wifiManager.startScan();
		}else{
			try{
				// With Wi-Fi off it is switched on instead of scanning. A failure only shows a
				// toast, and the search timer still starts.
				wifiManager.setWifiEnabled(true);
			}catch(Exception e){
				Toast.makeText(this, R.string.enblWifiError, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		
		hostAdapter = new HostRecordAdapter(this,this,R.layout.a2ahostrecord,hosts);
		setListAdapter(hostAdapter);
		getListView().setOnItemClickListener(this);
		
		SharedPreferences setting = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		// A null username is kept as null, and connectHost then refuses to connect.
		username = setting.getString("directpush_username", null);
		forceDhcp = setting.getBoolean("pref_forceDhcp", false);
		
		//if join timer timeout, instead of showing "join fail" , show network not available
		joinTimer = new Timer();
		joinTimer.schedule(new TimeoutTask(this, 1, 0), 120000L);
	}
	
	@Override
	public void onDestroy(){
		// Only the timers are cleared here; the receiver was already unregistered in onPause.
		super.onDestroy();
		if(connectTimer != null){
			connectTimer.cancel();
			connectTimer.purge();
			connectTimer = null;
		}
		if(joinTimer != null){
			joinTimer.cancel();
			joinTimer.purge();
			joinTimer = null;
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		int listSize = hosts.size();
		// Positions beyond the hosts list are ignored.
		if(pos < listSize){
			showConnectDialog(pos);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Paired with onResume, so Wi-Fi broadcasts arrive only while the screen is in front.
		unregisterReceiver(wifiReceiver);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// wifiReceiver is registered for three events: network state changes, Wi-Fi on/off and
		// finished scans.
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiReceiver, intentFilter);
	}
}
