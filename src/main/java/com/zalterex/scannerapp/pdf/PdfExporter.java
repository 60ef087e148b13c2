package com.zalterex.scannerapp.pdf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelveno.core.model.common.Rectangle;
import com.pelveno.core.model.Document;
import com.pelveno.core.model.Page;
import com.pelveno.core.model.font.StandardFont;
import com.pelveno.core.model.PageContentStream;
import com.pelveno.util.ResourceLoader;
import com.zalterex.scanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PdfExporter class creates a PDF file from all the given images.
 * The images are scaled to fit to the size of the page and are centered.
 */
public class PdfExporter {
    public static PdfExporter instance = new PdfExporter();

    /**
     * create a new page in the document which contains the given image
     *
     * @param context is used to read the app name for the footer
     * @param doc     is the Document which has the pages
     * @param page    is the page we are working now
     * @param fileObj is the File attached to that page
     */
    public static void addImagePage(Context context, Document doc, Page page, File fileObj) {
        try {
            PageContentStream contentStream = new PageContentStream(doc, page);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            FileInputStream fis = null;
            try {
                // Only the bounds are decoded, so no pixel memory is allocated; outWidth and
                // outHeight are all that is needed for scaling.
                fis = new FileInputStream(fileObj);
                BitmapFactory.decodeStream(fis, null, bounds);
            } catch (FileNotFoundException ex) {
            } finally {
                try {
                    // If the file was not found, fis is still null here, and the
                    // NullPointerException is swallowed by the catch below.
                    fis.close();
                } catch (Exception ex) {
                }
            }
            // fit the image into the page with a 40pt margin, keeping its aspect ratio
            int w = (int) Rectangle.A4.getWidth() - 40;
            // Height follows from the page width minus 40 and the image's aspect ratio; for a
            // 1000x2000 image and w = 555, h = 1110.
            int h = (int) (((double) w / bounds.outWidth) * bounds.outHeight);
            // If the width-fitted image is too tall, fit the height instead and scale the width
            // down by the same factor, so the image never exceeds the page.
            if (h > (int) Rectangle.A4.getHeight() - 40) {
                h = (int) Rectangle.A4.getHeight() - 40;
                double scaleFactor = ((double) h / (double) bounds.outHeight);
                w = (int) (bounds.outWidth * scaleFactor);
            }

            // A new stream is opened here because the one used for the bounds was already consumed
            // and closed. The x and y offsets center the image on the page.
            contentStream.drawImage(com.pelveno.image.bitmap.BitmapImageReader.createImage(doc, new FileInputStream(fileObj)), (int) Rectangle.A4.getWidth() / 2 - w / 2, (int) Rectangle.A4.getHeight() / 2 - h / 2, w, h);
            contentStream.beginText();

            // The footer is drawn after the image in black 8pt text near the bottom-left corner,
            // so it is painted over the image.
            contentStream.setNonStrokingColor(0, 0, 0);
            contentStream.setFont(StandardFont.HELVETICA, 8.0F);
            contentStream.newLineAtOffset(0.0F, 2.0F);
            contentStream.showText("Scanned by " + context.getString(R.string.app_name));
            contentStream.endText();
            contentStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * create a new PDF file in the given location (output file) and add all the new images to it
     *
     * @param imagesList is a list containing all the files to add
     * @param context    is used to read the app name for the page footers
     * @param output     is a String containing the path of the output file
     * @throws IOException
     */
    public static void createPdf(ArrayList<File> imagesList, Context context, String output) throws IOException {
        Document document = new Document();
        int count = 1;
        // Each image gets its own page; a failure on one image is logged and skipped, so the
        // document may hold fewer pages than the list.
        for (int i = 0; i < imagesList.size(); i++) {
            try {
                Page currentPage = new Page(Rectangle.A4);
                document.addPage(currentPage);
                addImagePage(context, document, currentPage, imagesList.get(i));
                count++;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The document is written even if some or all pages failed; an empty list still produces
        // an output file.
        try {
            document.save(output);
        } finally {
            document.close();
        }
    }

    /**
     * Checks if the app may write to external storage and requests the permission if not
     *
     * @param activity is used to check and request the permission
     * @return true if the needed permission was granted
     */
    public static boolean checkStoragePermission(Activity activity) {
        // Runtime permission checks only exist from API 23; below that the manifest grant is
        // enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so this returns false at once and the caller must
                // retry after the user answers.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * create the PDF file at the given path and open it using an external viewer
     *
     * @param imagesList is a list containing all the files to add
     * @param activity   is used to show progress and start the viewer
     * @param output     is the path of the PDF file
     */
    public void openPdf(ArrayList<File> imagesList, Activity activity, String output) {
        // Without permission nothing happens; the user has to trigger the export again after
        // granting it.
        if (checkStoragePermission(activity)) {
            AsyncTask<Void, Void, Void> pdfTask = new AsyncTask<Void, Void, Void>() {
                ProgressDialog progressDialog;
                boolean failed;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Generating PDF...");
                    progressDialog.show();
                }

                protected Void doInBackground(Void... params) {
                    try {
                        // This initialization runs before the document is built, on the background
                        // thread.
                        ResourceLoader.init(activity.getApplicationContext());
                        createPdf(imagesList, activity, output);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        failed = true;
                    }
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();
                    // a file that was not written is neither opened nor shared
                    if (failed) {
                        Toast.makeText(activity, R.string.pdf_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The MIME type is guessed from the file extension, falling back to any type
                    // so a viewer can still be chosen.
                    String outputExtenstion = MimeTypeMap
                            .getFileExtensionFromUrl(output);
                    String mimType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(outputExtenstion);

                    if (mimType == null) {
                        mimType = "*/*";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(output);
                    Uri uri;
                    // Newer versions expose the file through the app's FileProvider, whose
                    // authority must match the manifest entry.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK);


                    // Grants the receiving app read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, mimType);

                    try {
                        // If no app can open the file, the failure is ignored silently.
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    }

                }
            };
            pdfTask.execute();
        }
    }

    /**
     * Share the PDF file using an external app
     *
     * @param imagesList is a list containing all the files to add
     * @param activity   is used to show progress and start the chooser
     * @param path       is the path of the PDF file
     * @param type       "Email" shares it as a message, anything else as a PDF
     */
    public void sharePdf(final ArrayList<File> imagesList, final Activity activity, final String path, final String type) {
        if (checkStoragePermission(activity)) {
            AsyncTask<Void, Void, Void> pdfTask = new AsyncTask<Void, Void, Void>() {
                ProgressDialog progressDialog;
                boolean failed;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        ResourceLoader.init(activity.getApplicationContext());
                        createPdf(imagesList, activity, path);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        failed = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();
                    // a file that was not written is neither opened nor shared
                    if (failed) {
                        Toast.makeText(activity, R.string.pdf_failed, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String mimType;
                    // Any type other than "Email", compared ignoring case, shares as a PDF.
                    if (type.equalsIgnoreCase("Email")) {
                        mimType = "message/rfc822";
                    } else {
                        mimType = "application/pdf";
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                    share.setType(mimType);
                    share.putExtra(Intent.EXTRA_SUBJECT,
                            activity.getResources().getString(
                                    R.string.share_app_subject));
                    share.putExtra(
                            Intent.EXTRA_TEXT,
                            activity.getResources().getString(
                                    R.string.share_app_text)
                                    + " \nhttps://play.google.com/store/apps/details?id="
                                    + appPackageName);
                    File file = new File(path);
                    Uri uri;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        // Uses the same FileProvider authority as openPdf.
                        uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    share.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK);


                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // Unlike openPdf, this start is not guarded, so a missing chooser target would
                    // throw.
                    activity.startActivity(Intent.createChooser(share, activity
                            .getResources().getString(R.string.share_result)));
                }
            };
            pdfTask.execute();
        }
    }
}
