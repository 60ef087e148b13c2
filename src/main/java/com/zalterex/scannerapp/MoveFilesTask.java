package com.zalterex.scannerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Copies or moves each file or document folder into destDir under its own name, or the first
 * free name_n where that is taken, off the UI thread, then runs done on the UI thread. The file
 * written takes its source's place in the list.
 */
public class MoveFilesTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final File destDir;
    private final List<File> files;
    private final boolean move;
    private final Runnable done;
    private ProgressDialog progressDialog;

    public MoveFilesTask(Context context, String destDir, List<File> files, boolean move, Runnable done) {
        this.context = context;
        this.destDir = new File(destDir);
        this.files = files;
        this.move = move;
        this.done = done;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // The file keeps its own name in destDir.
            File dest = new File(destDir, file.getName());
            // a file moved to where it already is stays as it is; a copy there takes a free name
            if (move && dest.getAbsoluteFile().equals(file.getAbsoluteFile())) {
                continue;
            }
            // The suffix follows the whole name, extension included: scan.jpg becomes scan.jpg_1,
            // then scan.jpg_2.
            for (int n = 1; dest.exists(); n++) {
                dest = new File(destDir, file.getName() + "_" + n);
            }
            // The list is changed in place, so the caller's list names where each file went.
            files.set(i, dest);
            try {
                // A move tries a rename first; only when that fails does it copy and then delete
                // the source. A copy always copies.
                if (!move || !file.renameTo(dest)) {
                    copy(file, dest);
                    if (move) {
                        FileUtils.deleteAll(Collections.singletonList(file));
                    }
                }
            } catch (IOException e) {
                // An error skips only this file; the rest are still handled.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is closed before done runs, both on the UI thread.
        progressDialog.dismiss();
        done.run();
    }

    private static void copy(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            // Folders are copied depth first, each child under its own name inside dest.
            dest.mkdirs();
            for (File child : source.listFiles()) {
                copy(child, new File(dest, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
