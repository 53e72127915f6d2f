package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the expansion (OBB) data in three ways: copying it from a raw "data" resource,
 * downloading it through Google Play, or mounting what is already on disk. The host calls
 * Process() repeatedly and watches status until it is STATUS_finished or STATUS_error_exit_app.
 */
public class PISDOBBMANAGER implements IDownloaderClient
{
	// Normal download fields
	private static volatile String download_feedback;

	// Manual patch download fields
	private static long copy_total;
	private static long copy_so_far;
	private static FileOutputStream copy_output_stream;
	private static InputStream copy_input_stream;
	/**
	 * Each read moves at most 1024 bytes, so one 1000 ms copy slice can run many reads.
	 */
	private static byte[] copy_buf=new byte[1024];

	// Progress bar calculation fields
	private static long download_start_time;
	/**
	 * Filled in by onDownloadProgress. download_speed stays null until the first progress report,
	 * so the speed/progress/time lines only appear after that.
	 */
	private static float download_percent_done;
	private static String download_speed;
	private static String download_time_remaining;

	// Dialog box interface (Full complicated pop-up for less than 5 lines of info)
	private static AlertDialog download_dialog=null;
	private static String error_str;
	/**
	 * When these two differ, Process drops the dialog so it can be rebuilt with or without the
	 * mobile network button.
	 */
	private static boolean need_mobile_dialog=false;
	private static boolean showing_mobile_dialog=false;

	// Stuff used by everyone
	private static Activity my_activity;
	/**
	 * Stays null until onServiceConnected runs. The mobile network button relies on it being set
	 * by then.
	 */
	private static IDownloaderService download_service=null;
	private static IStub downloader_client_stub=null;
	private static StorageManager storage_manager;
	private static OnObbStateChangeListener obb_listener;
	private static String obb_path;
	private static String main_obb_name;
	private static String patch_obb_name;
	/**
	 * Each holds "pending" until the mount callback for that file arrives, then whatever
	 * getMountedObbPath returned.
	 */
	public static String main_obb_path;
	public static String patch_obb_path;
	public static String google_play_key;

	// Status flags
	public static final int STATUS_idle=(0);
	public static final int STATUS_downloading=(1);
	public static final int STATUS_copying=(2);
	public static final int STATUS_mounting=(3);
	public static final int STATUS_finished=(4);
	public static final int STATUS_error_exit_app=(5);
	/**
	 * Only moves forward, from idle to copying, downloading or mounting, then to finished or
	 * error.
	 */
	public static int status=STATUS_idle;

	/**
	 * Fields are static, so a new instance resets the shared state for every instance.
	 */
	public PISDOBBMANAGER(
			Activity in_activity,
			int in_version_number,
			String in_google_play_key )
	{
		status=STATUS_idle;
		my_activity=in_activity;
		storage_manager=(StorageManager)my_activity.getSystemService(Context.STORAGE_SERVICE);
		google_play_key=in_google_play_key;

		// Initialise from standard version type call
		obb_path=Environment.getExternalStorageDirectory().getAbsolutePath()+
					"/Android/obb/"+
					my_activity.getPackageName();
		// Full paths under /Android/obb/<package>. The listener matches callback paths against
		// these exact strings.
		main_obb_name=obb_path+"/"+
					Helpers.getExpansionAPKFileName(in_activity,true,in_version_number);
		patch_obb_name=obb_path+"/"+
					Helpers.getExpansionAPKFileName(in_activity,false,in_version_number);
		main_obb_path="pending";
		patch_obb_path="pending";

		// Define OBB operation callback handler
		obb_listener=new OnObbStateChangeListener()
		{
			@Override
			public void onObbStateChange(String path, int state)
			{
				if( path.equals(main_obb_name) )
				{
					// Test for main obb operation response
					main_obb_path=storage_manager.getMountedObbPath(main_obb_name);
					Log.i("PISDLtd","OBB: Main mounted at "+main_obb_path);
				}
				if( path.equals(patch_obb_name) )
				{
					// Test for patch obb operation response
					patch_obb_path=storage_manager.getMountedObbPath(patch_obb_name);
					Log.i("PISDLtd","OBB: Patch mounted at "+patch_obb_path);
				}
				switch( state )
				{
				case OnObbStateChangeListener.MOUNTED:	error_str="The OBB container is now mounted and ready for use."; break;
				case OnObbStateChangeListener.UNMOUNTED:	error_str="The OBB container is now unmounted and not usable."; break;
				case OnObbStateChangeListener.ERROR_INTERNAL:	error_str="ERROR: There was an internal system error encountered while trying to mount the OBB."; break;
				case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:	error_str="ERROR: The OBB could not be mounted by the system."; break;
				case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:	error_str="ERROR: The OBB could not be unmounted."; break;
				case OnObbStateChangeListener.ERROR_NOT_MOUNTED: error_str="ERROR: A call was made to unmount the OBB when it was not mounted."; break;
				case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:	error_str="ERROR: The OBB has already been mounted."; break;
				case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:	error_str="ERROR: The current application does not have permission to use this OBB."; break;
				default:	error_str="ERROR: Unknown state.";
				}
				Log.i("PISDLtd","OBB: "+error_str+" - path="+path+" state="+state);
				// An identity check is enough because each field keeps the same literal until a
				// callback replaces it. An error callback also replaces it (with
				// getMountedObbPath's result), so errors count as a response too.
				if( ( main_obb_path != "pending" ) && ( patch_obb_path != "pending" ) )
				{
					// Got both responses, successful mount is assumed based on this
					status=STATUS_finished;
				}
			}
		};
	}
	/**
	 * Call repeatedly, for example once per frame. Each call does at most about one second of
	 * copying, then refreshes the dialog.
	 */
	public void Process()
	{
		if( status == STATUS_idle )
		{
			// Try and access data as a resource, this is the easiest way to handle data
			try
			{
				// getIdentifier returns 0 when there is no raw "data" resource. openRawResource
				// then throws NotFoundException, which sends us to the Google Play branch.
				copy_input_stream=my_activity.getResources().openRawResource(
					my_activity.getResources().getIdentifier("data","raw",my_activity.getPackageName()));
				Log.i("PISDLtd","OBB: found file a resource");
				copy_total=0L;
				try
				{
					// If available() throws, copy_total stays 0.
					copy_total=copy_input_stream.available();
				}
				catch( IOException e )
				{
					// Empty
				}

				// Only copy the resource out if the existing OBB differs in size
				File obb_file=new File(main_obb_name);
				// A missing file has length 0, so any non-empty resource gets copied over it.
				long obb_length=obb_file.length();
				if( copy_total != obb_length )
				{
					Log.i("PISDLtd","OBB: update needed, wrong size");
					File obb_dir=new File(obb_path);
					if( !obb_dir.exists() )
					{
						obb_dir.mkdir();
					}
					try
					{
						// On failure status stays idle, so the mount step below still runs on
						// whatever file is there.
						copy_output_stream=new FileOutputStream(obb_file);
						copy_so_far=0L;
						status=STATUS_copying;
					}
					catch( IOException e )
					{
						Log.i("PISDLtd","OBB: Unable to open output stream");
					}
				}
			}
			catch( Resources.NotFoundException e )
			{
				// Resource not found, use the Google Play version instead
				Log.i("PISDLtd","OBB: No OOB as resource, checking for GooglePlay..");

				// Only ask GooglePlay if a key was provided
				if( google_play_key != null )
				{
					Log.i("PISDLtd","OBB: Asking GooglePlay if download required..");

					// Ask google play for permission to continue, or if download is required
					Intent launch_intent=new Intent(
						my_activity,
						my_activity.getClass());
					launch_intent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Relaunches this activity when the download notification is used.
					// FLAG_UPDATE_CURRENT reuses any existing intent with the new extras.
					PendingIntent pending_intent=
						PendingIntent.getActivity(
							my_activity,
							0,
							launch_intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					int start_result=0;
					try
					{
						start_result=DownloaderClientMarshaller.startDownloadServiceIfRequired
							(
								my_activity,
								pending_intent,
								PISDDownloaderService.class
							);
					} catch (PackageManager.NameNotFoundException e1)
					{
						e1.printStackTrace();
					}

					// Activate downloader if type is not 'no action required'
					if( start_result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
					{
						Log.i("PISDLtd","OBB: GooglePlay requires download..");
						// Created and connected here; on_resume connects it again while status is
						// STATUS_downloading.
						downloader_client_stub=
							DownloaderClientMarshaller.CreateStub
							(
							this,
							PISDDownloaderService.class
							);
						downloader_client_stub.connect(my_activity);
						status=STATUS_downloading;
				    }
					else
					{
						Log.i("PISDLtd","OBB: GooglePlay says OBB is present and ready for use..");
					}
				}
				else
				{
					Log.i("PISDLtd","OBB: GooglePlay not in use for this installation");
				}
			}
			// Reached when the resource already matches in size, no key was given, or Google Play
			// needs no download.
			if( status == STATUS_idle )
			{
				// Ask the file subsystem to mount the OBB into our process
				status=STATUS_mounting;
				mount_obb(main_obb_name);
				mount_obb(patch_obb_name);
			}
		}
		
		// Data is being copied locally, keep our OS responsive, update UI etc
		if( status == STATUS_copying )
		{
			// No dialog yet, so only set the starting feedback
			if( download_dialog == null )
			{
				// Copying only starts on a later call, once the dialog below exists, so the dialog
				// appears before any blocking reads.
				download_feedback="...Starting\n";
			}
			else
			{
				// Limit to only 1000ms at a time, so we can go update
				// UI from time to time
				try
				{
					long start_time=System.currentTimeMillis();
					// Bounded to 1000 ms per call so the caller's loop and the dialog keep
					// updating.
					while(
						( status == STATUS_copying ) &&
						( System.currentTimeMillis() < start_time + 1000 ) )
					{
						int bytes_read=copy_input_stream.read(copy_buf);
						// End of stream is read() returning -1. Close both streams before mounting
						// so the whole file is on disk.
						if( bytes_read > 0 )
						{
							// Still got some data being copied from the obb resource
							copy_output_stream.write(copy_buf,0,bytes_read);
							copy_so_far += bytes_read;
							// Multiplying before dividing keeps integer precision, e.g.
							// 512000*100/1024000 = 50.
							download_feedback=
								"...In progress\n\n"+
								(
									( copy_so_far * 100 ) /
									copy_total
								)+"%";
						}
						else
						{
							// No more data in the input stream / resource
							copy_input_stream.close();
							copy_output_stream.close();

							// Move on to attempting to mount integrated OBB
							status=STATUS_mounting;
							mount_obb(main_obb_name);
							mount_obb(patch_obb_name);
							download_feedback="Complete";
						}
					}
				}
				catch( IOException e )
				{
					Log.i("PISDLtd","OBB: Stream access error");
					// This status keeps the dialog up showing this text, with only the Close
					// button.
					status=STATUS_error_exit_app;
					download_feedback="Stream copy error, please check you have enough space and reinstall the application.";
				}
			}
		}

		// Check dialog box is showing the right entry, then set all up
		if(
			( ( need_mobile_dialog == showing_mobile_dialog ) ) &&
			( ( status == STATUS_downloading ) ||
			( status == STATUS_copying ) ||
			( status == STATUS_error_exit_app ) ) )
		{
			// Create a dialog, and ensure it is set
			if( download_dialog == null )
			{
				// The two-argument Builder and THEME_HOLO_LIGHT need API 11 or later.
				if( Build.VERSION.SDK_INT > 10 )
				{
					download_dialog=new AlertDialog.Builder(
						my_activity,
						AlertDialog.THEME_HOLO_LIGHT).create();
				}
				else
				{
					download_dialog=new AlertDialog.Builder(
						my_activity).create();
				}
				if( status == STATUS_copying )
				{
					download_dialog.setTitle("Copying Data...");
				}
				else
				{
					download_dialog.setTitle("Downloading Data...");
				}
				download_dialog.setButton(
					"Close",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							my_activity.finish();
						}
					});
				// Only built when the download state asked for cellular permission.
				if( showing_mobile_dialog )
				{
					download_dialog.setButton2(
						"Enable Mobile Network",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing need_mobile_dialog makes the flags differ, so the next
								// Process call drops this dialog and rebuilds it without the
								// button.
								download_service.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
								download_service.requestContinueDownload();
								need_mobile_dialog=false;
								download_feedback=
									"...Starting mobile network";
							}
						});
				}
				// Zero forces the message to be set on the first pass.
				download_start_time=0;
			}
			
			// Time to update the feedback line? (Limit to 1 sec intervals)
			if( ( download_start_time + 1000 < System.currentTimeMillis() ) && 
				( ( download_feedback != null ) || ( status == STATUS_downloading ) ) )
			{
				// Update the "dialog" (which is just a message box in disguise)
				String display_text="";
				if( download_feedback != null )
				{
					// A manually configured message
					display_text=download_feedback;
				}
				if( download_speed != null )
				{
					// And only use these details if they are available
					display_text=
						display_text+"\n\n"+
						"Speed:     "+download_speed+" KB/s\n"+
						"Progress:  "+String.format("%.0f",download_percent_done)+"%\n\n"+
						"Time Left: "+download_time_remaining;
				}
				download_dialog.hide();
				download_dialog.setMessage(display_text);
				download_dialog.show();
				// Limits message refreshes to one per second.
				download_start_time=System.currentTimeMillis();
			}
		}
		else
		{
			// GooglePlay download is complete (or for some reason isn't required) so
			// dismiss the dialog interface
			if( download_dialog != null )
			{
				download_dialog.dismiss();
				download_dialog=null;
			}
			// Syncing here lets the next call pass the flag test and rebuild a dialog that
			// matches.
			showing_mobile_dialog=need_mobile_dialog;
		}		
	}
	@Override
	public void onDownloadProgress( DownloadProgressInfo progress )
	{
		download_speed=Helpers.getSpeedString(progress.mCurrentSpeed);
		download_time_remaining=Helpers.getTimeRemaining(progress.mTimeRemaining);
		// Example: 25 of 100 units done gives 25.0. A total of 0 gives a NaN or infinite float.
		download_percent_done=( 100.0f * progress.mOverallProgress ) / progress.mOverallTotal;
	}
	@Override
	public void onDownloadStateChanged( int new_state )
	{
		// Cleared on every state change, so only the two cellular-permission states leave it set.
		need_mobile_dialog=false;
		switch( new_state )
		{
		case IDownloaderClient.STATE_IDLE:
			download_feedback="";
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_CONNECTING:
			download_feedback="...Connecting";
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			download_feedback="...In Progress";
			break;
		case IDownloaderClient.STATE_COMPLETED:
			// All is good, mount the download
			download_feedback="Download complete.";
			// Status leaves the dialog set, so the next Process call dismisses the dialog.
			status=STATUS_mounting;
			mount_obb(main_obb_name);
			mount_obb(patch_obb_name);
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			download_feedback="Download paused.";
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			download_feedback=
				"No Wifi connection found!\n\n"+
				"Would you like to enable downloading over your mobile connection? Depending on your data plan, this may cost you money. If you choose not to enable downloading over mobile network connections, the download will automatically resume when wi-fi is available.";
			need_mobile_dialog=true;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			download_feedback="Download paused by system. This might be due to insufficiant space on your device.";
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			download_feedback="Unable to retreive data as this app is not licensed.";
			status=STATUS_error_exit_app;
			break;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			download_feedback=
				"Download Failed, try again later.";
			status=STATUS_error_exit_app;
			break;
		default:
			download_feedback="Internal error, please try again later.";
			status=STATUS_error_exit_app;
		}
	}
	@Override
	public void onServiceConnected( Messenger m )
	{
		download_service=DownloaderServiceMarshaller.CreateProxy(m);
		// Hands our stub's messenger to the service so progress and state callbacks reach this
		// client.
		download_service.onClientUpdated(downloader_client_stub.getMessenger());
	}
	public void on_resume()
	{
		// Connect and disconnect only matter during a download. Call these from the activity's
		// matching lifecycle methods.
		if( ( status == STATUS_downloading ) && ( downloader_client_stub != null ) )
		{
			downloader_client_stub.connect(my_activity);
		}
	}	 
	public void on_stop() 
	{			
		if( ( status == STATUS_downloading ) && ( downloader_client_stub != null ) )
		{
			downloader_client_stub.disconnect(my_activity);
		}
	}
	/**
	 * The platform throws for a missing file, so one is reported to the listener as a mount error
	 * at once. Status must already be STATUS_mounting, as the listener may set it to finished.
	 */
	private void mount_obb( String name )
	{
		if( new File(name).exists() )
		{
			storage_manager.mountObb(name,null,obb_listener);
		}
		else
		{
			obb_listener.onObbStateChange(name,OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
		}
	}
	public void unmount()
	{
		if( storage_manager.isObbMounted(main_obb_name) )
		{
			// The true argument forces the unmount even if files inside are still in use.
			storage_manager.unmountObb(main_obb_name,true,obb_listener);
		}
		if( storage_manager.isObbMounted(patch_obb_name) )
		{
			storage_manager.unmountObb(patch_obb_name,true,obb_listener);
		}
	}
}
