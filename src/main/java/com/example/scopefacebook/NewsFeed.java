/*
 * Runs the main feed screen. It starts `ServerService` and trades local broadcasts with it:
 * requests go out as actions, and status, feed, byte-count, loading and stop updates come back to
 * one receiver. That receiver is registered in `onResume` and removed in `onPause`, and each
 * resume re-requests the latest feed and connection state. Byte counts arrive as a
 * "downloaded,saved" string, become kilobytes, and are shown as numbers and as a doughnut chart
 * with the saved percentage in its centre. The menu opens the mode selector, requests a refresh,
 * or logs out.
 */
package com.example.scopefacebook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.localytics.android.LocalyticsSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;

public class NewsFeed extends Activity {
	/**
	 * Action strings for local broadcasts addressed to the service.
	 */
	public final static String REFRESH_NEWSFEED = "com.example.scopefacebook.refresh.newsfeed";
	public final static String REQUEST_LATEST_NEWSFEED = "com.example.scopefacebook.request.latest.newsfeed";
	public final static String REQUEST_LATEST_CONNECTION = "com.example.scopefacebook.request.latest.connection";
	public final static String GET_NEWSFEED_FROM_FACEBOOK = "com.example.scopefacebook.get.newsfeed.facebook";
	public final static String GET_NEWSFEED_FROM_PEERS = "com.example.scopefacebook.get.newsfeed.peers";
	public final static String SET_GROUP_OWNER = "com.example.scopefacebook.set.group.owner";
	
	private BroadcastReceiver receiver;

	/**
	 * Backing list handed to the adapter. The receiver refills it in place, so the adapter keeps
	 * the same reference.
	 */
	public ArrayList<DataItem> newsFeedData = new ArrayList<DataItem>();
	public static NewsFeedArrayAdapter adapter;
	public NewsFeed activity = this;
	/**
	 * Copied from the service when the activity is created. While false, the first reported
	 * connection pops up the mode selector, and the flag is then set so that happens once per
	 * activity.
	 */
	public Boolean initialDialog = ServerService.initialDialog;
	
	public static TextView centerView;
	private static TextView currentDownloadLabel;
	private static TextView currentDownloaded;
	/**
	 * Static kilobyte totals rounded to one place. When both are zero, the chart and percentage
	 * stay hidden.
	 */
	private static double downloaded_kBytes = 0;
	
	private static TextView savedBytesView;
	/**
	 * Saved kilobytes, paired with `downloaded_kBytes` for the chart and the percentage.
	 */
	private static double saved_kBytes = 0;
	private static TextView savedBytesLabel;
	private static LinearLayout reportingPanel;
	
	private GraphicalView graphview;
	MultipleCategorySeries series;
	
	RelativeLayout layout;
	SlidingPaneLayout pane;
	
	public static NewsFeed newsFeed;
	public static LocalyticsSession localyticsSession;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set first so that `setLoadingUI` can reach this activity's views through the static
    	// field.
    	newsFeed = this;
    	
    	//start localytics
    	localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open();
		localyticsSession.open(); // open the session, basically the on resume
		localyticsSession.tagScreen("NEWSFEED");
		localyticsSession.upload(); // upload any data
    	
    	layout = (RelativeLayout) findViewById(R.id.centeredLayout);
    	
    	// A transparent drawable as the action bar icon leaves the icon area blank.
    	Drawable d = new ColorDrawable(this.getResources().getColor(android.R.color.transparent));
    	getActionBar().setIcon(d);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.newsfeed);
        
        pane = (SlidingPaneLayout) findViewById(R.id.sp);
        pane.openPane();
        pane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener(){

			@Override
			public void onPanelClosed(View panel) {
			}

			@Override
			public void onPanelOpened(View panel) {
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}
        	
        });
        
        // The service is started before the adapter and receiver exist. Its updates only arrive
        // once `onResume` registers the receiver.
        this.createService();
        
        adapter = new NewsFeedArrayAdapter(this, newsFeedData);
        
    	final ListView newsFeedView = (ListView) findViewById(R.id.newsfeed);
    	final Button connect_to_peers = (Button) findViewById(R.id.connect_to_peers_button);
    	final RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
    	
    	newsFeedView.setAdapter(adapter);
    	
    	//create action bar
    	this.getActionBar().show();
    	
		// Create a broadcast receiver for communication between ServerService and NewsFeed
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				
				// Message "0" means no peer connection: the indicator turns red and the connect
				// button appears. Any other value turns it green, hides the button and, the first
				// time, opens the mode selector.
				if (action.equals(ServerService.UPDATE_CONNECTION_STATUS)) {
					if (intent.getStringExtra("message").equals("0")){
						NewsFeed.this.findViewById(R.id.status_indicator).setBackgroundColor(Color.parseColor("#ffff4444"));
						
						connect_to_peers.setVisibility(View.VISIBLE);
					}
					else{
						NewsFeed.this.findViewById(R.id.status_indicator).setBackgroundColor(Color.parseColor("#ff99cc00"));
						connect_to_peers.setVisibility(View.GONE);
						if (!initialDialog){
							initialDialog = true;
				        	DialogFragment newFragment = new ModeSelectorFragment();
				        	newFragment.show(getFragmentManager(), "mode_selector");
						}
					}
					
				}
				else if (action.equals(ServerService.UPDATE_NEWSFEED)) {
					// The extra must be an `ArrayList<DataItem>`. Items are copied into
					// `newsFeedData` rather than replacing it, because the adapter holds that
					// list.
					ArrayList<DataItem> items = (ArrayList<DataItem>) intent.getSerializableExtra("message");
					
					// Update UI based on any change
					newsFeedData.clear();
					for (DataItem item: items){
						newsFeedData.add(item);
					}
					
					NewsFeed.this.runOnUiThread(new Runnable(){
						
						@Override
						public void run(){
							// The adapter's override rebuilds its filtered cache before the list
							// redraws.
							adapter.notifyDataSetChanged();
						}
						
					});
				}
				else if (action.equals(ServerService.UPDATE_CURRENT_DOWNLOADED)){
					String downloadMessage = intent.getStringExtra("message");
					// Expected format is "downloaded,saved" in bytes.
					updateReporterView(downloadMessage);
				}
        		else if (action.equals(ServerService.STOP_SERVICE)) {
        			Log.d("SCOPE","stopping newsfeed");
        			localyticsSession.tagEvent("STOP_SERVICE");
        			NewsFeed.this.finish();
        		}
        		else if (action.equals(ServerService.UPDATE_LOADING_STATUS)){
        			String loadingMessage = intent.getStringExtra("message");
        			// A missing `isVisible` extra counts as false and hides the label.
        			boolean isVisible = intent.getBooleanExtra("isVisible", false);
        			setLoadingUI(loadingMessage,isVisible);
        		}
			}

		};
		
        View.OnClickListener clickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// If a group-owner request is already pending, a false is sent first, so the
				// service sees it reset before the new true request.
				if (ServerService.wantsToBeGroupOwner){
					sendToService(SET_GROUP_OWNER,false);
				}
				sendToService(SET_GROUP_OWNER,true);
				localyticsSession.tagEvent("CONNECT_TO_PEERS_CLICKED");
			}
        	
        };
        
        connect_to_peers.setOnClickListener(clickListener);
        
        currentDownloaded = (TextView) findViewById(R.id.currentDownloaded);
        currentDownloadLabel = (TextView) findViewById(R.id.textCurrentDownloaded);
        reportingPanel = (LinearLayout) findViewById(R.id.bytesDownloaded);
        savedBytesLabel = (TextView) findViewById(R.id.savedBytesLabel);
        savedBytesView = (TextView) findViewById(R.id.savedBytesView);
        centerView = (TextView) findViewById(R.id.centerView);
        
        // Runs before the chart exists, so only the labels and centre text are hidden.
        // `reportingTurnedOn` then builds the chart and calls `show`. Because the totals are
        // static, a recreated activity redraws the previous totals at once.
        hide();
        
    	reportingTurnedOn();
    }
    
    private void setLoadingUI(String loadingMessage, boolean isVisible){
    	final TextView loading_message = (TextView)newsFeed.findViewById(R.id.loading_message);
    	loading_message.setText(loadingMessage);
    	if (isVisible){
    		loading_message.setVisibility(View.VISIBLE);
    	}
    	else{
    		loading_message.setVisibility(View.GONE);
    	}
    }
    
    private void reportingTurnedOn(){
    	// The series starts at zero for both categories until the first byte report arrives.
    	series = new MultipleCategorySeries("Chart");
    	String[] titles = new String[] { "Spent", "Saved" };
    	series.add(titles, new double[] { 0, 0 });
    	
    	layout = (RelativeLayout) findViewById(R.id.centeredLayout);
    	
        graphview = ChartFactory.getDoughnutChartView(this
                .getApplicationContext(), series, Graphview.getRenderer());
    	
        layout.addView(graphview);
        // The chart is added after `centerView`, so the percentage text is brought back in front
        // of it.
        layout.bringChildToFront(centerView);
        show();
        
    }
    
	private void createService() {
		// Create a new ServerService
		Intent intent = new Intent(this, ServerService.class);
		startService(intent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.select_mode:
            	DialogFragment newFragment = new ModeSelectorFragment();
            	newFragment.show(getFragmentManager(), "mode_selector");
                return true;
            case R.id.action_refresh_news_feed:
            	// Asks the service to rebuild the feed. The result comes back as an
            	// `UPDATE_NEWSFEED` broadcast.
            	sendToService(REFRESH_NEWSFEED);
                return true;
            case R.id.logout:
        		logout();
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * `sendBroadcast` returns true only if at least one registered receiver matched the action.
	 */
	private boolean sendToService(String action) {
		// Send the intent off to LocalBroadcastManager
		Intent request = new Intent(action);
		return LocalBroadcastManager.getInstance(this).sendBroadcast(request);
	}
	
	/**
	 * Carries a boolean under "message", as used for the group-owner request.
	 */
	private boolean sendToService(String action, Boolean message) {
		// Send the intent off to LocalBroadcastManager
		Intent request = new Intent(action);
		request.putExtra("message", message);
		return LocalBroadcastManager.getInstance(this).sendBroadcast(request);
	}

	/**
	 * Closes the Facebook session and clears its token, then wipes the service's feed list and
	 * local database before returning to `MainActivity`. The next mode-selector popup is
	 * suppressed only if this screen had posts.
	 */
	private void logout() {
		Session session = Session.getActiveSession();
		session.closeAndClearTokenInformation();
		
		// Prevent initial dialog if there is data in the newsfeed view
		// Otherwise allow the initial dialog to appear
		if (newsFeedData.size() > 0){
			ServerService.initialDialog = true;
		}
		else{
			ServerService.initialDialog = false;
		}
		
		ServerService.newsfeedData.clear();
		ServerService.db.killAll(); // Remove everything from the local sqlite db
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
    	super.onPause();
        // While paused, no updates reach this activity. `onResume` re-registers and re-requests
        // the state, so nothing needed is lost.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        
		localyticsSession.close();
		localyticsSession.upload();
    }

    @Override
    protected void onResume() {
    	//Reopen localytics session
    	localyticsSession.open();
		localyticsSession.tagScreen("NEWSFEED");
		localyticsSession.upload(); // upload any data
		
    	super.onResume();
        
        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServerService.UPDATE_CONNECTION_STATUS);
        filter.addAction(ServerService.UPDATE_LOADING_STATUS);
        filter.addAction(ServerService.UPDATE_NEWSFEED);
        filter.addAction(ServerService.UPDATE_GROUP_OWNER);
        filter.addAction(ServerService.UPDATE_PEER_LIST);
        filter.addAction(ServerService.UPDATE_CURRENT_DOWNLOADED);
        filter.addAction(ServerService.STOP_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Sent after registering, so the service's replies reach the receiver.
        sendToService(REQUEST_LATEST_NEWSFEED);
        sendToService(REQUEST_LATEST_CONNECTION);
        
        // Restart the service if it is no longer running
        if (!isMyServiceRunning()){
        	createService();
        }
    }
    
    /**
     * Compares each running service's class name with `ServerService`. True on the first match.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
	private void updateReporterView(String message){
		// Null or comma-free messages are ignored. Fields beyond the second are not read, and a
		// non-numeric field makes `parseFloat` throw.
		if (message == null || !message.contains(",")){
			return;
		}
		else{
			String[] data = message.split(",");
			// Bytes to kilobytes at one decimal. For example, "2500,1500" gives 2.5 downloaded and
			// 1.5 saved.
			downloaded_kBytes = round(Float.parseFloat(data[0])/1000,1);
			saved_kBytes = round(Float.parseFloat(data[1])/1000,1);
			currentDownloaded.setText(String.valueOf(downloaded_kBytes));
			savedBytesView.setText(String.valueOf(saved_kBytes));
			show();
		}
		
	}
	
	private void hide(){
		currentDownloaded.setVisibility(View.INVISIBLE);
		currentDownloadLabel.setVisibility(View.INVISIBLE);
		
		savedBytesView.setVisibility(View.INVISIBLE);
		savedBytesLabel.setVisibility(View.INVISIBLE);
		
		if (graphview != null){
			graphview.setVisibility(View.INVISIBLE);
		}
		
		centerView.setVisibility(View.INVISIBLE);
	}
	
	private void show(){
		if (graphview != null){
			// Both zero would make the percentage 0/0, so the chart and centre text stay hidden.
			if (downloaded_kBytes == 0 && saved_kBytes == 0){
				graphview.setVisibility(View.INVISIBLE);
				centerView.setVisibility(View.INVISIBLE);
			}
			else{
				graphview.setVisibility(View.VISIBLE);
				
				// The series is cleared and refilled, so it only ever holds the current pair.
				series.clear();
			    String[] titles = new String[] { "Spent", "Saved" };
			    double[] vals = new double[]{downloaded_kBytes , saved_kBytes};
				series.add(titles, vals);
				
				graphview.repaint();
				// Saved share of the total. With 2.5 and 1.5, that is 1.5 / 4.0 * 100 = 37.5,
				// shown as "37.5%".
				double p = round((saved_kBytes/(downloaded_kBytes+saved_kBytes))*100,1);
				String percentage = Double.toString(p)+"%";
				centerView.setText(percentage);
				centerView.setVisibility(View.VISIBLE);
			}
		}
		currentDownloaded.setVisibility(View.VISIBLE);
		currentDownloadLabel.setVisibility(View.VISIBLE);
		
		savedBytesView.setVisibility(View.VISIBLE);
		savedBytesLabel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rounds half up at the given number of places, using the exact binary value of the double.
	 * For example, 1.25 at one place gives 1.3. Negative places throw.
	 */
	private double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
		
}
