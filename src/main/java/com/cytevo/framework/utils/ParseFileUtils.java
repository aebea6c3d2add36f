/*
 * Uploads files to the Parse backend and reports each stage through listener callbacks. Image URIs
 * are first decoded into a downsampled PNG thumbnail and uploaded. On success the full image is
 * re-read, re-encoded as JPEG and uploaded. Other URIs are read whole and uploaded as they are,
 * and saveImageData and saveFileData upload bytes the caller already holds. When an attachment is
 * requested, the uploaded files are linked in a new Attachments object that ParseUtils pins and
 * saves. Each upload checks connectivity through Utils before it starts, and every ParseFile name
 * passes through cleanFileName.
 */
package com.cytevo.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ParseFileUtils {

    /**
     * Width and height bound, in pixels, that calculateInSampleSize uses to choose how much the
     * thumbnail decode is reduced.
     */
    private int THUMBSIZE = 512;

    private ParseFileUtils(){

    }

    /**
     * Returns a new instance on each call rather than a shared one; the only field never changes,
     * so every instance behaves the same.
     */
    public static ParseFileUtils getInstance(){
        return new ParseFileUtils();
    }

    public void saveFile(Context context, ParseObject parent, Uri uri,
                         String setting, boolean isImage, final HashMap<String, Object> extrasTransport, final OnSaveFileListener saveListener, boolean pinToQuery){
        // This public overload takes setting before isImage, while the private saveFile takes
        // isImage first. Passing false for saveAttachment means only the file uploads happen and
        // no Attachments object is created.
        saveFile(context, parent, uri, isImage, setting, extrasTransport, saveListener, false, pinToQuery);
    }

    public void saveFileWithAttachment(Context context, ParseObject parentObject, final Uri uri, String setting,
                                       boolean isImage, final HashMap<String, Object> extrasTransport, final OnSaveFileListener saveListener, boolean pinToQuery){
        // Same flow as saveFile but with saveAttachment true, so an Attachments record linking the
        // uploaded files is built and saved once the final upload succeeds.
        saveFile(context, parentObject, uri, isImage, setting, extrasTransport, saveListener, true, pinToQuery);
    }

    public void saveImageData(Context context, String fileDescription, byte[] imageByteArray, boolean isJPEG,
                              final HashMap<String, Object> extrasTransport, final OnSaveFileListener saveListener, boolean pinToQuery){
        // The bytes are uploaded unchanged; isJPEG only selects the content type, so the caller
        // must supply data already in that format.
        final ParseFile file = new ParseFile(cleanFileName(fileDescription), imageByteArray, isJPEG ? "image/jpeg" : "image/png");
        // When offline, no upload is attempted and only onSavedErrorOffline fires.
        if(Utils.getInstance().isOnline(context)){
            // The cast fixes the lambda's target type as SaveCallback, so it receives the save's
            // ParseException, which is null on success.
            file.saveInBackground((SaveCallback) e -> {
                if(e != null){
                    if(saveListener != null){
                        saveListener.onSavedError(e, extrasTransport);
                    }

                    // The listener is told first; handleExceptions only prints the stack trace.
                    handleExceptions(e);
                } else {
                    if(saveListener != null){
                        saveListener.onSavedCorrectly(file, extrasTransport);
                    }
                }
            });
        } else {
            if(saveListener != null){
                saveListener.onSavedErrorOffline(extrasTransport);
            }
        }
    }

    /**
     * Save file without thumb in case of non image files
     * @param context the current context
     * @param parent the parent object, can be null
     * @param uri the uri to save
     * @param isImage if is image or not
     * @param extrasTransport extras data
     * @param saveListener the save listener
     * @param pinToQuery pin the transaction query
     */
    private void saveFile(Context context, final ParseObject parent, final Uri uri, final boolean isImage,
                          final String setting, final HashMap<String, Object> extrasTransport, final OnSaveFileListener saveListener, final boolean saveAttachment, boolean pinToQuery){
        // Image path: up to three saves in sequence, each started only from the previous one's
        // success callback: thumbnail, full image, then the attachment if requested.
        if(isImage){
            // A null result covers unreadable URIs, data that is not an image and decode failures
            // such as running out of memory, all of which are reported as onSavedErrorUnknown.
            final Bitmap b = getSampleBitmapFromFile(context, uri, THUMBSIZE, THUMBSIZE);

            if(b == null){
                if(saveListener != null){
                    saveListener.onSavedErrorUnknown(extrasTransport);
                }

                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so a quality of 100 has no effect; the thumbnail is stored as
            // image/png under the same cleaned name as the full file.
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            final ParseFile file = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, uri)), byteArray, "image/png");

            // Connectivity is checked once here; the full-image upload and the attachment save
            // that follow run later without checking again.
            if(Utils.getInstance().isOnline(context)){
                file.saveInBackground((SaveCallback) e -> {
                    if(e != null){
                        if(saveListener != null){
                            // A failed thumbnail upload ends the flow, and the full image is never
                            // read or uploaded.
                            saveListener.onSavedThumbError(e, extrasTransport);
                        }

                        handleExceptions(e);
                    } else {
                        if(saveListener != null){
                            // Thumbnail success is reported before the full image is read, so
                            // listeners get onSavedThumbCorrectly and afterwards either
                            // onSavedCorrectly or onSavedError.
                            saveListener.onSavedThumbCorrectly(file, extrasTransport);
                        }

                        // The URI is opened a second time because getSampleBitmapFromFile consumed
                        // and closed its own streams. This decode uses no sampling, and
                        // try-with-resources closes the stream once the bytes are in memory,
                        // before the asynchronous upload runs.
                        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
                            // Re-encoding as JPEG at quality 90 means the uploaded file is not the
                            // source bytes; JPEG has no alpha channel, so any transparency in the
                            // source is lost.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fullStream);
                            byte[] fullByteArray = fullStream.toByteArray();
                            final ParseFile fullFile = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, uri)), fullByteArray, "image/jpeg");
                            fullFile.saveInBackground((SaveCallback) e1 -> {
                                if(e1 != null){
                                    if(saveListener != null){
                                        saveListener.onSavedError(e1, extrasTransport);
                                    }

                                    handleExceptions(e1);
                                } else {
                                    if(saveListener != null){
                                        saveListener.onSavedCorrectly(fullFile, extrasTransport);
                                    }

                                    // Both the thumbnail and the full file are passed to the
                                    // attachment. The stored name is the raw name from Utils, not
                                    // the cleaned name used for the ParseFile.
                                    if(saveAttachment){
                                        saveAttachment(context,
                                                parent,
                                                isImage,
                                                setting,
                                                file,
                                                fullFile,
                                                extrasTransport, Utils.getInstance().getFileName(context, uri),
                                                saveListener,
                                                pinToQuery);
                                    }
                                }
                            });
                        } catch (IOException e1) {
                            // Only an IOException from opening, reading or closing the URI stream
                            // lands here. It goes to onSavedError without handleExceptions, which
                            // accepts only ParseException.
                            if(saveListener != null){
                                saveListener.onSavedError(e1, extrasTransport);
                            }
                        }

                    }
                });
            } else {
                if(saveListener != null){
                    saveListener.onSavedErrorOffline(extrasTransport);
                }
            }
        } else {
            // Non-image path: the file content is uploaded as read, with no thumbnail.
            if(Utils.getInstance().isOnline(context)){
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    // The whole stream is copied into memory in chunks of up to 1024 bytes. Each
                    // write uses len, so a short last chunk adds no stale bytes; a 2500-byte file
                    // may take reads of 1024, 1024 and 452 before read returns -1.
                    byte[] buffer = new byte[bufferSize];

                    int len = 0;
                    while ((len = stream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }

                    // No content type is given here, unlike the image paths.
                    final ParseFile file = new ParseFile(cleanFileName(Utils.getInstance().getFileName(context, uri)), byteBuffer.toByteArray());
                    file.saveInBackground((SaveCallback) e1 -> {
                        if(e1 != null){
                            if(saveListener != null){
                                saveListener.onSavedError(e1, extrasTransport);
                            }

                            handleExceptions(e1);
                        } else {
                            if(saveListener != null){
                                saveListener.onSavedCorrectly(file, extrasTransport);
                            }

                            // thumb is passed as null for non-images, so saveAttachment leaves the
                            // Thumb column unset.
                            if(saveAttachment){
                                saveAttachment(context,
                                        parent,
                                        isImage,
                                        setting,
                                        null,
                                        file,
                                        extrasTransport, Utils.getInstance().getFileName(context, uri),
                                        saveListener,
                                        pinToQuery);
                            }
                        }
                    });
                } catch (IOException e) {
                    if(saveListener != null){
                        saveListener.onSavedError(e, extrasTransport);
                    }
                }
            } else {
                if(saveListener != null){
                    saveListener.onSavedErrorOffline(extrasTransport);
                }
            }
        }
    }

    /**
     * Save a file specified in byte array
     * @param context the current context
     * @param bytes the byte array
     * @param filename the file name
     * @param saveListener the save listener
     */
    public void saveFileData(Context context, byte[] bytes, String filename, final OnSaveFileDataListener saveListener){
        saveFileData(context, bytes, null, filename, saveListener);
    }

    /**
     * Save a file specified in byte array
     * @param context the current context
     * @param bytes the byte array
     * @param filename the file name
     * @param saveListener the save listener
     */
    public void saveFileData(Context context, byte[] bytes, final HashMap<String, Object> extras, String filename, final OnSaveFileDataListener saveListener){
        // extras may be null, as the shorter overload passes, and it is handed back untouched in
        // every callback.
        if(Utils.getInstance().isOnline(context)){
            final ParseFile file = new ParseFile(cleanFileName(filename), bytes);
            file.saveInBackground((SaveCallback) e1 -> {
                if(e1 != null){
                    if(saveListener != null){
                        saveListener.onSavedError(e1, extras);
                    }

                    handleExceptions(e1);
                } else {
                    if(saveListener != null){
                        saveListener.onSavedCorrectly(file, extras);
                    }
                }
            });
        } else {
            if(saveListener != null){
               saveListener.onSavedErrorOffline(extras);
            }
        }
    }

    /**
     * Every character other than an ASCII letter, digit, dot or hyphen becomes an underscore, one
     * for one, so "my photo (1).jpg" becomes "my_photo__1_.jpg". The name must be non-null.
     */
    private String cleanFileName(String rawFileName){
        return rawFileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
    }

    /**
     * Save in attachments
     * @param context the current context
     * @param parent the parent object, can be null
     * @param isImage if is image or not
     * @param thumb the thumbnail file, can be null
     * @param original the original file
     */
    private void saveAttachment(final Context context,
                                final ParseObject parent,
                                final boolean isImage,
                                final String setting,
                                final ParseFile thumb,
                                final ParseFile original,
                                final HashMap<String, Object> extrasTransport,
                                final String filename,
                                final OnSaveFileListener saveListener,
                                boolean pinToQuery){
        // Parent and Owner hold objectId strings rather than pointers, so the parent needs an
        // objectId for the link to be set. Owner requires a logged-in ParseUser, since
        // getCurrentUser() is used without a check. Type is "Image" or an empty string.
        final ParseObject attachment = new ParseObject("Attachments");
        if(parent != null) attachment.put("Parent", parent.getObjectId());
        attachment.put("Type", isImage ? "Image" : "");
        attachment.put("Setting", setting);

        if(thumb != null){
            attachment.put("Thumb", thumb);
        }

        attachment.put("File", original);
        attachment.put("FileName", filename);
        attachment.put("Owner", ParseUser.getCurrentUser().getObjectId());

        // onBeforeSave runs synchronously before the save, letting the listener add or change
        // fields on the attachment.
        if(saveListener != null){
            saveListener.onBeforeSave(attachment, extrasTransport);
        }

        // Saving and pinning are handed to ParseUtils, and its three outcomes map onto the
        // listener with the isPinned flag dropped. A connection error here is reported through the
        // same onSavedErrorOffline used for failed uploads.
        ParseUtils.getInstance().PinAndSave(context, attachment, extrasTransport, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> extras, boolean isPinned) {
                if(saveListener != null){
                    saveListener.onSavedAttachmentCorrectly(attachment, extras);
                }
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> extras, boolean isPinned) {
                if(saveListener != null){
                    saveListener.onSavedAttachmentError(e, extras);
                }
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> extras) {
                if(saveListener != null){
                    saveListener.onSavedErrorOffline(extras);
                }
            }
        }, pinToQuery);
    }

    /**
     * Callbacks for saveFile, saveFileWithAttachment and saveImageData. A successful image upload
     * with an attachment fires onSavedThumbCorrectly, onSavedCorrectly, onBeforeSave and
     * onSavedAttachmentCorrectly in that order. onSavedErrorUnknown fires only when the thumbnail
     * bitmap cannot be decoded.
     */
    public interface OnSaveFileListener {
        void onSavedCorrectly(ParseFile file, HashMap<String, Object> extrasTransport);
        void onSavedError(Exception e, HashMap<String, Object> extrasTransport);
        void onSavedErrorOffline(HashMap<String, Object> extrasTransport);
        void onSavedErrorUnknown(HashMap<String, Object> extrasTransport);
        void onSavedThumbCorrectly(ParseFile thumb, HashMap<String, Object> extrasTransport);
        void onSavedThumbError(Exception e, HashMap<String, Object> extrasTransport);
        void onSavedAttachmentCorrectly(ParseObject attached, HashMap<String, Object> extrasTransport);
        void onSavedAttachmentError(ParseException e, HashMap<String, Object> extrasTransport);
        void onBeforeSave(ParseObject attachment, HashMap<String, Object> extrasTransport);
    }

    /**
     * Callbacks for both saveFileData overloads, each receiving the extras map that was passed in.
     */
    public interface OnSaveFileDataListener {
        void onSavedCorrectly(ParseFile file, HashMap<String, Object> extrasTransport);
        void onSavedError(Exception e, HashMap<String, Object> extrasTransport);
        void onSavedErrorOffline(HashMap<String, Object> extrasTransport);
        void onSavedErrorUnknown(HashMap<String, Object> extrasTransport);
    }


    /**
     * Two-pass decode: the first pass, with inJustDecodeBounds, only fills in the image
     * dimensions. The URI is then reopened, because the first stream has been consumed, and
     * decoded with the computed sample size.
     */
    private Bitmap getSampleBitmapFromFile(Context context, Uri uri, int reqWidth, int reqHeight){
        try{
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Calculate inSampleSize
            int insample = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = insample;
            sampleOptions.inJustDecodeBounds = false;
            InputStream newInputStream = context.getContentResolver().openInputStream(uri);
            Bitmap sampleBitmap = BitmapFactory.decodeStream(newInputStream, null, sampleOptions);
            newInputStream.close();

            return sampleBitmap;
        } catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }

    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within the bound on both sides keeps inSampleSize 1, so a 400x300 image decodes
        // at full size.
        if (height > reqHeight || width > reqWidth) {
            // Rounded ratios: e.g. 2048x1536 against 512x512 gives 4 and 3; the smaller, 3, keeps
            // both sides at or above the target. The decoder rounds it down to a power of two, so
            // this image decodes at 1024x768.
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // A very narrow image such as 100 wide by 2000 high gives ratios 4 and 0, and 0 is chosen.
        // The decoder treats any value at or below 1 as 1, so such an image decodes at full size.
        return inSampleSize;
    }

    /**
     * Only prints the stack trace. Callers invoke it after notifying the listener, and it never
     * changes the control flow.
     */
    private void handleExceptions(ParseException e){
        e.printStackTrace();
    }
}
