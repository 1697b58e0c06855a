package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvotro.common.analytics.ALog;
import com.calvotro.seiko.printer.Printer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
* Implementation of PrinterBitmapProvider that loads Bitmaps from a list of files as long as you
* call next
*/
public class FilesBitmapProvider implements PrinterBitmapProvider{

    /**
     * Printer width; the target width for the power-of-two sample size.
     */
    private int width;
    private Context context;
    private int currentIdx;
    private ArrayList<String> fileNames;
    private Bitmap bitmap;

    /**
     * Constructor for Object
     * @param fileNames The list of files to read
     * @param context Context for loading the files
     * @param width Width of the printer, used to scale the bitmaps properly.
     */
    public FilesBitmapProvider(ArrayList<String> fileNames, Context context, int width){
        this.fileNames = fileNames;
        this.context = context;
        this.width = width;
    }

    @Override
    public boolean hasNext() {
        return currentIdx < fileNames.size();
    }

    /**
     * Reads the next file from the list and returns the resized bitmap.
     * @return The bitmap object.
     */
    @Override
    public Bitmap next(){
       // The previous result is passed as inBitmap, so this decode may overwrite its pixels, and
       // callers must be done with it first. A file that can't be opened or decoded gives null,
       // and the index still advances.
       bitmap = decodeSampledBitmapFromFile(context, fileNames.get(currentIdx), width, bitmap);
       currentIdx++;

       return bitmap;
    }

    /**
     * Deletes all the files when you're done with 'em.
     */
    @Override
    public void clear() {
        // This only drops the reference. Every listed file is deleted, including ones next has not
        // read yet.
        bitmap = null;
        for(String fileName : fileNames){
            Printer.deleteBitmap(context, fileName);
        }
    }

    /**
     * Decodes a bitmap from a temporary file, scaling it down to match the width of the printer.
     * @param context Context for loading the files
     * @param bitmapFilePath Path to the file
     * @param reqWidth Width of the printer, used to scale the bitmaps properly.
     * @param inBitmap Previous bitmap object for it to reuse memory
     * @return Bitmap file
     */
    private static Bitmap decodeSampledBitmapFromFile(Context context, String bitmapFilePath, int reqWidth, Bitmap inBitmap) {
        Bitmap bitmap;
        FileInputStream inputStream = Printer.getBitmapInputStream(context, bitmapFilePath);
        if(inputStream == null){
            return null;
        }

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixel memory.
            options.inJustDecodeBounds = true;
            // Keeps density scaling from changing the size computed below.
            options.inScaled = false;

            BitmapFactory.decodeStream(inputStream, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth);


            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Reuse only works if the old bitmap is mutable and large enough. Otherwise decoding
            // fails and is retried below without it.
            options.inBitmap = inBitmap;
            try{
                //Before we decode it again we need to reset the channel to zero position.
                inputStream.getChannel().position(0);
            }catch(IOException e){
                ALog.w(FilesBitmapProvider.class, "%s", e);
                return null;
            }
            bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception e) {
                // Without a reused bitmap there is nothing to retry. With one, bitmap stays null
                // and the retry below runs.
                if (inBitmap == null){
                    ALog.w(FilesBitmapProvider.class, e, "Image decoding failed");
                    return null;
                }
            }
            if(bitmap == null)
            {
                // Decoding into the reused inBitmap failed, so decode again without it
                options.inBitmap = null;
                try {
                    inputStream.getChannel().position(0);
                } catch (IOException e) {
                    ALog.w(FilesBitmapProvider.class, e, "Image decoding failed");
                    return null;
                }
                // This result may still be null, and it is returned as is.
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        }finally {
            // Runs on every path, including the early returns inside the try.
            try {
                inputStream.close();
            } catch (IOException e) {
                ALog.w(FilesBitmapProvider.class, e, "Image closing failed");
            }
        }

        return bitmap;
    }

    /**
     * Returns how much to scale the bitmap image due to the printer width
     *
     * @return inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {

        // Doubles the sample size while halving once more would still leave the image wider than
        // reqWidth, so the result can stay up to about twice reqWidth. E.g. 2000 wide at reqWidth
        // 384 gives 4, decoded 500 wide; 500 wide gives 1.
        int inSampleSize = 1;
        int width = options.outWidth;

        // An unread width (outWidth -1) keeps a sample size of 1.
        if (width > reqWidth) {
            int offsetWidth = width / 2;
            while ((offsetWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
