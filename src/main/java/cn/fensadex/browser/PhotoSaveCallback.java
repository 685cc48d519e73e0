/*
 * Handles a captured photo: stops focus and preview, re-encodes the JPEG bytes as a JPEG at
 * quality 75 in a new file under the app root named after the capture time, then finishes the
 * activity. If the file already exists or writing fails, the preview restarts instead.
 */
package cn.fensadex.browser;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class PhotoSaveCallback implements Camera.PictureCallback
{
    final ScancodeActivity activity;

    PhotoSaveCallback(ScancodeActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        camera.cancelAutoFocus();
        camera.stopPreview();
        // Marks focusing as over now that the shot is done.
        activity.focusing = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        long dateTaken = System.currentTimeMillis();
        // kk is the 24-hour hour from 1 to 24, and dots stand in for colons, giving names of the
        // form yyyy-MM-dd kk.mm.ss.jpg.
        String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString() + ".jpg";

        File image = null;
        OutputStream outputStream = null;
        String filePath = AndroidApp.rootDir + filename;
        boolean saved = false;
        try
        {
            image = new File(AndroidApp.rootDir, filename);
            // createNewFile returns false for an existing name, for example a second shot in the
            // same second, and saved then stays false.
            if (image.createNewFile())
            {
                outputStream = new FileOutputStream(image);
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
            }
        }
        catch (IOException ex)
        {

        }
        finally
        {
            // The bitmap is recycled and the stream closed whether or not the write worked.
            if (!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch(IOException ex){

                }
            }
        }
        // A photo that could not be written keeps the screen open, with the preview running
        // again for another try.
        if (!saved)
        {
            camera.startPreview();
            return;
        }

        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, filePath);
        activity.finish();
    }
}
