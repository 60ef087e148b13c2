/*
 * Shows the subdirectories of currentDir as a grid, or as a list depending on the static viewMode,
 * and routes each tap. A directory that holds the .__FolderPropFileName.prop marker is a folder
 * and opens another DocBrowserFragment; any other directory is a document and opens in
 * DocumentDetailFragment. A long press or the select menu item enters selection mode, where
 * selectedPositions holds indexes into files and the bottom panel can share, merge, rename,
 * delete, copy or move documents. Copy and move put the chosen documents and a mode string into
 * the shared ScanSession, so the next fragment shown reads that mode in onCreateView and offers a
 * paste button that runs MoveFilesTask into its own currentDir.
 */
package com.zalterex.scannerapp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalterex.scanner.R;
import com.zalterex.scannerapp.pdf.PdfExporter;
import com.zalterex.scannerapp.pdf.Preferences;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocBrowserFragment extends android.support.v4.app.Fragment {

	/**
	 * Only one of listDocs and gridDocs is visible, picked in onCreateView from viewMode; the
	 * selection, rename and delete code drives only gridDocs and gridAdapter.
	 */
	ListView listDocs;
	GridView gridDocs;
	/**
	 * Directory whose children are listed; it is assigned by the caller right after construction
	 * (see openFolder) rather than through arguments, and several methods dereference it without a
	 * null check.
	 */
	public File currentDir;
	
	/**
	 * Keeps only non-hidden directories, so page images and other plain files inside currentDir
	 * never appear as entries; both documents and marked folders pass.
	 */
	FileFilter dirFilter = new FileFilter() {
		
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory() && !pathname.isHidden();
		}
	};
	
	ListAdapter listAdapter;
	GridAdapter gridAdapter;
	/**
	 * Static, so one choice applies to every instance; onCreateView compares it ignoring case
	 * against "gridView", so the value "GridView" selects the grid.
	 */
	static String viewMode= "GridView";
	String defaultViewMode = "GridView";
	
	/**
	 * Backing list for both adapters, which read this field on every call, so loadFiles and
	 * reloadFiles can swap in a new list. The numbers in selectedPositions are indexes into it and
	 * only mean something until the next reload.
	 */
	List<File> files = new ArrayList();
	List<File> pendingFiles = new ArrayList();

	/**
	 * True while taps toggle selection instead of opening entries; GridAdapter.getView reads it to
	 * dim thumbnails and show the check icon.
	 */
	volatile boolean selectionMode;
	/**
	 * Adapter positions of the selected documents, kept in the order they were chosen; merge and
	 * share depend on that order, and folder rows are never added.
	 */
	List<Integer> selectedPositions;
	
	FloatingActionButton fabCamera;
	FloatingActionButton fabGallery;
	android.support.v7.app.ActionBar actionBar;
	/**
	 * Decides whether the new-folder menu item is shown each time the menu or a mode is refreshed;
	 * it stays false unless something outside this class sets it.
	 */
	boolean canCreateFolder=false;
	
	View menuPanel;
	
	ImageView fileOperation;
	RelativeLayout fileOperationPanel;
	
	/**
	 * Set while the directory contents are changing so GridAdapter.getView skips its reuse
	 * shortcut and rebinds every row; it is cleared on a later turn of the UI thread via
	 * gridDocs.post.
	 */
	private volatile boolean busy;
	
	/**
	 * Kept from onCreateOptionsMenu; the mode-switch methods use it to toggle items and so rely on
	 * the menu having been created first.
	 */
	private Menu menu;


	
	/**
	 * Builds a plain white TextView for each popup entry instead of inflating simple_list_item_1,
	 * and tags it with its position; the entry's label is its only text.
	 */
	private ArrayAdapter<GridAdapter.PopupItem> createPopupAdapter(final GridAdapter.PopupItem[] entries) {
		return new ArrayAdapter<GridAdapter.PopupItem>(getActivity(), android.R.layout.simple_list_item_1,entries) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String name=getItem(position).label;
				TextView t = new TextView(getActivity());
				t.setText(name);
				t.setTag(position);
				t.setTextSize(14f);
				t.setPadding(8, 8, 8, 8);
				t.setTextColor(Color.WHITE);
				return t;
			}
		};
	}
	
	/**
	 * The marker file decides the destination: with it the directory is pushed as a nested
	 * browser, without it as an existing document (newDoc false). Both are added through
	 * MainActivity.showFragment with true as the second argument.
	 */
	private void openFolder(File f){
		if(new File(f,".__FolderPropFileName.prop").exists()){
			DocBrowserFragment fragment = new DocBrowserFragment();
			fragment.currentDir = f;
			MainActivity activity =  (MainActivity)getActivity();
			activity.showFragment(fragment, true);
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("docDir", f.getAbsolutePath());
			bundle.putBoolean("newDoc", false);
			DocumentDetailFragment fragment = new DocumentDetailFragment();
			fragment.setArguments(bundle);
			MainActivity activity =  (MainActivity)getActivity();
			activity.showFragment(fragment, true);
		}
	}
	/**
	 * Unlike loadFiles it also refreshes the grid, so a caller needs nothing more to redraw.
	 */
	public void reloadFiles(){
		files = Arrays.asList(currentDir.listFiles(dirFilter));
		gridAdapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View v=inflater.inflate(R.layout.content_main, container, false);
		
		fabCamera = (FloatingActionButton)v.findViewById(R.id.fab);
		fabGallery = (FloatingActionButton)v.findViewById(R.id.gallery);

		listDocs = (ListView)v.findViewById(R.id.lstDocs);
		gridDocs = (GridView)v.findViewById(R.id.gridDocs);
		menuPanel = v.findViewById(R.id.menuPanel);
		
		ImageView btnRename = (ImageView)v.findViewById(R.id.rename);
		ImageView btnDelete = (ImageView)v.findViewById(R.id.delete);
		ImageView btnSharePdf = (ImageView)v.findViewById(R.id.sharePdf);
		
		ImageView btnCopy = (ImageView)v.findViewById(R.id.copy);
		ImageView btnMove = (ImageView)v.findViewById(R.id.move);
		ImageView btnMerge = (ImageView)v.findViewById(R.id.merge);
		ImageView btnCancel = (ImageView)v.findViewById(R.id.cancel);
		
		fileOperation = (ImageView)v.findViewById(R.id.fileOperation);
		fileOperationPanel = (RelativeLayout)v.findViewById(R.id.llFileOperationPanel);
		
		this.setHasOptionsMenu(true);
		
		// Created here rather than at the field so each new view starts with an empty selection.
		selectedPositions = new ArrayList();
		
		actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		
		// Case-insensitive match, so "GridView", "gridview" and so on all select the grid; any
		// other value shows the list.
		if("gridView".equalsIgnoreCase(viewMode)){
			gridDocs.setVisibility(View.VISIBLE);
			listDocs.setVisibility(View.GONE);
		}else{
			gridDocs.setVisibility(View.GONE);
			listDocs.setVisibility(View.VISIBLE);
		}
		
		// The mode is global to ScanSession. In BROWSE the normal buttons stay and the paste panel
		// is hidden; in any other mode (for example "Move Docs" with two documents queued) the
		// title reads "Move Docs(2)" and only the paste panel is offered.
		String mode = ScanSession.instance.getMode();
		if("BROWSE".equalsIgnoreCase(mode)){
			if(currentDir!=null)
				actionBar.setTitle(currentDir.getName());
			fileOperationPanel.setVisibility(View.GONE);
		}
		else{
			fabCamera.setVisibility(View.GONE);
			fabGallery.setVisibility(View.GONE);
			menuPanel.setVisibility(View.GONE);
			
			actionBar.setTitle(mode+"("+ScanSession.instance.files.size()+")");
			fileOperationPanel.setVisibility(View.VISIBLE);
		}
		
		listAdapter = new ListAdapter();
		gridAdapter = new GridAdapter();
		
		
		listDocs.setAdapter(listAdapter);
		gridDocs.setAdapter(gridAdapter);

		
		// Opens the camera flow on a new empty document. Example: if the stored number is 1 and
		// Doc1 and Doc2 exist, the loop stops at Doc3, creates it and stores 3; the next press
		// starts at 3, finds Doc3 and creates Doc4.
		fabCamera.setOnClickListener(new View.OnClickListener(){
	        	@Override
			public void onClick(View v) {
	        		if(MainActivity.checkCameraPermission(getActivity())){
	        			int docNumber = Preferences.getIntPref("PREFKEY_AUTOINCR_DOCNUM", 1, getContext());
		        		File newDocDir = new File(currentDir,"Doc"+docNumber);
		        		while(newDocDir.exists()){
		        			docNumber++;
		        			newDocDir = new File(currentDir,"Doc"+docNumber);
		        		}
		        		newDocDir.mkdirs();
		        		// Stores the number that was just used, not the next one, so the following
		        		// press always probes it once before moving on.
		        		Preferences.putIntPref("PREFKEY_AUTOINCR_DOCNUM", docNumber, getContext());
		        		
		        		Bundle bundle = new Bundle();
		    			bundle.putString("docDir", newDocDir.getAbsolutePath());
		    			bundle.putBoolean("newDoc", true);
		    			bundle.putString("ImageSelectMode", "camera");
		    			DocumentDetailFragment fragment = new DocumentDetailFragment();
		    			fragment.setArguments(bundle);
		            	((MainActivity)getActivity()).showFragment(fragment, true);
	        		}
	        	}
	          });
		
		// Same numbering and document creation as the camera button, but the new document is
		// opened with ImageSelectMode "gallery" and needs the storage permission instead.
		fabGallery.setOnClickListener(new View.OnClickListener(){
        	@Override
		public void onClick(View v) {
        		if(MainActivity.checkStoragePermission(getActivity())){
        			
        		int docNumber = Preferences.getIntPref("PREFKEY_AUTOINCR_DOCNUM", 1, getContext());
        		File newDocDir = new File(currentDir,"Doc"+docNumber);
        		while(newDocDir.exists()){
        			docNumber++;
        			newDocDir = new File(currentDir,"Doc"+docNumber);
        		}
        		newDocDir.mkdirs();
        		Preferences.putIntPref("PREFKEY_AUTOINCR_DOCNUM", docNumber, getContext());
        		
        		Bundle bundle = new Bundle();
    			bundle.putString("docDir", newDocDir.getAbsolutePath());
    			bundle.putBoolean("newDoc", true);
    			bundle.putString("ImageSelectMode", "gallery");
    			DocumentDetailFragment fragment = new DocumentDetailFragment();
    			fragment.setArguments(bundle);
            	((MainActivity)getActivity()).showFragment(fragment, true);
        		}
        	}
          });

		
		// Long press only selects in BROWSE mode and never selects a marked folder, yet it still
		// reports the event as consumed for folders so the click listener does not also fire. The
		// check icon is shown directly on the pressed row's holder without waiting for a rebind.
		gridDocs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				boolean consumed = false;
				
				if("BROWSE".equalsIgnoreCase(ScanSession.instance.getMode())){
					File file = files.get(pos);
					if(!new File(file,".__FolderPropFileName.prop").exists()){
						if(!selectedPositions.contains(pos))
							selectedPositions.add(new Integer(pos));
						enterSelectionMode();
						GridViewHolder holder = (GridViewHolder) v.getTag();
		        		holder.selectIcon.setVisibility(View.VISIBLE);
					}
					consumed=true;
				}
				return consumed;
			}});

		
		listDocs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				
				
				return true;
			}});

		listDocs.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
			
				
				
			}});
		
		gridDocs.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				
				// Runs for every grid tap, whatever the mode or selection state.
				MainActivity.showInterstitialAd();
				
				if("BROWSE".equalsIgnoreCase(ScanSession.instance.getMode())){
					
					// Outside BROWSE mode a tap always navigates, so the user can move into the
					// target folder of a pending copy or move; in selection mode a tap on a
					// document toggles it, while a tap on a folder does nothing.
					if(selectionMode){
						File file = files.get(pos);
						if(!new File(file,".__FolderPropFileName.prop").exists()){
							if(selectedPositions.contains(pos)){
								// The boxed Integer makes this List.remove(Object), which deletes
								// the value pos; passing the int would call remove(int) and delete
								// whatever sits at index pos.
								selectedPositions.remove(new Integer(pos));
								GridViewHolder holder = (GridViewHolder) v.getTag();
				        		holder.selectIcon.setVisibility(View.GONE);
							}else{
								selectedPositions.add(new Integer(pos));
								GridViewHolder holder = (GridViewHolder) v.getTag();
				        		holder.selectIcon.setVisibility(View.VISIBLE);
							}
							
							actionBar.setTitle(selectedPositions.size()+" "+getString(R.string.selected));
						}
					}else{
						openFolder(files.get(pos));
					}
				}else{
					openFolder(files.get(pos));
				}
				
				
			}});
		
		// The root view must be focusable and hold focus for its key listener to receive the back
		// key.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		
		v.setOnKeyListener(new View.OnKeyListener() {	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the key release is handled, and only in selection mode, so back leaves
				// selection mode first; otherwise the event is not consumed and normal back
				// navigation applies.
				if(event.getAction()==KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && selectionMode) {
					consumed = true;
					exitSelectionMode();
				}
				return consumed;
			}
		});
		
		btnSharePdf.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(selectedPositions.size()==0){
					Toast.makeText(getContext(), "No item selected!", Toast.LENGTH_LONG).show();
					return;
				}
				// The pages of each selected document, in the order selected, in one PDF named
				// after the first.
				ArrayList<File> pages = new ArrayList<>();
				for(int i=0;i<selectedPositions.size();i++){
					pages.addAll(FileUtils.readPageList(files.get(selectedPositions.get(i))));
				}
				// Example: with Doc5 selected first and Doc2 second, every page of Doc5 and then
				// of Doc2 goes into Doc5.pdf inside the app's PDF folder.
				File pdfDocument = new File(MainActivity.getPdfFolder(getActivity()), files.get(selectedPositions.get(0)).getName()+".pdf");
				PdfExporter.instance.sharePdf(pages, getActivity(), pdfDocument.getAbsolutePath(), "share");
			}});
		
		btnMerge.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(selectedPositions.size()==0){
					Toast.makeText(getContext(), "No item selected!", Toast.LENGTH_LONG).show();
					return;
				}
				// The first document selected keeps its pages; the pages of the others follow, in
				// the order selected, and the emptied documents are deleted.
				final File target = files.get(selectedPositions.get(0));
				final ArrayList<File> merged = new ArrayList<>();
				final ArrayList<File> emptied = new ArrayList<>();
				for(int i=1;i<selectedPositions.size();i++){
					File doc = files.get(selectedPositions.get(i));
					merged.addAll(FileUtils.readPageList(doc));
					emptied.add(doc);
				}
				// Raised before the task starts so rows redrawn during the move are rebuilt rather
				// than reused.
				busy=true;
				MoveFilesTask moveFilesTask = new MoveFilesTask(getActivity(), target.getAbsolutePath(), merged, true, new Runnable(){
					@Override
					public void run() {
						// merged now holds the names the task wrote
						ArrayList<File> pages = FileUtils.readPageList(target);
						pages.addAll(merged);
						try {
							FileUtils.writePageList(target, pages);
							FileUtils.deleteAll(emptied);
						} catch (IOException e) {
							e.printStackTrace();
						}
						finishFileOperation();
					}});
				moveFilesTask.execute();
			}});
		

		btnCopy.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The mode string is set before startFileOperation, which copies it into the
				// title; the same string is matched later when the paste button is tapped.
				ScanSession.instance.setMode("Copy Docs");
				startFileOperation();
				
			}});
		
		
		
		btnMove.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				ScanSession.instance.setMode("Move Docs");
				startFileOperation();
				
			}});
		

		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empties the shared session, which also drops any queued documents, and returns
				// this fragment's controls to browsing.
				ScanSession.instance.reset();
				restoreBrowseMode();
			}});
		
		// The paste button: it runs in whichever fragment the user has navigated to, so the
		// destination is that fragment's currentDir. The fourth MoveFilesTask argument is true for
		// a move and false for a copy, and both finish by clearing the session and reloading.
		fileOperation.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				busy=true;
				if("Move Docs".equalsIgnoreCase(ScanSession.instance.getMode())){
					MoveFilesTask moveFilesTask = new MoveFilesTask(getActivity(), currentDir.getAbsolutePath(), ScanSession.instance.files, true, new Runnable(){
						@Override
						public void run() {
							ScanSession.instance.reset();
							finishFileOperation();
						}});
					moveFilesTask.execute();
					
				}else if("Copy Docs".equalsIgnoreCase(ScanSession.instance.getMode())){
					MoveFilesTask moveFilesTask = new MoveFilesTask(getActivity(), currentDir.getAbsolutePath(), ScanSession.instance.files, false, new Runnable(){
						@Override
						public void run() {
							ScanSession.instance.reset();
							finishFileOperation();
						}});
					moveFilesTask.execute();
				}else if("Move Pages".equalsIgnoreCase(ScanSession.instance.getMode()) || "Copy Pages".equalsIgnoreCase(ScanSession.instance.getMode())){
					Toast.makeText(getActivity(), "Please select Document", Toast.LENGTH_SHORT).show();
				}
				
			}});
		
		
		// Collects the File objects before showing the dialog, so the dialog acts on the documents
		// that were selected at this moment; an empty selection still opens the dialog.
		btnDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				ArrayList<File> toDelete = new ArrayList();
				for(int i=0;i<selectedPositions.size();i++){
					toDelete.add(files.get(selectedPositions.get(i)));
				}
				confirmDelete(toDelete);
				
			}});
		
		btnRename.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				renameSelected();
				
			}});
		
		
		// currentDir is checked here because a fragment may be created without one; the dirFilter
		// listing replaces the field's initial ArrayList.
		if(currentDir!=null){
			files = Arrays.asList(currentDir.listFiles(dirFilter));
		}
		files.addAll(pendingFiles);
		
		return v;
	}
	
	/**
	 * Refreshes the list without notifying any adapter; each caller then triggers a redraw itself,
	 * directly or through exitSelectionMode.
	 */
	void loadFiles(){
		files = Arrays.asList(currentDir.listFiles(dirFilter));
	}

	/**
	 * After a copy, move or merge: back to browse mode over the reloaded folder. The memory cache
	 * is cleared on the instance that Glide.get returns for the context before the grid is
	 * reloaded, and busy is cleared once the grid has redrawn.
	 */
	void finishFileOperation(){
		// The memory cache is cleared so thumbnails of moved or merged documents are reloaded
		// rather than served from entries made for their old state.
		Glide.get(getActivity()).clearMemory();
		restoreBrowseMode();
		loadFiles();
		gridAdapter.notifyDataSetChanged();

		gridDocs.post(new Runnable(){
			@Override
			public void run() {
				busy=false;
			}});
	}
	
	private MenuItem newFolderItem, newFolderOperationItem, selectAllItem, selectItem;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items from piling up when the menu is rebuilt for a new fragment.
		menu.clear();
		inflater.inflate(R.menu.frag_main_menu, menu);
		newFolderItem = menu.findItem(R.id.action_new_folder);
		newFolderOperationItem = menu.findItem(R.id.action_new_folder_operation);
		selectAllItem = menu.findItem(R.id.action_selectall);
		selectItem = menu.findItem(R.id.action_select);
		// The select-all item always starts hidden; only enterSelectionMode shows it. The select
		// item is offered only while browsing, not while a copy or move is pending.
		if(canCreateFolder){
			newFolderItem.setVisible(true);
		}else{
			newFolderItem.setVisible(false);
		}
		
		if("BROWSE".equalsIgnoreCase(ScanSession.instance.getMode())){
			selectAllItem.setVisible(false);
			selectItem.setVisible(true);
		}else{
			selectAllItem.setVisible(false);
			selectItem.setVisible(false);
		}
		this.menu = menu;
	}
	
	/**
	 * On OK every listed document is deleted, the memory cache cleared, the list reloaded and
	 * selection mode left, which also refreshes the grid. On Cancel only selection mode is left,
	 * so the choice is lost either way.
	 */
	void confirmDelete(final ArrayList<File> toDelete){
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();

		alertDialog.setMessage(getResources().getString(R.string.delete_msg));

		alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		

		alertDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitSelectionMode();
						dialog.dismiss();
					}
				});

		alertDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							FileUtils.deleteAll(toDelete);
							// Reached only if deleteAll did not throw; on failure a toast is shown
							// and the reload still runs to show whatever remains.
							busy=true;
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_LONG).show();
						}
						
						Glide.get(getActivity()).clearMemory();
						loadFiles();
						
						exitSelectionMode();
						dialog.dismiss();
						
						gridDocs.post(new Runnable(){
							@Override
							public void run() {
								busy=false;
							}});
					}
				});
		
		alertDialog.show();

	}
	
	/**
	 * With isDoc true the new directory is a plain document; with false it also gets the marker
	 * file and becomes a folder. Either way it is created under currentDir and opened at once. An
	 * empty name does nothing, and an existing name only shows a toast.
	 */
	void showNewNameDialog(final boolean isDoc) {
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
		if(isDoc)
			alertDialog.setMessage(getResources().getString(R.string.new_doc_name));
		else
			alertDialog.setMessage(getResources().getString(R.string.new_folder_name));
		
		alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final EditText input = new EditText(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT,
			    LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(lp);
		alertDialog.setView(input);
		alertDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newFolderName = input.getText().toString();
						if (!"".equalsIgnoreCase(newFolderName)) {
							File newFolder = new File(currentDir, newFolderName);
							if (newFolder.exists()) {
								Toast.makeText(getContext(),
										"Folder already exists!",
										Toast.LENGTH_LONG).show();
							} else {
								newFolder.mkdirs();
								if(!isDoc){
									// The empty marker file is what every other method checks to
									// treat a directory as a folder, so without it the new folder
									// would open as a document.
									File newFolderPropFile = new File(newFolder,".__FolderPropFileName.prop");
									try {
										newFolderPropFile.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								loadFiles();
								openFolder(newFolder);
							}
						}
					}
				});

		alertDialog.show();

	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	 
	    switch (id) {
	 
	    case R.id.action_select:
	    	enterSelectionMode();
	        break;
	 
	    case R.id.action_selectall:
	    	// Acts as a toggle: when anything is selected it clears the selection, otherwise it
	    	// selects every document. Example: with FolderA (marked), Doc1 and Doc2 at positions 0
	    	// to 2, the result is [1, 2] and the title "2 selected".
	    	if(selectedPositions.size()>0){
		    	selectedPositions.clear();
		    	gridAdapter.notifyDataSetChanged();
		    	
		        actionBar.setTitle(""+selectedPositions.size()+" "+getString(R.string.selected));
	    	}else{
	    		selectedPositions.clear();
	    		for(int i=0;i<files.size();i++){
	    			File f = files.get(i);
	    			if(!new File(f,".__FolderPropFileName.prop").exists()){
	    				selectedPositions.add(new Integer(i));
	    			}
	    		}
	    		gridAdapter.notifyDataSetChanged();
		    	
		        actionBar.setTitle(""+selectedPositions.size()+" "+getString(R.string.selected));
	    	}
	        break;
	    case R.id.action_deselectall:
	    	selectedPositions.clear();
	        actionBar.setTitle(""+selectedPositions.size()+" "+getString(R.string.selected));
	    	gridAdapter.notifyDataSetChanged();
	    	// Swaps the two items back so the user can select everything again.
	    	menu.findItem(R.id.action_selectall).setVisible(true);
	    	menu.findItem(R.id.action_deselectall).setVisible(false);
	        break;

	    case R.id.action_new_folder:
	    	showNewNameDialog(false);
	        break;
	        
	    case R.id.action_new_folder_operation:
	    	showNewNameDialog(true);
	        break;
	        
	    default:
	        break;
	    }
	 
	    // Every branch falls through to the superclass and returns its result, so no case reports
	    // the item as handled here.
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * List view of the same files list; each row shows a name, a page count, a thumbnail decoded
	 * on the UI thread and a modification time.
	 */
	class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return files==null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so nothing may rely on item ids from this adapter.
			return 0;
		}
		
		class ListViewHolder {
            ImageView docImage;
            TextView docName;
            TextView docDate;
            TextView pageCount;
        }
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View rv = convertView;
        	ListViewHolder holder = null;
            if (rv == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rv = inflater.inflate(R.layout.view_doc_list_item, parent, false);

                holder = new ListViewHolder();
                rv.setTag(holder);
            } else{
            	holder = (ListViewHolder) rv.getTag();
            }
            
            // The views are looked up on every call, including reused rows, so the holder saves no
            // lookups here.
            holder.docName = (TextView) rv.findViewById(R.id.docName);
            holder.docDate = (TextView) rv.findViewById(R.id.docDate);
            holder.pageCount = (TextView) rv.findViewById(R.id.docNoOfPages);
            holder.docImage = (ImageView) rv.findViewById(R.id.docImage);

            File f = files.get(position);
            holder.docName.setText(f.getName());
            if(f.isDirectory()){
            	// Counts every entry of the directory, filtered by nothing, and decodes the first
            	// one the listing returns as the thumbnail at full size.
            	File[] pages = f.listFiles();
                holder.pageCount.setText(""+pages.length);
                if(pages.length>0){
                	Bitmap bm = BitmapFactory.decodeFile(pages[0].getAbsolutePath());
	                holder.docImage.setImageBitmap(bm);
                }
            }else if(f.isFile()){
            	Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            	holder.docImage.setImageBitmap(bm);
            }
            
            // Pattern prints month, day and two-digit year followed by 24-hour time.
            SimpleDateFormat format = new SimpleDateFormat ("MM-dd-yy HH:mm");
            holder.docDate.setText(format.format(f.lastModified()));
            
            
            return rv;
        }        

	}
	
	/**
	 * Grid of the files list that draws documents and marked folders with two different layouts,
	 * shows the selection state, and offers a rename/delete popup through each row's more button.
	 */
	class GridAdapter extends BaseAdapter{

		LayoutInflater inflater;
		
		@Override
		public int getCount() {
			return files==null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View rv = convertView;
        	GridViewHolder holder = null;
            if (rv == null) {
                inflater =
                        (LayoutInflater) getActivity().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rv = inflater.inflate(R.layout.view_doc_grid_item, parent, false);

                holder = new GridViewHolder();
                rv.setTag(holder);
            } else{
            	holder = (GridViewHolder) rv.getTag();
            	// A recycled row is reused only if it was last fully bound to this same position
            	// and no file operation is running; then only the dimming and check icon are
            	// updated, so name, count and thumbnail are not reloaded.
            	boolean canReUse=false;
            	if(holder.position==position){
            		if(!busy){
            			canReUse=true;
            		}
            	}
            	if(canReUse ){
            		if(selectionMode){
                		holder.docImage.setAlpha(.6f);
                    	if(selectedPositions.contains(new Integer(position)) ){
                    		holder.selectIcon.setVisibility(View.VISIBLE);
                    	}else{
                    		holder.selectIcon.setVisibility(View.GONE);
                    	}
                	}else{
                		holder.docImage.setAlpha(1f);
                		holder.selectIcon.setVisibility(View.GONE);
                	}
            		
            		return rv;
            	}
            }
            
            
            
            holder.docName = (TextView) rv.findViewById(R.id.docName);
            holder.docDate = (TextView) rv.findViewById(R.id.docDate);
            holder.pageCount = (TextView) rv.findViewById(R.id.docNoOfPages);
            holder.docImage = (ImageView) rv.findViewById(R.id.docImage);
            
            holder.selectIcon = (ImageView) rv.findViewById(R.id.select);
            
            holder.docLayout = (LinearLayout)rv.findViewById(R.id.llDoc);
            holder.folderLayout = (LinearLayout)rv.findViewById(R.id.llFolder);
            holder.folderDocCount = (TextView)rv.findViewById(R.id.docNoOfDocs);
            holder.folderName = (TextView)rv.findViewById(R.id.folderName);
            holder.moreButton = (ImageView)rv.findViewById(R.id.moreOption);
            holder.folderImage = (ImageView)rv.findViewById(R.id.folderImage);
            
            // Stored so a later call can tell whether this recycled row still shows the same
            // entry.
            holder.position=position;
            
            final File f = files.get(position);
            holder.docName.setText(f.getName());
            if(f.isDirectory()){
            	File propFile = new File(f,".__FolderPropFileName.prop");
            	if(propFile.exists()){//folder
            		// For a folder the count is the number of visible subdirectories; it is
            		// displayed as the folder's document count.
            		File[] pages = f.listFiles(dirFilter);
            		
            		holder.docLayout.setVisibility(View.GONE);
            		holder.folderLayout.setVisibility(View.VISIBLE);
            		holder.folderName.setText(f.getName());
                	holder.folderDocCount.setText(""+pages.length);
                	// The position travels in the tag so the shared click listener below knows
                	// which entry opened the popup.
                	holder.moreButton.setTag(position);
                	
            	}else{
            		// A document's pages are its plain files other than the page-list file named
            		// by FileUtils.pagesFileName; subdirectories are not counted.
            		File[] pages = f.listFiles(new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile() && !FileUtils.pagesFileName.equalsIgnoreCase(pathname.getName());
						}});
            		
            		holder.docLayout.setVisibility(View.VISIBLE);
            		holder.folderLayout.setVisibility(View.GONE);
            		
                    holder.pageCount.setText(""+pages.length);
                    
                    // Selected documents stay dimmed at 0.6 alpha like the rest and are marked
                    // only by the check icon.
                    if(selectionMode){
                		holder.docImage.setAlpha(.6f);
                    	if(selectedPositions.contains(new Integer(position)) ){
                    		holder.selectIcon.setVisibility(View.VISIBLE);
                    	}else{
                    		holder.selectIcon.setVisibility(View.GONE);
                    	}
                	}else{
                		holder.docImage.setAlpha(1f);
                		holder.selectIcon.setVisibility(View.GONE);
                	}
                    
	                if(pages.length>0){
	                	com.bumptech.glide.request.RequestOptions opts = new com.bumptech.glide.request.RequestOptions();
	            		// The memory cache is skipped so a page edited or replaced under the same
	            		// path shows its new image; centerCrop fills the cell.
	            		opts.skipMemoryCache(true);
	            		opts.centerCrop();
	            		Glide.with(getContext()).load(pages[0].getAbsolutePath()).apply(opts).into(holder.docImage);
	                }else{
	                	// A document with no pages has its image cleared so a recycled row does
	                	// not keep another document's thumbnail.
	                	holder.docImage.setImageBitmap(null);
	                }
	                
	                SimpleDateFormat format = new SimpleDateFormat ("MM-dd-yy HH:mm");
	                holder.docDate.setText(format.format(f.lastModified()));
            	}
            	
            	
            }
            
            // Attached on every full bind; it reads the position from the button's tag instead of
            // capturing one.
            holder.moreButton.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			PopupWindow menu = createPopupMenu((Integer)v.getTag());
        			// A y offset of minus the button's height makes the popup open over the button
        			// rather than below it.
        			menu.showAsDropDown(v, 0, -v.getHeight());
        		}});
            
            
            return rv;
        }   
        
        /**
         * Builds a two-entry popup, Rename and Delete, for one grid position; the chosen entry's
         * label decides the action, then the popup closes.
         */
        public PopupWindow createPopupMenu(int position) {
            PopupItem rename = new PopupItem();
            rename.position = position;
            rename.label = "Rename";
            PopupItem delete = new PopupItem();
            delete.position = position;
            delete.label = "Delete";
           	
            PopupItem[] items = new PopupItem[]{rename, delete};
            final PopupWindow pw = new PopupWindow(getActivity());

            ListView lv = new ListView(getActivity());
            ArrayAdapter<PopupItem> adapter = createPopupAdapter(items);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            	@Override
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                    animation.setDuration(10);
                    view.startAnimation(animation);

                    PopupItem item= (PopupItem) parent.getAdapter().getItem(position);
                                        
            		if("Rename".equalsIgnoreCase(item.label)){
            			renameItem(item.position);
            		}else if("Delete".equalsIgnoreCase(item.label)){
            			deleteItem(item.position);
            		}
            		
            		pw.dismiss();
            	}
            });
            // Focusable, so the popup takes touch focus and closes when the user taps outside it.
            pw.setFocusable(true);
            // The width is in pixels, not dp, so it looks narrower on denser screens.
            pw.setWidth(200);
            pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            pw.setContentView(lv);

            return pw;
    	}
        
        /**
         * One popup entry: the grid position it acts on and the label, which also selects the
         * action.
         */
        class PopupItem{
        	int position;
        	String label;
        }
	}
	
	/**
	 * Cached views of one grid row; position is the adapter position last fully bound, used by
	 * GridAdapter.getView to decide whether the row can be reused.
	 */
	class GridViewHolder {
        ImageView docImage;
        TextView docName;
        TextView docDate;
        TextView pageCount;
        LinearLayout docLayout, folderLayout;
        TextView folderName, folderDocCount;
        ImageView moreButton;
        ImageView folderImage;
        ImageView selectIcon;
        
        int position;
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Queues the selected documents in ScanSession and switches this fragment to paste mode; the
	 * caller must already have set the session mode. Example: three documents under "Copy Docs"
	 * give the title "Copy Docs(3)". The selection is then cleared, because the documents are now
	 * held by the session.
	 */
	void startFileOperation(){
		
		for(int i=0;i<selectedPositions.size();i++){
			ScanSession.instance.files.add(files.get(selectedPositions.get(i)));
		}
		
		actionBar.setTitle(ScanSession.instance.getMode()+"("+ScanSession.instance.files.size()+")");
		fabCamera.setVisibility(View.GONE);
		fileOperationPanel.setVisibility(View.VISIBLE);
		menuPanel.setVisibility(View.GONE);
		selectionMode=false;
		
		if(canCreateFolder){
			menu.findItem(R.id.action_new_folder).setVisible(true);
		}else{
			menu.findItem(R.id.action_new_folder).setVisible(false);
		}
		menu.findItem(R.id.action_select).setVisible(false);
		menu.findItem(R.id.action_selectall).setVisible(false);
		menu.findItem(R.id.action_new_folder_operation).setVisible(true);
		
		selectedPositions.clear();
		gridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the controls to plain browsing after a pending operation or rename. It does not
	 * refresh the grid; callers do that.
	 */
	void restoreBrowseMode(){
		actionBar.setTitle(currentDir.getName());
		fabCamera.setVisibility(View.VISIBLE);
		fabGallery.setVisibility(View.VISIBLE);
		fileOperationPanel.setVisibility(View.GONE);
		menuPanel.setVisibility(View.GONE);
		selectionMode=false;
		
		if(canCreateFolder){
			menu.findItem(R.id.action_new_folder).setVisible(true);
		}else{
			menu.findItem(R.id.action_new_folder).setVisible(false);
		}
		menu.findItem(R.id.action_select).setVisible(true);
		menu.findItem(R.id.action_selectall).setVisible(false);
		menu.findItem(R.id.action_new_folder_operation).setVisible(true);
		
		selectedPositions.clear();
	}
	
	/**
	 * Shows the action panel and check icons, hides the create buttons and menu items, and offers
	 * select-all. Any positions added before the call, as in a long press, stay selected.
	 */
	void enterSelectionMode(){
		menuPanel.setVisibility(View.VISIBLE);
    	selectionMode=true;
    	actionBar.setTitle(""+selectedPositions.size()+" "+getString(R.string.selected));
    	gridAdapter.notifyDataSetChanged();
		fabCamera.setVisibility(View.GONE);
		fabGallery.setVisibility(View.GONE);
		menu.findItem(R.id.action_new_folder).setVisible(false);
		menu.findItem(R.id.action_new_folder_operation).setVisible(false);
		menu.findItem(R.id.action_select).setVisible(false);
		menu.findItem(R.id.action_selectall).setVisible(true);
	}
	
	/**
	 * Clears the selection and hides the action panel before refreshing the grid, so rows redraw
	 * with no check icons.
	 */
	void exitSelectionMode(){
		selectionMode=false;
		actionBar.setTitle(currentDir.getName());
		
		fabCamera.setVisibility(View.VISIBLE);
		fabGallery.setVisibility(View.VISIBLE);
		if(canCreateFolder){
			menu.findItem(R.id.action_new_folder).setVisible(true);
		}else{
			menu.findItem(R.id.action_new_folder).setVisible(false);
		}
		menu.findItem(R.id.action_select).setVisible(true);
		menu.findItem(R.id.action_selectall).setVisible(false);
		menu.findItem(R.id.action_new_folder_operation).setVisible(true);

		selectedPositions.clear();
       	menuPanel.setVisibility(View.GONE);
       	gridAdapter.notifyDataSetChanged();
	}
    
	/**
	 * Renames the first selected position; with none selected it only shows a toast.
	 */
	void renameSelected(){
    	// renameItem rejects more than one selection.
    	if(selectedPositions.size()==0){
    		Toast.makeText(getActivity(), "Please select document", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	final int pos = selectedPositions.get(0);
    	
		renameItem(pos);
    }
	
	/**
	 * Deletes a single entry through the same confirmation dialog, so it works for folders too,
	 * unlike the selection path.
	 */
	void deleteItem(int pos){
		ArrayList<File> toDelete = new ArrayList();
		toDelete.add(files.get(pos));
		confirmDelete(toDelete);
	}
	
	/**
	 * Shows a rename dialog filled with the current name. The new name is resolved in the same
	 * parent directory, and an existing target is refused without renaming. The call is refused
	 * when more than one entry is selected, even if opened from a row's popup.
	 */
	void renameItem(final int pos){
		if(selectedPositions.size()>1){
			Toast.makeText(getActivity(), "Please select only one document", Toast.LENGTH_SHORT).show();
		}else{
			android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
			
			alertDialog.setMessage(getResources().getString(R.string.rename_doc_msg));
			alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
			final EditText input = new EditText(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.MATCH_PARENT,
				    LinearLayout.LayoutParams.WRAP_CONTENT);
			input.setLayoutParams(lp);
			
			alertDialog.setView(input);

			final File original = files.get(pos);
			
			input.setText(original.getName());

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							exitSelectionMode();
							gridAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if( input.getText().toString().isEmpty()){
								input.setError(getString(R.string.rename_empty_msg));
							}
							else{
								// The typed text is joined to the parent path as given, so a name
								// containing a separator points into a subdirectory.
								final File dest = new File(original.getParent()+File.separator+input.getText().toString());
								if(dest.exists()){
									Toast.makeText(getContext(), getString(R.string.rename_file_exists), Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
								else{
									// If the rename fails, the user is told and the UI reloads
									// and shows the old name.
									if(!original.renameTo(dest))
										Toast.makeText(getContext(), getString(R.string.rename_failed), Toast.LENGTH_SHORT).show();
									// Set whether or not the rename worked, so the reload below
									// rebuilds every row from disk and shows whichever name the
									// file now has.
									busy=true;
									
									loadFiles();
									
									exitSelectionMode();
									// Run after exitSelectionMode as well so the paste panel is
									// also hidden and the title reset to the folder name.
									restoreBrowseMode();
									gridAdapter.notifyDataSetChanged();
									
									gridDocs.post(new Runnable(){
										@Override
										public void run() {
											busy=false;
										}});
									
					        		dialog.dismiss();
								}
					        	
							}
						}
					});

			alertDialog.show();
		}
	}
}
