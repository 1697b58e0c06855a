/*
 * Each time an intent is handled, reads the bundled crash_configs.json asset fully into memory and
 * hands its bytes to Csf.instance(this).writeCrashConfigs. As an IntentService, it does this work
 * off the main thread.
 */
package com.calvotro.engine.crash;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.csf.Csf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WriteCrashConfigService extends IntentService {

    public WriteCrashConfigService() {
        super(WriteCrashConfigService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InputStream inStream = null;
        try {
            inStream = getAssets().open("crash_configs.json");
            byte[] buf = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((bytesRead = inStream.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
            Csf.instance(this).writeCrashConfigs(out.toByteArray());
        } catch (Exception e) {
            ALog.e(this, e, "Failed writing crash configs");
        } finally {
            if (inStream != null) {
                try {inStream.close();} catch (IOException e) {}
            }
        }
    }
}
