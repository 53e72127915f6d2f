/*
 * Prepares a folder of unpacked data under the app's external files folder, run as a polled state
 * machine: each Process call advances the shared static status, and worker threads for copying,
 * downloading and extraction move it on from their side. The archive comes from a raw resource
 * named after the package and data version, which is copied out when the cached copy's size
 * differs. When no such resource exists and a URL was given, native code downloads the archive
 * after the user confirms. Native code unpacks it into a temporary folder that is renamed into
 * place, and data_path is set once that folder exists. Progress and errors are shown in one dialog
 * that Process refreshes.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PISDTARMANAGER
{
   
    /**
     * Stages of the preparation; Process tests them in this order within one call, so one call can
     * pass several stages, e.g. check_for_tar straight through copy_resource_start to
     * copy_resource_working.
     */
    static public final int STATUS_idle           =0;
    static public final int STATUS_check_for_tar  =1;
    static public final int STATUS_copy_resource_start=2;
    static public final int STATUS_copy_resource_working=3;
    static public final int STATUS_download_confirm=4;
    static public final int STATUS_download_start =5;
    static public final int STATUS_download_working =6;
    static public final int STATUS_extract_start=7;
    static public final int STATUS_extract_working=8;
    static public final int STATUS_finished=9;
    static public final int STATUS_error_exit_app=10;
    
    /**
     * Written by the UI thread in Process and the dialog buttons, and by the worker threads in
     * do_copy, do_download and do_extract; volatile so each side sees the other's writes. Static,
     * so every instance shares one state.
     */
    static public volatile int status     = STATUS_idle;

    /**
     * Stays null until the extracted folder is found or created; when there is no resource and no
     * URL, status reaches finished with this still null.
     */
    static public String data_path = null;

    String internal_data_path;
    String data_filename;
    String cached_path;
    String cached_filename;
    String tar_dest_path;
    String download_url;

    /**
     * Copy state handed from Process to the do_copy thread: Process opens both streams and sets
     * copy_total, and the thread reads 1024 bytes at a time and closes both at the end.
     */
    static private InputStream       copy_input_stream;
    static private FileOutputStream  copy_output_stream;
    static private byte[]            copy_buf = new byte[1024];
    static private long              copy_total,copy_so_far;
    /**
     * Non-null once the download question has been built, which keeps later Process calls from
     * showing it again.
     */
    private static AlertDialog.Builder download_dialog = null;
    private static AlertDialog feedback_dialog = null;
    private static Activity my_activity;
    /**
     * Set by the worker threads and by Process, and copied into feedback_dialog by Process on the
     * UI thread.
     */
    private static volatile String feedback_msg   = null;
    private static volatile String feedback_title = null;
    /**
     * Time of the last message refresh in milliseconds; reset to 0 when the dialog is built so the
     * first message shows at once.
     */
    private static long feedback_start_time=0;
   
    /**
     * Native download into cached_filename; true moves the machine to extraction.
     */
    native private boolean PISDDownloadTar(final String cached_filename,final String download_url);
    /**
     * Native extraction of data_name inside archive_dir into dest_path, which do_extract creates
     * beforehand.
     */
    native private boolean PISDExtractTar(final String archive_dir,final String data_name,final String dest_path);

    /**
     * Deletes depth first, since a directory can only be removed once its children are gone; a
     * plain file skips the loop and is deleted directly.
     */
    private void delete_dir(File dir)
    {
        if (dir.isDirectory()) 
        {
            for (File child : dir.listFiles()) 
            {
                delete_dir(child);
            }
        }
        dir.delete();    
    }
    
    /**
     * Runs on its own thread until the resource is fully copied, the status changes, or an
     * IOException sets the error state. Progress is copy_so_far*100/copy_total, e.g. 500000 bytes
     * of 2000000 gives 25%.
     */
    private void do_copy()
    {
        int nread;

        try
        {
            while (status==STATUS_copy_resource_working)
            {
                // read returns -1 at end of stream, which takes the else branch.
                if ( (nread=copy_input_stream.read(copy_buf)) > 0 )
                {
                    copy_output_stream.write(copy_buf,0,nread);
                    copy_so_far = copy_so_far + nread;
                    feedback_msg = "Copying initial data,\n\n"+ ((copy_so_far*100)/copy_total) +"% complete";
                }
                else
                {
                   // we have finished or failed.
                   copy_input_stream.close();
                   copy_output_stream.close();
                   // Extraction is not started here; the next Process call sees extract_start and
                   // starts it.
                   status = STATUS_extract_start;
                   feedback_msg = "Extracting...";
                   break;
                }
            }
        } catch (IOException e) {
            Log.i("PISDLtd", "TAR: Stream access error");
            status=STATUS_error_exit_app;
            feedback_msg = "Stream copy error, please check you have enough space and reinstall the application.";
        }

    }

    /**
     * Runs on its own thread; a leftover file or folder at cached_filename is removed before the
     * native download writes there.
     */
    private void do_download()
    {
        // clean out the download target, it may hold partial or corrupt data..
        File tar_path = new File(cached_filename);

        if (tar_path.exists())
        {
            delete_dir(tar_path);
        }
                
        Log.i("PISDLtd", "TAR: Calling native function to do download");

        if (PISDDownloadTar(cached_filename,download_url)==true)
        {
            Log.i("PISDLtd", "TAR: Data downloaded");
            status=STATUS_extract_start;
        }
        else
        {
           Log.i("PISDLtd", "TAR: failed to download data");
            status=STATUS_error_exit_app;
            feedback_msg = "Downloading error, please check you have enough space and you have access to the internet.";
        }
       
    
        
    }

    /**
     * Runs on its own thread. Extraction goes into tar_dest_path and is renamed to
     * internal_data_path only on success, so the final folder that is_tar_data_present checks for
     * appears only after native extraction reports success.
     */
    private void do_extract()
    {
        File temp_dir = new File(tar_dest_path);

        if (temp_dir.exists())
        {
            // if the temp folder exists it is left over from an unfinished attempt, so delete it.
            delete_dir(temp_dir);
        }

        // create fresh temp extraction folder
        temp_dir.mkdir();

        Log.i("PISDLtd", "TAR: Calling native function to do extraction");

        if (PISDExtractTar(cached_path,data_filename,tar_dest_path)==true)
        {
            Log.i("PISDLtd", "TAR: Data extracted, renaming to "+internal_data_path);

            // extracted so mark internal_data_path as the base path
            File prop_dir = new File(internal_data_path);
            // now rename the temp folder to the real folder name
            temp_dir.renameTo(prop_dir);
            data_path=internal_data_path;
            // Process may still be building the dialog on the UI thread, so it is dismissed there.
            my_activity.runOnUiThread(new Runnable()
                {
                   public void run ()
                   {
                    if (feedback_dialog != null)
                        feedback_dialog.dismiss();
                   }
                });
            // Process then takes its non-working branch and also dismisses and clears
            // feedback_dialog.
            status=STATUS_finished;
        }
        else
        {
            Log.i("PISDLtd", "TAR: failed to extract data, must be corrupt");
            status=STATUS_error_exit_app;
            feedback_msg = "Extracting error, please check you have enough space and reinstall the application.";
            // drop through to cleanup.
        }
        
        // The cached archive is deleted in both outcomes; a later run that finds the final folder
        // does not need it, and a missing file makes the next size check copy the resource again.
        Log.i("PISDLtd", "TAR: removing tar file, either it exracted or its corrupt");
        // remove the tar file
        (new File(cached_filename)).delete();
        
        // After a successful rename the temp folder is normally gone; this removes what is left
        // after a failure.
        temp_dir  = new File(tar_dest_path);

        if (temp_dir.exists())
        {
            Log.i("PISDLtd", "TAR: removing temp extraction folder");
            delete_dir(temp_dir);
        }
    }

    
    private static void set_feedback_message(String msg)
    {
        feedback_msg = msg;
    }

    /**
     * Derives every path from the package name and data_version, e.g. package a.b.game with
     * version 3 gives data_filename a_b_game_v3_pgf, cached_filename <external
     * files>/a_b_game_v3_pgf, internal_data_path <external files>/TarData_v3 and tar_dest_path
     * <external files>/TarData_v3.tmp.
     */
    public PISDTARMANAGER(Activity my_activity,int data_version,String url)
    {
        // status and the confirm builder are static, so constructing a new manager restarts the
        // state machine from idle and asks for a download again.
        status=STATUS_idle;
        download_dialog=null;

        // Static so the worker threads and dialog listeners can reach the activity.
        PISDTARMANAGER.my_activity=my_activity;

        // With a null url no download is offered when no resource is found.
        download_url=url;
               
        data_filename      = my_activity.getPackageName() +"_v"+data_version+"_pgf";
        // replace any dots with underscores (happens if package name contains dots)
        data_filename=data_filename.replace(".","_");
        
        cached_path        = my_activity.getExternalFilesDir(null).getAbsolutePath();
        cached_filename    = cached_path+"/"+data_filename;
        internal_data_path = my_activity.getExternalFilesDir(null).getAbsolutePath() + "/" + "TarData_v" + data_version;
        tar_dest_path      = internal_data_path+".tmp";
         
    }

    public void on_resume()
    {
    }
    
    public void on_stop()
    {
    }

    public void unmount()
    {
    }
    
    /**
     * Only checks that the final folder exists, not its contents. It also sets status, finished
     * when present and check_for_tar when not, which is how Process leaves idle.
     */
    public boolean is_tar_data_present()
    {
        boolean ret=true;
        File prop_dir = new File(internal_data_path);

        if (prop_dir.exists()==true)
        {
            Log.i("PISDLtd", "TAR: found valid dir data location, assuming valid ("+internal_data_path+")");
            data_path=internal_data_path;
            status=STATUS_finished;
        }
        else
        {
            Log.i("PISDLtd", "TAR: Data location missing, need to look for tar file..");
            Log.i("PISDLtd", "TAR: Data filename: "+data_filename);
            Log.i("PISDLtd", "TAR: Cached Filename: "+cached_filename);
            Log.i("PISDLtd", "TAR: Internal Path: "+internal_data_path);
            Log.i("PISDLtd", "TAR: Temp Extraction Path: "+tar_dest_path);
            status=STATUS_check_for_tar;
        }

        if (status==STATUS_finished)
        {
            ret=true;
        }
        else
        {
            ret=false;
        }
        
        return ret;
    }
    
    /**
     * Builds dialogs, so it belongs on the UI thread, and is meant to be called repeatedly: each
     * call runs the stage checks in order, starting worker threads and picking up the status they
     * or the dialog buttons set since the last call.
     */
    public void Process()
    {
    
        // if we havent extracted the tar or its not extracted then do so.
        if ((status != STATUS_idle) || (is_tar_data_present()==false))
        {

            if (status==STATUS_check_for_tar)
            {
                try
                {
                    int res_ID;
                    // the tar is looked up as a raw resource named after data_filename.
                    Log.i("PISDLtd", "TAR: Finding resource id for "+data_filename);
                    // getIdentifier returns 0 when no raw resource has that name; openRawResource
                    // then throws NotFoundException, which leads to the download branch.
                    res_ID        = my_activity.getResources().getIdentifier(data_filename,"raw",my_activity.getPackageName());
                    Log.i("PISDLtd", "TAR: Looking for resource id "+res_ID);
                    copy_input_stream  = my_activity.getResources().openRawResource(res_ID);

                    Log.i("PISDLtd", "TAR: found file as a resource");
                    // We found a tar file as a resource, see if the TAR file is different.
                          
                    copy_total      = 0;

                    try
                    {
                        // available() is taken as the resource's full size, used both as the
                        // progress total and for comparison with the cached file.
                        copy_total=copy_input_stream.available();
                    }
                    catch (IOException e)
                    {
                        Log.i("PISDLtd", "TAR: Input stream unavailable");
                        status=STATUS_error_exit_app;
                        feedback_msg = "Unable to access embedded data, please check you have enough space and reinstall the application.";
                    }

                    File check   = new File(cached_filename);
                    // length() is 0 when the cached file does not exist, so a missing copy differs
                    // in size from any non-empty resource.
                    long check_size = check.length();
                
                    // see if the tar in the resource has the same size as the tar that was copied last time.
                    if (copy_total != check_size)
                    {
                        // E.g. a 2000000-byte resource with a 2000000-byte cached file skips
                        // copying and goes straight to extraction, while a 1500000-byte or absent
                        // cached file is overwritten.
                        Log.i("PISDLtd", "TAR: update needed, wrong size or missing ("+check_size+" of "+copy_total+")");
                        // here we know we have to do an upgrade from embedded resource raw.
                        // so copy tar from the resource to cached_filename

                        try
                        {
                            copy_output_stream  = new FileOutputStream(check);
                            copy_so_far         = 0;
                            status              = STATUS_copy_resource_start;
                        }
                        catch (IOException e)
                        {
                            Log.i("PISDLtd", "TAR: Unable to open output stream");
                            status=STATUS_error_exit_app;
                            feedback_msg = "Unable to write data, please check you have enough space and reinstall the application.";
                        }
                    }
                    else
                    {
                        // copied same size tar previously so no need to copy.
                        status=STATUS_extract_start; 
                    }
               
                } catch (Resources.NotFoundException e)
                {
                    // No resource of that name, so the download stage below runs later in this
                    // same call.
                    Log.i("PISDLtd", "TAR: No TAR as resource, checking for download..");
                    status=STATUS_download_confirm;
                }
            }

            if (status==STATUS_copy_resource_start)
            {
                // now we have copy in_stream and out_stream open, so we enter copy loop.
                feedback_title = "Copying Data";
                feedback_msg   = "...Starting\n";
                status         = STATUS_copy_resource_working;
                Log.i("PISDLtd", "TAR: Starting copy...");
                // Copying runs off the UI thread; this call then goes on to build the feedback
                // dialog because the status is now copy_resource_working.
                new Thread(new Runnable()
                    {
                       public void run ()
                       {
                        do_copy();
                       }
                    }).start();
            }
            
            if (status==STATUS_download_confirm)
            {
                // Without a URL the machine finishes with data_path still null.
                if (download_url==null)
                {
                  Log.i("PISDLtd", "TAR: No valid url, skipping download...");
                  // no url or a bad one
                  status=STATUS_finished;
                }
                else
                {
                    // The question is built once; later calls pass through here until the positive
                    // button sets download_start.
                    if (download_dialog == null)
                    {
                        Log.i("PISDLtd", "TAR: Confirming download...");
                        // The builder constructor that takes a theme exists only from API level
                        // 11.
                        if (android.os.Build.VERSION.SDK_INT>10)
                        {
                            download_dialog = new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT);
                        }
                        else
                        {
                            download_dialog = new AlertDialog.Builder(my_activity);
                        }
                        
                        download_dialog.setTitle("Confirm Data Download");
                        
                        download_dialog.setPositiveButton("Download Now",new DialogInterface.OnClickListener()
                        {
                           public void onClick(DialogInterface dialog, int which)
                           {
                              // Only the status changes here; the download thread starts on the
                              // next Process call.
                              status=STATUS_download_start; 
                           }
                        });

                        download_dialog.setNegativeButton("Exit",new DialogInterface.OnClickListener()
                        {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // Ends the whole process, not just the activity.
                               my_activity.finish();
                               System.exit(0);
                           }
                        });
                        
                        download_dialog.setMessage("In order to continue we need to download essential data from our servers. Please ensure you are connected to the internet. We advise you use a Wifi connection otherwise you might be charged by your service provider.");
                        download_dialog.show();
                    }
                }
             
            }

            if (status==STATUS_download_start)
            {
                // the native download runs on its own thread.
                feedback_title = "Downloading Data";
                feedback_msg   = "...Starting\n";
                status         = STATUS_download_working;
                Log.i("PISDLtd", "TAR: Starting download...");
                new Thread(new Runnable()
                    {
                       public void run ()
                       {
                        do_download();
                       }
                    }).start();

            }
            
            if (status==STATUS_extract_start)
            {
                feedback_title = "Extracting Data";
                feedback_msg   = "...Starting\n";
                // The status leaves extract_start before the thread starts, so a later call cannot
                // start a second extraction; the copy and download branches do the same.
                status=STATUS_extract_working;
                Log.i("PISDLtd", "TAR: Starting extract...");
                new Thread(new Runnable()
                    {
                       public void run ()
                       {
                        do_extract();
                       }
                    }).start();
            }
            
            // Error is listed so the dialog stays up with its Close button; download_confirm is
            // not, so any feedback dialog is dismissed while the download question shows.
            if ((status==STATUS_download_start) ||
                (status==STATUS_download_working) || 
                (status==STATUS_copy_resource_start) ||
                (status==STATUS_copy_resource_working) ||
                (status==STATUS_error_exit_app) ||
                (status==STATUS_extract_start) ||
                (status==STATUS_extract_working))
            {
                // if we have an error then allow close with blocking UI dialog box
                
                // create feedback dialog
                if (feedback_dialog == null)
                {
                    if (android.os.Build.VERSION.SDK_INT>10)
                    {
                        feedback_dialog = new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT).create();
                    }
                    else
                    {
                        feedback_dialog = new AlertDialog.Builder(my_activity).create();
                    }
                    
                    // The title is fixed when the dialog is built, so a dialog first built for
                    // copying keeps Copying Data through extraction; it is null only when no stage
                    // has set one yet, as with an error during the resource check.
                    if (feedback_title==null)
                    {
                        feedback_dialog.setTitle("Error");
                    }
                    else
                    {
                        feedback_dialog.setTitle(feedback_title);
                    }
                    
                    feedback_dialog.setButton("Close",new DialogInterface.OnClickListener()
                        {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               my_activity.finish();
                               System.exit(0);
                           }
                        });
                    
                    feedback_start_time=0;
                }

                // update at most every 200ms to avoid screen flicker
                if ( (feedback_start_time+200)<System.currentTimeMillis())
                {
                    if (feedback_msg!=null)
                    {
                        feedback_dialog.hide();
                        feedback_dialog.setMessage(feedback_msg);
                        feedback_dialog.show();
                        // The next refresh waits until the clock passes this value plus 200, e.g.
                        // 10000 allows one again only after 10200.
                        feedback_start_time=System.currentTimeMillis();
                    }
                }

            }
            else
            {
                // see if we have popped up a feedback dialog, if we have then get shot of it as its finished.
                if (feedback_dialog!=null)
                {
                    // Reached for finished, download_confirm and every other state outside the
                    // list, including the pass after do_extract has already dismissed the dialog
                    // itself.
                    feedback_dialog.dismiss();
                    feedback_dialog=null;
                }
            }

        }
    }
        
}
