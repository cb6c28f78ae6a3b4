/*
 * Lets the user browse directories, starting from the app's save folder, and records the absolute
 * path of the folder on screen when Choose is pressed. onCreateDialog builds a ListView backed by
 * the entries list. openFolder is the only method that refills entries and the adapter. Each press
 * resolves the pressed entry against currentFolder and reopens, so between presses the state lives
 * in currentFolder and entries.
 */
package com.solbedex.burstcamera.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solbedex.burstcamera.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders under the current one: a press on a folder goes into it, ".." goes up, and the
 * Choose button chooses the current folder.
 */
public class FolderChooserDialog extends DialogFragment {

	private File currentFolder;
	private String chosenFolder;
	private final List<String> entries = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		currentFolder = ((MainActivity) getActivity()).getApplicationInterface().getStorageUtils().getSaveFolder();
		// If the save folder is missing and cannot be created, browsing starts at the external
		// storage root instead.
		if( !currentFolder.exists() && !currentFolder.mkdirs() )
			currentFolder = Environment.getExternalStorageDirectory();
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String entry = entries.get(position);
				// A ".." entry is only listed when the folder has a parent, so getParentFile here
				// does not return null.
				openFolder(entry.equals("..") ? currentFolder.getParentFile() : new File(currentFolder, entry));
			}
		});
		// This must run after the adapter is assigned because openFolder notifies it. The title
		// comes from the builder below because getDialog is still null while onCreateDialog runs.
		openFolder(currentFolder);
		return new AlertDialog.Builder(getActivity())
				.setTitle(currentFolder.getAbsolutePath())
				.setView(list)
				.setPositiveButton("Choose", (dialog, which) -> chosenFolder = currentFolder.getAbsolutePath())
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void openFolder(File folder) {
		currentFolder = folder;
		entries.clear();
		// A root has no parent, so it gets no ".." entry.
		if( folder.getParentFile() != null )
			entries.add("..");
		File[] children = folder.listFiles();
		// listFiles returns null when the folder cannot be read, which leaves only "..", if any,
		// in the list.
		if( children != null ) {
			// Sorting uses File's natural path order, so subfolders appear in name order and plain
			// files are skipped.
			Arrays.sort(children);
			for(File child : children) {
				if( child.isDirectory() )
					entries.add(child.getName());
			}
		}
		adapter.notifyDataSetChanged();
		if( getDialog() != null )
			getDialog().setTitle(folder.getAbsolutePath());
	}


	/** The folder chosen, or null when the dialog was cancelled. */
	public String getChosenFolder() {
		return chosenFolder;
	}
}
