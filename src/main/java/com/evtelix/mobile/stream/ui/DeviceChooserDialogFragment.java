/*
 * Shows a dialog that fetches device names from a server and lets the user pick one. The choice is
 * reported to the hosting activity, which must implement DeviceChooserDialogListener because it is
 * cast without a check. onCreateDialog inflates the views first, then onResume reads the server
 * address and flags from the arguments and starts a DeviceRetrieverTask. Its result fills the list
 * or shows an error text; in configuration-only mode it reports the current device at once and
 * dismisses. The running task is killed on Cancel, in onStop and before each new request.
 */
package com.evtelix.mobile.stream.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evtelix.mobile.server.ServerStatusData;
import com.evtelix.mobile.server.tasks.DeviceRetrieverTask;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.net.Address;

public class DeviceChooserDialogFragment extends DialogFragment 
{
	private static final String TAG = DeviceChooserDialogFragment.class.getSimpleName();

	private View mDialogView;
	private ProgressBar mProgressBar;
	private TextView mListErrorText;
	private TextView mDialogTitle;
	private ListView mListView;
	
	private String mCurrentDevice;
	private ServerStatusData mServerStatus;
	/**
	 * Held so the request can be killed; cancelCurrentTask nulls it after killing, while an
	 * already killed task stays referenced until the next request replaces it.
	 */
	private DeviceRetrieverTask mDeviceRetrieverTask;
	
	@Override
   	public void onStart()
   	{
       	super.onStart();
   	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Without arguments no request is made; missing keys read as null, port 0 and false.
		Bundle bundle = this.getArguments();
		
		if(bundle != null)
		{
			String currentDevice = bundle.getString("current_device");
			String ipAddr = bundle.getString("server_address");
			int serverPort = bundle.getInt("server_port");
			boolean confOnly = bundle.getBoolean("conf_only");
			
			mCurrentDevice = currentDevice;
			
			// Runs on every resume, so returning to the dialog restarts the request; the views it
			// uses exist because the dialog, and with it createViews, is built before onResume.
			retrieveDevices(ipAddr, serverPort, confOnly);
			mDialogTitle.setText(getText(confOnly ? R.string.select_a_device_dialog_configuration : R.string.select_a_device_dialog_title));
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo);
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	    cancelCurrentTask();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		createViews();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				cancelCurrentTask();
			}
		});
		
		builder.setView(mDialogView);
		
		return builder.create();
	}
	
	private void cancelCurrentTask() 
	{
		// The isKilled check means a task is killed once even when Cancel is followed by onStop.
		if(mDeviceRetrieverTask != null && !mDeviceRetrieverTask.isKilled())
		{
			mDeviceRetrieverTask.kill();
			mDeviceRetrieverTask = null;
		}
	}

	public static interface DeviceChooserDialogListener 
	{
		public void onDeviceSelected(ServerStatusData serverStatus, String deviceName);
	}
	
	public DeviceChooserDialogFragment()
	{
		super();
	}
	
	public void setDevices(String[] devices, String currentDevice)
	{
		// Null and empty arrays both end in the no-devices message rather than an empty list.
		if(devices != null && devices.length != 0)
		{
			Adapter adapter = new Adapter(getContext(), R.layout.item_device_list, R.id.device_name, devices, currentDevice);
			mListView.setAdapter(adapter);
			mListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
		else
		{
			showError(getString(R.string.device_chooser_no_devices_found_message));
		}
	}
	
	private void retrieveDevices(String ipAddr, int serverPort, final boolean confOnly)
	{	
		mListView.setVisibility(View.GONE);
		mListErrorText.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
		
		Address selectedServerAddress = new Address(ipAddr, serverPort, false);

		cancelCurrentTask();
	  
		mDeviceRetrieverTask = new DeviceRetrieverTask(new DeviceRetrieverTask.DeviceRetrieverTaskListener() 
		{	
			@Override
			public void onResult(ServerStatusData status, String[] devices) 
			{
				if(status.isSuccess())
				{
					// Kept for the item click listener, which can fire only after this branch has
					// filled the list.
					mServerStatus = status;
					
					if(confOnly)
					{
						// No list is shown here: the device passed in as current_device is
						// reported as the choice.
						DeviceChooserDialogListener listener = (DeviceChooserDialogListener) getActivity();
			    		
			    		// getActivity is null once the fragment is detached; the result is then
			    		// dropped but the dialog is still dismissed.
			    		if(listener != null)
			    			listener.onDeviceSelected(mServerStatus, mCurrentDevice);
			    		
			    		dismiss();
					}
					else
					{
						setDevices(devices, mCurrentDevice);
					}
				}
				else
				{
					// status 10: server version not supported
					if(status.status != 10)
					{
						showError(getString(R.string.device_chooser_unknown_error));	
					}
					else
					{
						showError(getString(R.string.device_chooser_unsupported_server_version_error));
					}
				}
			}
			
			@Override
			public void onError(Exception e) 
			{
				// Every exception reported by the task gets the same connection message.
				showError(getString(R.string.device_chooser_could_not_connect_server_error));
			}
		});
		
		mDeviceRetrieverTask.execute(selectedServerAddress);
	}

	private void showError(String message)
	{
		mListErrorText.setText(message);
		mListErrorText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}
	
	private void createViews() 
	{
		// Inflated without a parent because the view is handed to AlertDialog.Builder.setView
		// instead of being attached here.
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.device_list_dialog_view, null);
		
		mListErrorText = (TextView) root.findViewById(R.id.error_text);
		
		mListView = (ListView) root.findViewById(R.id.locations_items_list);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	{
	        	// The item is the device name string from the Adapter built in setDevices.
	        	String device = (String) parent.getAdapter().getItem(position);
	        	
	        	DeviceChooserDialogListener listener = (DeviceChooserDialogListener) getActivity();
	        	
	        	if(listener != null)
	        		listener.onDeviceSelected(mServerStatus, device);
	    		
	    		dismiss();
	        }
	    });

		mProgressBar = (ProgressBar) root.findViewById(R.id.device_list_progress);
		
		mDialogTitle = (TextView) root.findViewById(R.id.dialog_title_text);
		
		mDialogView = root;
	}

	 private static class Adapter extends ArrayAdapter<String> 
	 {
	    private String currentDevice;
		
		public Adapter(Context context, int resource, int textViewResourceId, String[] objects, String currentDevice) 
		{
			super(context, resource, textViewResourceId, objects);
			this.currentDevice = currentDevice;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = super.getView(position, convertView, parent);
	        View icon = v.findViewById(R.id.check_icon);

	        // ArrayAdapter reuses row views, so the icon state is set on every call; INVISIBLE
	        // instead of GONE keeps every row the same width.
	        if(currentDevice != null && getItem(position).equals(currentDevice))
	        {
	        	icon.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	icon.setVisibility(View.INVISIBLE);
	        }
	        
	        return v;
	    }
	}
}
