package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Passes the purchases that Google Play billing returns to native code through PISDIAPCallback.
 */
public class PISDIAP {

    /**
     * Until AllowNullCallback is called, a result without a purchase does not reach native code.
     */
    private boolean mAllowNullCallback = false;

    public PISDIAP( Activity in_activity ) {
    }

    private native void PISDIAPCallback( String purchase_data, String data_signature );

    public void AllowNullCallback() {
        mAllowNullCallback = true;
    }

    public void Destroy() {
    }

    public void onActivityResult( int pResultCode, Intent pIntent ) {
        String purchase = null;
        String signature = null;
        if( pResultCode == Activity.RESULT_OK && pIntent != null ) {
            purchase = pIntent.getStringExtra( "INAPP_PURCHASE_DATA" );
            signature = pIntent.getStringExtra( "INAPP_DATA_SIGNATURE" );
        }
        if( purchase != null || mAllowNullCallback ) {
            Log.i("PISDLtd","IAP Results: "+purchase);
            PISDIAPCallback( purchase, signature );
        }
    }
}
