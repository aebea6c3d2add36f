/*
 * Exports a map to a PDF in the device's Downloads folder on a background thread and reports
 * progress and the outcome to a listener on the UI thread. createPdf first counts progress steps
 * from the levels and their labels. It then opens an output stream, a MediaStore entry on Android
 * 10 and later or a plain file before that. Next it writes a cover page, a two-column introduction
 * and, for each level, a rendered map image followed by that level's labels in two columns. Each
 * step calls updateListener with a running count, and at the end processTerminated delivers either
 * success with the file's uri or failure with none.
 */
package com.cytevo.tiledmapmaker.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnProgressListener;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.StandardFonts;
import com.lowagie.text.pdf.MultiColumnText;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class PdfGenerator {

    private static PdfGenerator instance;
    
    /**
     * Creates the shared instance on first use and returns it afterwards; the class keeps no
     * per-export state in fields.
     */
    public static PdfGenerator getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new PdfGenerator();
        return instance;
    }

    /**
     * Returns at once; all work, including stream setup, happens on the new thread, and the caller
     * learns the result only through the listener.
     */
    public void createPdf(final Activity activity, final MapMakerMapFile mapMakerMapFile, final MapMakerTiledMapView mapMakerTiledMapView, final MapMakerOnProgressListener onProgressListener) {

        new Thread(() -> {
            // Declared outside the try block so the catch block can close it.
            OutputStream output = null;
            // Each export keeps its own uri, so two exports on this shared instance do not mix.
            Uri imageUri = null;
            try {
                ArrayList<MapMakerDungeonLevel> levelDataList = mapMakerTiledMapView.getLevelData();
                // Steps 1 to 14 are fixed (fonts, cover, intro); each level adds 3 (image, title,
                // page end) and each label adds 4, matching the increments in the level loop so
                // the last step reaches 100%. Example: levels with 3 and 1 labels give 14 + 2*3 +
                // 4*4 = 36.
                int totalProgress = 14;
                for (MapMakerDungeonLevel level : levelDataList) {
                    //total progress = total level (each level : draw, text intro, full text)
                    totalProgress = totalProgress + 3;//each level for max progress additional
                    // The labels are fetched again in the level loop; the total only matches if
                    // both calls return the same number of labels.
                    ArrayList<MapMakerLabelItem> mapMakerLabelItemList = mapMakerTiledMapView.getLabelListPerLevel(level.id);
                    for (MapMakerLabelItem mapMakerLabelItem : mapMakerLabelItemList) {
                        totalProgress = totalProgress + 4;//each label(title,party,master,prev)
                    }
                }
                //outstream
                String title = mapMakerMapFile.getName();
                if (title == null || title.isEmpty()) {
                    // Without a name, the export is saved as file.pdf.
                    title = "file";
                }

                // On Android 10 and later the PDF goes through MediaStore into Downloads; if
                // insert returns null, requireNonNull throws and the catch block reports failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".pdf");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    output = resolver.openOutputStream((Objects.requireNonNull(imageUri)));
                } else {
                    // Before Android 10 the file is written straight to the public Downloads
                    // directory, replacing any file of the same name.
                    String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                    File file = new File(downloadsPath, title + ".pdf");
                    output = new FileOutputStream(file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    } else {
                        imageUri = Uri.fromFile(file);
                    }
                }

                // A4 page; pageSize keeps its dimensions for scaling the level images later.
                Document document = new Document(PageSize.A4);
                Rectangle pageSize = document.getPageSize();

                // Create Writer for the document
                PdfWriter.getInstance(document, output);

                updateListener(activity, 1, totalProgress, onProgressListener);
                // Six fonts are built up front, each followed by a progress step; the italic,
                // level and text fonts use grey RGB values rather than black.
                Font titleFont = StandardFonts.TIMES.create();
                titleFont.setStyle(Font.BOLD);
                titleFont.setColor(Color.BLACK);
                titleFont.setSize(24);

                updateListener(activity, 2, totalProgress, onProgressListener);
                Font normalFont = StandardFonts.TIMES.create();
                normalFont.setStyle(Font.NORMAL);
                normalFont.setColor(Color.BLACK);
                normalFont.setSize(12);

                updateListener(activity, 3, totalProgress, onProgressListener);
                Font italicFont = StandardFonts.TIMES_ITALIC.create();
                italicFont.setStyle(Font.ITALIC);
                italicFont.setColor(75, 75, 75);
                italicFont.setSize(12);

                updateListener(activity, 4, totalProgress, onProgressListener);
                Font linkFont = StandardFonts.TIMES.create();
                linkFont.setStyle(Font.ITALIC);
                linkFont.setColor(Color.BLUE);
                linkFont.setSize(12);

                updateListener(activity, 5, totalProgress, onProgressListener);
                Font levelFont = StandardFonts.TIMES.create();
                levelFont.setColor(122, 122, 122);
                levelFont.setSize(18);

                updateListener(activity, 6, totalProgress, onProgressListener);
                Font textFont = StandardFonts.TIMES.create();
                textFont.setColor(122, 122, 122);
                textFont.setSize(16);

                updateListener(activity, 7, totalProgress, onProgressListener);

                Phrase head = new Phrase(title);
                // The header repeats the title on the pages; it is set before open() so that it
                // also applies to the first page.
                HeaderFooter header = new HeaderFooter(head, false);
                header.setAlignment(Paragraph.ALIGN_CENTER);
                document.setHeader(header);

                document.open();
                document.setMargins(20, 20, 20, 20);

                updateListener(activity, 8, totalProgress, onProgressListener);
                Paragraph spacer = new Paragraph();
                spacer.setAlignment(Paragraph.ALIGN_CENTER);

                // The blank lines, set in the 24-point title font, push the title down the cover
                // page.
                Chunk blankLines = new Chunk("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
                blankLines.setFont(titleFont);
                spacer.add(blankLines);
                document.add(spacer);

                //1.title
                updateListener(activity, 9, totalProgress, onProgressListener);
                Paragraph chapterTitle = new Paragraph();
                chapterTitle.setAlignment(Paragraph.ALIGN_CENTER);
                Chunk pTitle = new Chunk(title + "\n");
                pTitle.setFont(titleFont);
                chapterTitle.add(pTitle);
                document.add(chapterTitle);

                //2.author
                updateListener(activity, 10, totalProgress, onProgressListener);
                Paragraph p00 = new Paragraph();
                String authorCredit = activity.getString(R.string.adv_map_maker_created_from);
                p00.setAlignment(Paragraph.ALIGN_CENTER);
                String author = mapMakerMapFile.getAuthor();
                if (author == null || author.isEmpty()) {
                    author = " ";
                }
                // **AZA** in the localized credit string is replaced by the author; an empty or
                // missing author becomes a space so the placeholder does not show.
                authorCredit = authorCredit.replace("**AZA**", author);
                Chunk c00 = new Chunk(authorCredit);
                c00.setFont(normalFont);
                p00.add(c00);
                document.add(p00);
                // Also records the author, or the fallback space, in the PDF metadata.
                document.addAuthor(author);
                // spacer is added a second time to repeat the same vertical gap before the app
                // credit.
                document.add(spacer);

                //3.app credit and store link
                updateListener(activity, 11, totalProgress, onProgressListener);

                ApplicationInfo applicationInfo = activity.getApplicationInfo();
                int stringId = applicationInfo.labelRes;
                // Apps whose label is a literal rather than a string resource have labelRes 0, so
                // the raw nonLocalizedLabel is used.
                String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : activity.getString(stringId);
                String appCredit = activity.getString(R.string.adv_map_maker_created_with);

                // **APP** in the credit string is replaced by the app's name.
                appCredit = appCredit.replace("**APP**", appName);

                Chunk c0 = new Chunk(appCredit);
                c0.setFont(normalFont);
                Paragraph p0 = new Paragraph(c0);

                String appNameLink = activity.getString(R.string.adv_map_maker_get_it_here);
                Chunk c0Link = new Chunk(" " + appNameLink);
                // The link chunk points at the store page for the running app's package name.
                c0Link.setAnchor("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                c0Link.setFont(linkFont);
                p0.add(c0Link);
                p0.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(p0);
                // Ends the cover page so the introduction starts on a new one.
                document.newPage();

                //4.introduction
                updateListener(activity, 12, totalProgress, onProgressListener);
                String intro = activity.getString(R.string.adv_map_maker_introduction);
                Chunk cIntro = new Chunk(intro);
                cIntro.setFont(textFont);
                Paragraph pIntro = new Paragraph();
                pIntro.add(cIntro);

                // The map's long description follows the introduction heading, indented 10 points;
                // an empty one becomes a space.
                String longDesc = mapMakerMapFile.getLongDesc();
                if (longDesc == null || longDesc.isEmpty()) {
                    longDesc = " ";
                }
                Chunk cLongDesc = new Chunk(longDesc);
                cLongDesc.setFont(normalFont);
                Paragraph pLongDesc = new Paragraph();
                pLongDesc.add(cLongDesc);
                pLongDesc.setIndentationLeft(10);

                updateListener(activity, 13, totalProgress, onProgressListener);
                MultiColumnText introColumns = new MultiColumnText();
                // Two columns between the page margins with a 20-point gutter; MultiColumnText
                // carries the text onto further pages if it overflows.
                introColumns.addRegularColumns(document.left(), document.right(), 20,2);
                introColumns.addElement(pIntro);
                introColumns.addElement(pLongDesc);

                document.add(introColumns);
                document.newPage();

                // Resumes at 14, the last fixed step, so the per-level increments add up to
                // totalProgress.
                int currentProgress = 14;
                updateListener(activity, currentProgress, totalProgress, onProgressListener);

                //level synopsis
                for (MapMakerDungeonLevel level : levelDataList) {

                    //draw view
                    // drawToBitmap runs on the UI thread. This thread waits until it has returned.
                    final Bitmap[] pic = new Bitmap[1];
                    final CountDownLatch drawn = new CountDownLatch(1);
                    // The finally block counts down even if drawToBitmap throws, so await cannot
                    // hang; the exception itself surfaces on the UI thread, not in this thread's
                    // catch.
                    activity.runOnUiThread(() -> {
                        try {
                            pic[0] = mapMakerTiledMapView.drawToBitmap(activity, level, false);
                        } finally {
                            drawn.countDown();
                        }
                    });
                    // Blocks this worker until the bitmap is ready; an interrupt throws and is
                    // handled by the outer catch.
                    drawn.await();

                    //save image to stream
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100. The bitmap is recycled right after encoding; a level
                    // drawn to no bitmap fails the export.
                    pic[0].compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    pic[0].recycle();
                    Image imgPdf = Image.getInstance(stream.toByteArray());
                    // Fits the image within the full A4 page size, keeping its aspect ratio.
                    imgPdf.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
                    imgPdf.setAlignment(Image.ALIGN_CENTER);
                    document.add(imgPdf);
                    stream.close();
                    currentProgress += 1;
                    updateListener(activity, currentProgress, totalProgress, onProgressListener);

                    //5.PER LEVEL
                    //level synopsis
                    MultiColumnText allContent = new MultiColumnText();
                    allContent.addRegularColumns(document.left(), document.right(), 20,2);

                    Paragraph levelTitle = new Paragraph();
                    levelTitle.setFont(levelFont);
                    // Blank lines around the level name separate it from the map image above and
                    // the labels below.
                    Chunk levelTitleChunk = new Chunk("\n" + level.name + "\n\n\n");
                    levelTitleChunk.setFont(levelFont);

                    levelTitle.add(levelTitleChunk);
                    allContent.addElement(levelTitle);

                    currentProgress += 1;
                    updateListener(activity, currentProgress, totalProgress, onProgressListener);

                    ArrayList<MapMakerLabelItem> mapMakerLabelItemList = mapMakerTiledMapView.getLabelListPerLevel(level.id);
                    // For each label, a heading of the form id then title (e.g. "3. Cave"), grey
                    // italic party text and master text are added to the columns in that order,
                    // with four progress steps.
                    for (MapMakerLabelItem mapMakerLabelItem : mapMakerLabelItemList) {
                        Paragraph labelTitle = new Paragraph();
                        labelTitle.setFont(textFont);
                        //draw title
                        Chunk cTitle = new Chunk(mapMakerLabelItem.id + ". " + mapMakerLabelItem.title);
                        cTitle.setFont(textFont);
                        labelTitle.add(cTitle);
                        currentProgress += 1;
                        updateListener(activity, currentProgress, totalProgress, onProgressListener);

                        //party
                        Chunk cParty = new Chunk(mapMakerLabelItem.partyDesc + "\n\n");
                        cParty.setFont(italicFont);
                        Paragraph pParty = new Paragraph();
                        pParty.setIndentationLeft(10);
                        pParty.add(cParty);
                        currentProgress += 1;
                        updateListener(activity, currentProgress, totalProgress, onProgressListener);

                        //master
                        String vMaster = mapMakerLabelItem.masterDesc;
                        if (vMaster == null || vMaster.isEmpty()) {
                            vMaster = " ";
                        }
                        // Empty master text becomes a space, then two newlines are added so
                        // consecutive labels stay apart.
                        vMaster = vMaster + "\n\n";
                        Chunk cMaster = new Chunk(vMaster);
                        cMaster.setFont(normalFont);
                        Paragraph pMaster = new Paragraph();
                        pMaster.setIndentationLeft(10);
                        pMaster.add(cMaster);
                        currentProgress += 1;
                        updateListener(activity, currentProgress, totalProgress, onProgressListener);


                        //all has been set
                        allContent.addElement(labelTitle);
                        allContent.addElement(pParty);
                        allContent.addElement(pMaster);

                        currentProgress += 1;
                        updateListener(activity, currentProgress, totalProgress, onProgressListener);

                    }

                    //create page
                    document.add(allContent);

                    // Each level's labels end the page, so the next level's image starts on a
                    // fresh one.
                    document.newPage();
                    currentProgress += 1;
                    updateListener(activity, currentProgress, totalProgress, onProgressListener);
                }

                // close the document
                document.close();
                // The stream is closed after document.close() has written the PDF; the success
                // callback below runs only once both return.
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The stream is closed and the unfinished download entry removed.
                try {
                    // Cleanup errors are swallowed so the failure callback below still runs.
                    if (output != null) output.close();
                    if (imageUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.getContentResolver().delete(imageUri, null, null);
                } catch (Exception ignore) {
                }
                processTerminated(activity, false, null, onProgressListener);
                return;
            }

            processTerminated(activity, true, imageUri, onProgressListener);
        }).start();
    }

    /**
     * Delivers the outcome on the UI thread; nothing is sent when the listener or activity is null
     * or the activity is finishing, so a closed screen hears neither success nor failure.
     */
    private void processTerminated(Activity activity, boolean result, Uri uri, MapMakerOnProgressListener listener) {
        if (listener != null && activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> listener.onProgressComplete(result, uri));
        }
    }

    /**
     * Turns a step count into a whole percentage by truncating: step 7 of 36 gives 19.4, posted as
     * 19. Each call posts a separate UI-thread task, under the same skip rules as
     * processTerminated.
     */
    private void updateListener(Activity activity, int progress, int total, MapMakerOnProgressListener listener) {
        if (listener != null && activity != null && !activity.isFinishing()) {
            float percentage = progress / ((float) total) * 100F;
            int newProgress = (int) percentage;
            activity.runOnUiThread(() -> listener.onProgress(newProgress));
        }
    }

}
