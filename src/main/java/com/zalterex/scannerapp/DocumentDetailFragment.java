/*
 * Shows one scanned document's pages as a reorderable grid and lets the user add pages by camera
 * or gallery, delete, rename, reorder, export or share them as a PDF, and copy or move them to
 * another document. The page order lives in the pages list, which is read from and written to the
 * document directory through FileUtils.readPageList and writePageList; most edits change the list
 * in memory and then save and reload it so the screen and the disk agree. Selection mode keeps the
 * chosen indices in selectedPositions, and the adapter reads them when it binds rows. Copy and
 * move span two screens: the source screen puts files into the static ScanSession and sets a pages
 * mode, and a screen opened for the target document runs MoveFilesTask and then resets the
 * session. The volatile busy flag and the grid's dragging flag force every row to be rebound while
 * the list is being changed.
 */
package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalterex.scanner.R;
import com.zalterex.scannerapp.pdf.CacheUtils;
import com.zalterex.scannerapp.pdf.PdfExporter;
import com.zalterex.scannerapp.pdf.Preferences;
import com.zalterex.scannerapp.ScanSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs the docDir argument (absolute path of the document directory) and reads the optional
 * newDoc and ImageSelectMode arguments; the host activity must be a MainActivity, since several
 * calls cast to it.
 */
public class DocumentDetailFragment extends Fragment {


    private PageAdapter adapter;
    /**
     * Page files in display order. It is null until reloadPages runs, and the adapter shows null
     * as an empty grid. reloadPages swaps in a new list object, so no reference to the old list
     * should be held across a reload.
     */
    private ArrayList<File> pages;
    /**
     * Directory of the document being shown; its name is used as the action bar title and as the
     * PDF file name.
     */
    private File docDir;
    // While set, the adapter rebinds every row instead of reusing bound views
    private volatile boolean busy;

    FloatingActionButton fab, galleryFab;
    DragGridView gridView;
    ImageView fileOperationButton;
    RelativeLayout fileOperationPanel;

    /**
     * True while the user is picking pages; it changes the row dimming, the meaning of a tap and
     * the action bar title.
     */
    volatile boolean selectionMode;
    /**
     * Indices into pages, kept in the order the user picked them. They are only valid while pages
     * keeps its order, so each way out of selection clears this list.
     */
    List<Integer> selectedPositions;
    /**
     * Bar with the rename, delete, select-all, copy and move buttons; it is visible only in
     * selection mode.
     */
    View menuPanel;

    android.support.v7.app.ActionBar actionBar;
    /**
     * Set by onCreateOptionsMenu. resetBrowseMode, prepareFileOperation and the select-all items
     * change its items' visibility, so they need the options menu to exist already.
     */
    Menu menu;

    String title = "";

    /**
     * position is the index this row was last fully bound to; getView compares it with the
     * requested index to skip reloading the image.
     */
    class ViewHolder {
        int position;
        ImageView image;
        ImageView selectMark;
        TextView pageNumber;
    }

    /**
     * Feeds the pages list to the grid; each row shows the page image, its 1-based number and a
     * check mark in selection mode.
     */
    class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object getItem(int position) {
            return pages == null ? null : pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; every item reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row gets a holder attached as its tag and then goes through the full bind
            // below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_detail_grid_item, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                // Row is already bound to this position: only refresh the selection state
                if(holder.position == position && !gridView.dragging && !busy) {
                    if(selectionMode) {
                        holder.image.setAlpha(0.6f);
                        // contains compares by value, so the boxed Integer matches a stored index
                        // with the same number.
                        if(selectedPositions.contains(new Integer(position))) {
                            holder.selectMark.setVisibility(View.VISIBLE);
                        } else {
                            holder.selectMark.setVisibility(View.GONE);
                        }
                    } else {
                        holder.image.setAlpha(1.0f);
                        holder.selectMark.setVisibility(View.GONE);
                    }
                    return view;
                }
            }

            // Full bind: reached for new rows, for a recycled row now showing another index, and
            // whenever a drag or an edit is in progress.
            holder.position = position;
            holder.image = (ImageView) view.findViewById(R.id.docImage);
            holder.pageNumber =  (TextView) view.findViewById(R.id.pageNum);
            holder.selectMark = (ImageView) view.findViewById(R.id.select);
            // Position 0 is labelled "1".
            holder.pageNumber.setText("" + (position + 1));
            if(selectionMode) {
                holder.image.setAlpha(0.6f);
                if(selectedPositions.contains(new Integer(position))) {
                    holder.selectMark.setVisibility(View.VISIBLE);
                } else {
                    holder.selectMark.setVisibility(View.GONE);
                }
            } else {
                holder.image.setAlpha(1.0f);
                holder.selectMark.setVisibility(View.GONE);
            }

            try {
                // Glide is told to skip its in-memory cache, so each bind reads the file again
                // instead of reusing a bitmap kept for that path; fitCenter scales the whole page
                // into the cell.
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                options.skipMemoryCache(true);
                options.fitCenter();

                Glide.with(getContext())
                        .load(pages.get(position).getAbsolutePath())
                        .apply(options)
                        .into(holder.image);

            } catch (Exception e) {
                // A failed load is only logged; the row still shows its number and selection
                // state.
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Returns without doing anything when the camera permission check fails. Otherwise it starts
     * ScannerActivity with start type 1, the backup image folder and the path where the new page
     * should be written, and the result comes back to onActivityResult with request code 2.
     */
    private void startCameraScan() {
        if(!MainActivity.checkCameraPermission(getActivity())) {
            return;
        }

        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        intent.putExtra("ScannerStartType", 1);
        intent.putExtra("KEY_IMGBKP_DIR", MainActivity.getImagesFolder(getActivity()).getAbsolutePath());

        // Pick the first page file name that is not taken yet
        int fileNo = 1;
        // Names fill the first gap: if Page_1, Page_2 and Page_4 exist, the loop stops at i = 3
        // and the new page becomes Page_3.
        File imgFile = new File(docDir, "Page_" + fileNo);
        if(imgFile.exists()) {
            for (int i = 1; ; i++) {
                imgFile = new File(docDir, "Page_" + i);
                if(!imgFile.exists()) {
                    break;
                }
                fileNo = i;
            }
        }

        intent.putExtra("DEST_IMG_FILEPATH", imgFile.getAbsolutePath());
        startActivityForResult(intent, 2);
    }

    /**
     * Same as startCameraScan but with start type 2, and the storage permission is checked instead
     * of the camera permission.
     */
    private void startGalleryScan() {
        if(!MainActivity.checkStoragePermission(getActivity())) {
            return;
        }

        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        intent.putExtra("ScannerStartType", 2);
        intent.putExtra("KEY_IMGBKP_DIR", MainActivity.getImagesFolder(getActivity()).getAbsolutePath());

        // Pick the first page file name that is not taken yet
        int fileNo = 1;
        // Same gap-filling search as in startCameraScan, so both launch paths choose a name that
        // did not exist in docDir when they checked.
        File imgFile = new File(docDir, "Page_" + fileNo);
        if(imgFile.exists()) {
            for (int i = 1; ; i++) {
                imgFile = new File(docDir, "Page_" + i);
                if(!imgFile.exists()) {
                    break;
                }
                fileNo = i;
            }
        }

        intent.putExtra("DEST_IMG_FILEPATH", imgFile.getAbsolutePath());
        startActivityForResult(intent, 2);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frag_detail, container, false);
        gridView = (DragGridView) rootView.findViewById(R.id.gridDetail);
        // The adapter must be attached before reloadPages runs, because reloadPages notifies it.
        adapter = new PageAdapter();
        gridView.setAdapter(adapter);

        menuPanel = rootView.findViewById(R.id.menuPanel);
        final ImageView renameButton = (ImageView) rootView.findViewById(R.id.rename);
        final ImageView deleteButton = (ImageView) rootView.findViewById(R.id.delete);
        final ImageView selectAllButton = (ImageView) rootView.findViewById(R.id.selectAll);
        final ImageView deSelectAllButton = (ImageView) rootView.findViewById(R.id.deSelectAll);
        final ImageView copyButton = (ImageView) rootView.findViewById(R.id.copy);
        final ImageView moveButton = (ImageView) rootView.findViewById(R.id.move);
        ImageView cancelButton = (ImageView) rootView.findViewById(R.id.cancel);
        fileOperationButton = (ImageView) rootView.findViewById(R.id.fileOperation);

        fileOperationPanel = (RelativeLayout) rootView.findViewById(R.id.llFileOperationPanel);
        selectedPositions = new ArrayList<>();

        // Casts the host to MainActivity; any other host throws ClassCastException here.
        actionBar = ((MainActivity)getActivity()).getSupportActionBar();

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCameraScan();
            }
        });

        galleryFab = (FloatingActionButton) rootView.findViewById(R.id.gallery);
        galleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGalleryScan();
            }
        });
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The docDir argument is required: new File with a null path throws
            // NullPointerException.
            docDir = new File(getArguments().getString("docDir"));
            if(docDir != null) {
                reloadPages();
            }

            // For a new document, the scanner is started at once in the mode named by
            // ImageSelectMode ("camera" or "gallery", case ignored).
            boolean newDoc = getArguments().getBoolean("newDoc");
            String originator = getArguments().getString("ImageSelectMode");
            if(newDoc) {
                if ("camera".equalsIgnoreCase(originator)) {
                    startCameraScan();
                    // The mode is blanked in the arguments so that creating the view again, for
                    // example after returning from the page viewer, does not start another scan.
                    getArguments().putString("ImageSelectMode", "");
                } else if ("gallery".equalsIgnoreCase(originator)) {
                    startGalleryScan();
                    getArguments().putString("ImageSelectMode", "");
                }
            }
        }

        // Outside BROWSE mode this screen is the target of a pending copy or move, so the add
        // buttons and the selection bar are hidden and the operation panel is shown instead.
        if ("BROWSE".equalsIgnoreCase(ScanSession.getMode())) {
            actionBar.setTitle(docDir.getName());
            fileOperationPanel.setVisibility(View.GONE);
        } else {
            fileOperationPanel.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
            galleryFab.setVisibility(View.GONE);
            menuPanel.setVisibility(View.GONE);
            // Three files waiting in Copy Pages mode give the title "Copy Pages(3)".
            actionBar.setTitle(ScanSession.getMode() + "(" + ScanSession.files.size() + ")");
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In selection mode a tap toggles that page; otherwise it opens the page viewer at
                // the tapped index.
                if(selectionMode) {
                    if (selectedPositions.contains(position)) {
                        // The boxed Integer makes this List.remove(Object); remove(int) would
                        // remove by index instead, and with only index 5 selected it would throw.
                        selectedPositions.remove(new Integer(position));
                        ((ViewHolder) view.getTag()).selectMark.setVisibility(View.GONE);
                    } else {
                        selectedPositions.add(position);
                        ((ViewHolder) view.getTag()).selectMark.setVisibility(View.VISIBLE);
                    }
                    actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
                } else {
                    Bundle arguments = new Bundle();
                    // The viewer gets the document path and the zero-based index of the tapped
                    // page.
                    arguments.putString("docDir", docDir.getAbsolutePath());
                    arguments.putInt("selPageNo", position);

                    ImagePagerFragment fragment = new ImagePagerFragment();
                    fragment.setArguments(arguments);
                    ((MainActivity)getActivity()).showFragment(fragment, true);
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The first long press starts selection with the pressed page already picked; a
                // long press during selection clears the picks but stays in selection mode.
                if(!selectionMode) {
                    selectedPositions.add(position);
                    enterSelectionMode();
                    ((ViewHolder)view.getTag()).selectMark.setVisibility(View.VISIBLE);
                } else {
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                    actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
                }

                // The drag carries the source position as plain text. The grid's drag listener
                // reports the from/to positions to onDrop.
                ClipData data = ClipData.newPlainText("holder string", String.valueOf(position));
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                // The drag starts in both branches, so any long press can also reorder pages.
                view.startDrag(data, shadowBuilder, null, 0);
                return true;
            }
        });

        gridView.setDragDropListner(new ProgressListener() {

            @Override
            public void onDragStarted() {
                // A drag is marked as in progress here. onDrop clears the flag once the move
                // has been applied.
                gridView.dragging = true;
            }

            @Override
            public void onDrop(int fromPos, int toPos) {
                // Dropping a page on its own cell changes nothing; only the drag flag is reset.
                if (fromPos == toPos) {
                    gridView.dragging = false;
                    return;
                }

                File itemMoved = null;
                try {
                    // Remove, then insert at the target, or append when the target is past the
                    // shortened list. With [A,B,C], moving 0 to 2 leaves [B,C] after the remove,
                    // and since 2 is not below size 2 A is appended, giving [B,C,A]; moving 2 to 0
                    // gives [C,A,B].
                    itemMoved = pages.remove(fromPos);
                    if(itemMoved != null) {
                        if(toPos < pages.size() && toPos >= 0) {
                            pages.add(toPos, itemMoved);
                        } else {
                            pages.add(itemMoved);
                        }
                    }

                    // The new order is held only in memory until savePages runs, in
                    // exitSelectionMode or resetBrowseMode.
                    adapter.notifyDataSetChanged();
                    // dragging is cleared by a posted task, so it stays true until the UI thread
                    // goes back to its message queue after this callback.
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {
                            gridView.dragging = false;
                        }
                    });
                } catch (Exception e) {
                    // If anything fails after the remove, the removed page is put back at the end
                    // of the list, so the page stays in the list.
                    if(itemMoved != null) {
                        pages.add(itemMoved);
                    }
                    e.printStackTrace();
                    return;
                }
            }
        });

        // The root view takes focus so that the key listener below receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only the key release is handled, so one press is acted on once. Outside
                // selection mode false is returned and back works as usual.
                if(event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if(selectionMode) {
                        exitSelectionMode();
                        return true;
                    }
                }
                return false;
            }
        } );

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The files are collected when the button is pressed, before the dialog opens, so
                // the dialog acts on the pages that were selected at that moment.
                final List<File> selectedPaths = new ArrayList<>();
                for(int i = 0; i < selectedPositions.size(); i++) {
                    selectedPaths.add(pages.get(selectedPositions.get(i)));
                }
                // With nothing selected the button does nothing.
                if(selectedPaths.size() > 0) {
                    android.support.v7.app.AlertDialog deleteDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                    deleteDialog.setMessage(getResources().getString(R.string.delete_msg));

                    // The title feature is requested before the dialog is shown, because
                    // Window.requestFeature must come before the content is set.
                    deleteDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The list is changed only if FileUtils.deleteAll returns without
                                // an IOException; on failure a toast is shown and the list stays
                                // as it was.
                                FileUtils.deleteAll(selectedPaths);

                                // Selected slots are first set to null so that the other stored
                                // indices still point at the right pages, and then the nulls are
                                // removed from the end backwards. With five pages and picks [3,1],
                                // index 3 goes first and then index 1, and neither removal shifts
                                // an index still to be checked.
                                for(int j = 0; j < selectedPositions.size(); j++) {
                                    pages.set(selectedPositions.get(j), null);
                                }
                                for(int j = pages.size() - 1; j >= 0; j--) {
                                    if(pages.get(j) == null) {
                                        pages.remove(j);
                                    }
                                }

                                // busy makes the adapter rebind every row, because after the
                                // removals the rows show different files at the same positions.
                                busy = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_LONG).show();
                            }
                            actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
                            dialogInterface.dismiss();
                            // Clearing Glide's memory cache drops bitmaps of the deleted files.
                            Glide.get(getActivity()).clearMemory();
                            // exitSelectionMode writes the shortened list to disk and reads it
                            // back into the grid.
                            exitSelectionMode();

                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                }
                            });
                        }
                    });
                    deleteDialog.show();
                }
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects indices 0 to n-1 in ascending order and swaps the select-all button for
                // the deselect-all button.
                selectedPositions.clear();
                for(int i = 0; i < pages.size(); i++) {
                    selectedPositions.add(new Integer(i));
                }
                adapter.notifyDataSetChanged();
                deSelectAllButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.GONE);
                actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
            }
        });

        deSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the selection but stays in selection mode; the buttons swap back.
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
                deSelectAllButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameSelected();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is set before prepareFileOperation because that method puts the mode
                // into the title.
                ScanSession.setMode("Copy Pages");
                prepareFileOperation();
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanSession.setMode( "Move Pages");
                prepareFileOperation();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the pending files and mode and returns this screen to browsing.
                ScanSession.reset();
                resetBrowseMode();
            }
        });

        fileOperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying or moving whole documents needs a folder as the target, not a document,
                // so only a hint is shown.
                if ("Copy Docs".equalsIgnoreCase(ScanSession.getMode())
                        || "Move Docs".equalsIgnoreCase(ScanSession.getMode())) {
                    Toast.makeText(getActivity(), "Please select Folder", Toast.LENGTH_SHORT).show();
                } else {
                    boolean move = false;
                    if ("Move Pages".equalsIgnoreCase(ScanSession.getMode())) {
                        move = true;
                    }

                    // New File objects are built from each parent and name so the original
                    // locations are still known when the task's callback runs.
                    final ArrayList<File> sourceFiles = new ArrayList<>();
                    for (File fileToMove : ScanSession.files) {
                        sourceFiles.add(new File(fileToMove.getParent(), fileToMove.getName()));
                    }

                    busy = true;
                    // The callback can only read a variable that is effectively final, so the flag
                    // is copied.
                    boolean finalMove = move;
                    // The callback runs when the copy or move task finishes. The new pages are
                    // appended under this document's directory, under the names the task wrote.
                    new MoveFilesTask(getActivity(), docDir.getAbsolutePath(), ScanSession.files, move, new Runnable() {
                        @Override
                        public void run() {
                            // Each target is docDir plus the source file name; /docs/A/Page_2
                            // becomes docDir/Page_2.
                            for (int i = 0; i < ScanSession.files.size(); i++) {
                                File fileToMove = ScanSession.files.get(i);
                                File file = new File(docDir.getAbsolutePath(), fileToMove.getName());
                                // a page moved within this document is listed already
                                if (!pages.contains(file)) {
                                    pages.add(file);
                                }
                            }
                            // Moved pages must also leave the source document's page list
                            if (finalMove && ScanSession.files.size() > 0) {
                                // The source document is taken to be the parent directory of the
                                // first file, and every file is removed from that one page list.
                                File sourceFile = sourceFiles.get(0);
                                File sourceDir = sourceFile.getParentFile();
                                ArrayList<File> currentDocPages = FileUtils.readPageList(sourceDir);

                                for (int j = 0; j < sourceFiles.size(); j++) {
                                    // The match uses File.equals, which compares path names, so
                                    // these paths must be written exactly as readPageList returns
                                    // them.
                                    currentDocPages.remove(sourceFiles.get(j));
                                }

                                try {
                                    FileUtils.writePageList(sourceDir, currentDocPages);
                                } catch (IOException e) {
                                    // A failed write of the source list is only logged.
                                    e.printStackTrace();
                                }
                            }
                            // The session is reset before resetBrowseMode, which saves this
                            // document's extended list and reloads it.
                            ScanSession.reset();
                            Glide.get(getActivity()).clearMemory();
                            resetBrowseMode();

                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                }
                            });
                        }
                    }).execute();
                }
            }
        });

        return rootView;
    }

    /**
     * Renames a single selected page file in place; with zero or several pages selected it only
     * shows a hint.
     */
    void renameSelected() {
        if(selectedPositions.size() > 1) {
            Toast.makeText(getActivity(), "Please select only one document", Toast.LENGTH_SHORT).show();
        } else if(selectedPositions.size() == 0) {
            Toast.makeText(getActivity(), "Please select document", Toast.LENGTH_SHORT).show();
        } else {
            android.support.v7.app.AlertDialog renameDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
            renameDialog.setMessage(getResources().getString(R.string.rename_doc_msg));

            renameDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // The input field is filled in with the page's current file name.
            final EditText input = new EditText(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lp);
            renameDialog.setView(input);

            // The index and file are fixed when the dialog opens; the positive button uses these
            // values.
            final int position = selectedPositions.get(0);
            final File originalFile = pages.get(position);
            input.setText(originalFile.getName());

            renameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitSelectionMode();
                    dialog.dismiss();
                }
            });

            renameDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty name is refused, and the error is shown on the field.
                    if (input.getText().toString().isEmpty()) {
                        input.setError(getString(R.string.rename_empty_msg));
                    } else {
                        // The new file stays in the same directory and takes the name exactly as
                        // typed.
                        File newFile = new File(originalFile.getParent(), input.getText().toString() + "");
                        // An existing file with the new name is never overwritten; the dialog just
                        // closes.
                        if (newFile.exists()) {
                            Toast.makeText(getContext(), getString(R.string.rename_file_exists), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                        } else if (!originalFile.renameTo(newFile)) {
                            // The file keeps its name, and so does its entry in the page list.
                            Toast.makeText(getContext(), getString(R.string.rename_failed), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } else {
                            // The renamed file takes the old one's slot, so the page order is
                            // kept; the list is saved and then read back.
                            pages.set(position, newFile);
                            savePages();

                            // busy forces a full rebind, because the row at this position now
                            // points to a different path.
                            busy = true;
                            reloadPages();
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                }
                            });

                            dialog.dismiss();
                        }
                    }
                }
            });

            renameDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 2) {
            if(resultCode == Activity.RESULT_OK) {
                String imgFilePath;
                File destImgFile;
                // When the result has start type 3, the image path is in IMG_FILEPATH; in every
                // other case it is the DEST_IMG_FILEPATH this fragment chose before launching.
                if(intent.getExtras().getInt("ScannerStartType") == 3) {
                    imgFilePath = intent.getExtras().getString("IMG_FILEPATH");
                    destImgFile = new File(imgFilePath);
                } else {
                    imgFilePath = intent.getExtras().getString("DEST_IMG_FILEPATH");
                    destImgFile = new File(imgFilePath);
                }
                // The new page is appended at the end, then the list is saved and read back so the
                // disk and the grid hold it.
                pages.add(destImgFile);

                CacheUtils.clearCache(getActivity());
                savePages();
                reloadPages();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Without arguments the document is treated as not new, and a cancel does nothing.
                boolean newDoc = getArguments() == null ? false : getArguments().getBoolean("newDoc");
                if(newDoc) {
                    // Scan of a new document was cancelled: undo its creation
                    int docNo = Preferences.getIntPref("PREFKEY_AUTOINCR_DOCNUM", 1, getContext());
                    // The counter is lowered so the next new document gets the number again: a
                    // stored 5 becomes 4. File.delete removes a directory only when it is empty.
                    Preferences.putIntPref("PREFKEY_AUTOINCR_DOCNUM", (docNo - 1), getContext());
                    docDir.delete();
                    // Leaves this screen and goes back to the previous one.
                    getActivity().getSupportFragmentManager().popBackStack();
                    MainActivity.setBackNavigation(false);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating so items added earlier do not stay next to this
        // fragment's items.
        menu.clear();

        inflater.inflate(R.menu.frag_doc_menu, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create_pdf: {
                // This local list hides the field; in selection mode it holds only the picked
                // pages.
                ArrayList<File> pages = this.pages;
                if (selectionMode) {
                    if (selectedPositions.size() == 0) {
                        Toast.makeText(getContext(), "No item selected!", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Pages go into the PDF in the order they were picked: picking index 3 and
                    // then index 1 gives pages 4 then 2.
                    pages = new ArrayList<>();
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        pages.add(this.pages.get(selectedPositions.get(i)));
                    }
                }

                // The PDF is named after the document directory, so a directory "Receipts" gives
                // Receipts.pdf in the PDF folder; sharing uses the same path.
                final File pdfDocument = new File(MainActivity.getPdfFolder(getActivity()), docDir.getName() + ".pdf");
                try {
                    PdfExporter.instance.createPdf(pages, getActivity(), pdfDocument.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Export failures are logged and shown as a toast.
                    Toast.makeText(getContext(), R.string.pdf_failed, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.action_share: {
                ArrayList<File> pages = this.pages;
                if (selectionMode) {
                    if (selectedPositions.size() == 0) {
                        Toast.makeText(getContext(), "No item selected!", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    pages = new ArrayList<>();
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        pages.add(this.pages.get(selectedPositions.get(i)));
                    }
                }
                final File pdfDocument = new File(MainActivity.getPdfFolder(getActivity()), docDir.getName() + ".pdf");
                try {
                    // Share failures are only logged; no message is shown.
                    PdfExporter.instance.sharePdf(pages, getActivity(), pdfDocument.getAbsolutePath(), "share");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.action_select:
                // The menu item toggles selection mode.
                if(selectionMode) {
                    exitSelectionMode();
                } else {
                    enterSelectionMode();
                }
                return true;
            case R.id.action_selectall:
                selectedPositions.clear();
                // No local list is declared in this case, so it selects every index of the field
                // pages.
                for(int i = 0; i < pages.size(); i++) {
                    selectedPositions.add(new Integer(i));
                }
                adapter.notifyDataSetChanged();
                actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
                menu.findItem(R.id.action_selectall).setVisible(false);
                menu.findItem(R.id.action_deselectall).setVisible(true);

                return true;
            case R.id.action_deselectall:
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
                actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
                menu.findItem(R.id.action_selectall).setVisible(true);
                menu.findItem(R.id.action_deselectall).setVisible(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to plain browsing: it restores the add buttons, title and menu items, clears any
     * selection, then saves and reloads the page list.
     */
    void resetBrowseMode() {
        fab.setVisibility(View.VISIBLE);
        galleryFab.setVisibility(View.VISIBLE);
        actionBar.setTitle(docDir.getName());
        fileOperationPanel.setVisibility(View.GONE);
        menu.findItem(R.id.action_share).setVisible(true);
        menu.findItem(R.id.action_create_pdf).setVisible(true);
        menu.findItem(R.id.action_select).setVisible(true);
        menu.findItem(R.id.action_selectall).setVisible(false);
        menu.findItem(R.id.action_deselectall).setVisible(false);
        selectedPositions.clear();
        savePages();
        reloadPages();
    }

    /**
     * Adds the selected files to ScanSession.files and switches this screen to the copy/move
     * layout. The files are appended, so files already pending remain.
     */
    void prepareFileOperation() {
        fab.setVisibility(View.GONE);
        galleryFab.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
        fileOperationPanel.setVisibility(View.VISIBLE);
        // Selection is ended directly rather than through exitSelectionMode, so the page list is
        // neither saved nor reloaded here.
        selectionMode = false;

        for(int i = 0; i < selectedPositions.size(); i++) {
            ScanSession.files.add(pages.get(selectedPositions.get(i)));
        }

        // The title shows the mode and the number of pending files, counting any added earlier.
        actionBar.setTitle(ScanSession.getMode() + "(" + ScanSession.files.size() + ")");
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_create_pdf).setVisible(false);
        menu.findItem(R.id.action_select).setVisible(false);
        menu.findItem(R.id.action_selectall).setVisible(false);
        menu.findItem(R.id.action_deselectall).setVisible(false);
        selectedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The current selection size, which may already be 1 from a long press, is shown as the title.
     */
    void enterSelectionMode() {
        menuPanel.setVisibility(View.VISIBLE);
        fab.setVisibility(View.GONE);
        galleryFab.setVisibility(View.GONE);

        selectionMode = true;
        actionBar.setTitle(selectedPositions.size() + " " + getString(R.string.selected));
    }

    void exitSelectionMode() {
        // The current order, including any drag reorders, is written to disk before it is read
        // back, so the reload keeps those changes.
        selectionMode = false;
        actionBar.setTitle(docDir.getName());
        fab.setVisibility(View.VISIBLE);
        galleryFab.setVisibility(View.VISIBLE);
        selectedPositions.clear();
        menuPanel.setVisibility(View.GONE);
        savePages();
        reloadPages();
    }

    private void reloadPages() {
        // Replaces the list with the order stored for docDir and redraws the grid.
        pages = FileUtils.readPageList(docDir);
        adapter.notifyDataSetChanged();
    }

    private void savePages() {
        try {
            // A failed write is only logged; the in-memory order stays and will not survive a
            // reload.
            FileUtils.writePageList(docDir, pages);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
