/*
 * Turns each received intent into a queued POST to the current-ROM endpoint for the active
 * merchant. The request carries the intent's "uuid" string and an optional "version" int. The task
 * is handed to TaskIntentService for later sending, not sent here.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.message.RomSetVersionRequest;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.TaskIntentService;

public class RomSetVersionIntentService extends IntentService {

    public RomSetVersionIntentService() {
        super(RomSetVersionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no active merchant, the intent is dropped with nothing queued and no error
        // reported.
        EngineMerchantImpl merchant = MerchantFactory.getActive(RomSetVersionIntentService.this);
        if (merchant != null) {
            TaskIntentService.queueTask(
                RomSetVersionIntentService.this,
                merchant,
                "/v2/rom/current",
                RomSetVersionRequest.createRequest(
                    intent.getStringExtra("uuid"),
                    intent.hasExtra("version") ?
                        Integer.valueOf(intent.getIntExtra("version", 0)) :
                        null), false, 0, null);
        }
    }
}
