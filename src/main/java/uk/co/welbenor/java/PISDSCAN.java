/*
 * External barcode scanning runs through an intent: scan starts the scanner activity on the UI
 * thread in QR or product mode, and offers a store search if no activity handles the intent. The
 * host activity passes the result to onActivityResult, which sends the format and data to native
 * code. The constructor must run first, because scan and the dialog use the static activity it
 * stores.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PISDSCAN {

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    /**
     * onActivityResult receives no request code, so the caller must filter results on this value.
     */
    public final static int SCAN_REQUEST_CODE = 1002;
    
    private static Activity mActivity;
    
 	public PISDSCAN( Activity in_activity ) {
		mActivity=in_activity;
	}

	private native void PISDSCANCallback( String scan_format, String scan_data );
	
    /**
     * true selects QR_CODE_MODE and false selects PRODUCT_MODE. The work is posted to the UI
     * thread, so scan can be called from any thread.
     */
    public static void scan( boolean qr ) {
    	if( qr ) {
            mActivity.runOnUiThread( new Runnable() {
            	public void run() {
                    Intent intent = new Intent( ACTION_SCAN );
                    intent.putExtra( "SCAN_MODE", "QR_CODE_MODE" );
                    try {
                        mActivity.startActivityForResult( intent, SCAN_REQUEST_CODE );
                    } catch ( ActivityNotFoundException e ) {
                        showDialog( "No Scanner Found", "Download a scanner code activity?", "Yes", "No" ).show();
                    }
            	}
            });
    	} else {
            mActivity.runOnUiThread( new Runnable() {
            	public void run() {
                    Intent intent = new Intent( ACTION_SCAN );
                    intent.putExtra( "SCAN_MODE", "PRODUCT_MODE" );
                    try {
                        mActivity.startActivityForResult( intent, SCAN_REQUEST_CODE );
                    } catch ( ActivityNotFoundException e ) {
                        showDialog( "No Scanner Found", "Download a scanner code activity?", "Yes", "No" ).show();
                    }
            	}
            });
    	}
    }

    /**
     * Yes opens a store search for the scanner package and ignores a missing store app; No only
     * closes. builder.show() both displays the dialog and returns it.
     */
    private static AlertDialog showDialog( CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( buttonYes, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialogInterface, int i ) {
                Uri uri = Uri.parse( "market://search?q=pname:com.google.zxing.client.android" );
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                try {
                	mActivity.startActivity( intent );
                } catch ( ActivityNotFoundException e ) {
                	// No market app available, ignore
                }
            }
        });
        builder.setNegativeButton( buttonNo, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialogInterface, int i ) {
            }
        });
        return builder.show();
    }

    public void Destroy() {
    }

    public void onActivityResult( int pResultCode, Intent pIntent ) {
        // Only RESULT_OK leads to the native callback. Any other result is ignored.
        if( pResultCode == Activity.RESULT_OK ) {
            String format = pIntent.getStringExtra( "SCAN_RESULT_FORMAT" );
            String data = pIntent.getStringExtra( "SCAN_RESULT" );
            // Missing extras are replaced with fixed words, so the native callback never receives
            // null.
            if( format == null ) {
            	format="normal";
            }
            if( data == null ) {
            	data="blank";
            }
            Log.i("PISDLtd","Scan Results: "+format+" - "+data);
            PISDSCANCallback( format, data );
        }
    }
}
