package com.calvotro.common.views;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.scanner.BarcodeScanner;

/**
 * A customer facing barcode button that disappears if the device does not support the
 * customer facing barcode feature and once pressed, will trigger the barcode scanning
 */
public class CustomerFacingBarcodeButton extends Button {
    private static final Uri BARCODE_SCANNER_URI = Uri.parse("content://com.calvotro.barcodescanner");
    private BarcodeScanner mBarcodeScanner;
    
    /**
     * Keeps the button in sync with the scanner state; unregistered on detach
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive when no scanner was created; nothing is updated then.
            if (mBarcodeScanner == null || getContext() == null) {
                return;
            }
            try {
                (new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... args){
                        return mBarcodeScanner.isProcessing();
                    }
                    @Override
                    protected void onPostExecute(Boolean isScanning) {
                        // A null result counts as not scanning and shows the scan label.
                        if (isScanning != null && isScanning) {
                            setHideButton();
                        } else {
                            setShowButton();
                        }
                    }
                }).execute();
            }
            catch (Exception e) { ALog.w(this, "State observer failed"); }
        }
    };
    
    public CustomerFacingBarcodeButton(Context context) {
        super(context, null);
        configure();
    }
    
    public CustomerFacingBarcodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }      
    
    public CustomerFacingBarcodeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }
    
    /*
     *  Override onDetachedFromWindow so that we can unregister the registered content observer
     */
    @Override
    public void onDetachedFromWindow() {
        // Unregister before the parent's detach so no scanner-state callbacks reach a detached
        // view.
        if (getContext() != null && mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * Check to see if our environment supports this action
     *   Must be CloverStation
     *   ROM > some value
     */
    private boolean isSupportedROM() {
        try {
            // Build.ID must parse as an integer above 450; a non-numeric ID throws, is caught, and
            // counts as unsupported.
            return Platform.isCloverStation() && 
                    (Integer.valueOf(Build.ID).intValue() > 450);
        }
        catch (Exception ignored) {}
        return false;

    }
    private void configure() {
        // TODO: check on whether or not customer facing is enabled in MerchantStore
        if (!isSupportedROM() || getContext() == null) {
            // GONE takes no layout space, and disabling keeps the hidden button from acting on
            // clicks.
            setVisibility(View.GONE);
            setEnabled(false); 
        } else {
            // Get an instance of a BarcodeScanner
            mBarcodeScanner = new BarcodeScanner(getContext());
            
            // Need to root content observer on BARCODE_SCANNER_URI so that we can keep track of 
            // state changes.
            getContext().getContentResolver().registerContentObserver(BARCODE_SCANNER_URI, true,
                    mContentObserver);            
            setVisibility(View.VISIBLE);
            setEnabled(true);
            // Scan on click
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current label is the only state: the scan label means start scanning,
                    // any other text means stop.
                    try {
                        // if default, then show hide button
                        if (getResources().getString(R.string.stripes_scan_barcode).equals(getText().toString())) {
                            // Configure intent
                            Bundle b = new Bundle();
                            // Turn off LED by default
                            b.putBoolean("clover.intent.extra.LED_ON", false);
                            // Start scanning
                            mBarcodeScanner.executeStartScan(b);
                            // The label switches at once instead of waiting for the content
                            // observer to report the new state.
                            setHideButton();
                        } else {
                            mBarcodeScanner.executeStopScan(null);
                            setShowButton();
                        }                        
                    }
                    catch (NullPointerException npe) {
                        ALog.w(this,
                                "Failed in act on customer facing barcode click, probably due to " +
                                "click occurring when activity is being brought down");
                    }
                }
            });
        }
    }
    
    /*
     * Utility for changing button to a state of hidden
     */
    private void setHideButton() {
        setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.stripes_black_lg_on),
                null, null, null);
        // Padding of 8 separates the icon from the text in the scanning state; the other state
        // uses 0.
        setCompoundDrawablePadding(8);
        setText(getResources().getString(R.string.stripes_turn_off_barcode));        
    }
    
    /*
     * Utility for changing button to a state of show
     */
    private void setShowButton() {
        setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.stripes_black_lg_off), 
                null, null, null);
        setCompoundDrawablePadding(0);
        setText(getResources().getString(R.string.stripes_scan_barcode));           
    }
}
