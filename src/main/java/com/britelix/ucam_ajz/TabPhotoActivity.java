/*
 * Shows the names of the files in the media folder in a plain ListView, sorted by modification
 * time with the newest first. The list is rebuilt in onCreate and again each time the UPDATE_PHOTO
 * broadcast arrives, until onDestroy unregisters the receiver.
 */
package com.britelix.ucam_ajz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The album: names of the saved photos and videos, newest first. It refreshes when a photo or
 * video is saved ("UPDATE_PHOTO" broadcast).
 */
public class TabPhotoActivity extends Activity {

	private static final String UPDATE_PHOTO = "com.britelix.carcamera.ucam_ajz.UPDATE_PHOTO";

	private ArrayAdapter<String> mAdapter;

	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(mAdapter);
		setContentView(listView);

		ActivityManager.get().addActivity(this);
		// The receiver is registered before the first fill, so a broadcast that comes in from now
		// on still refreshes the list.
		registerReceiver(mUpdateReceiver, new IntentFilter(UPDATE_PHOTO));
		updateList();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		ActivityManager.get().finishActivity(this);
		super.onDestroy();
	}

	private void updateList(){
		// The list is cleared first, so a missing or unreadable folder (listFiles gives null)
		// leaves an empty list rather than stale names.
		mAdapter.clear();
		File[] files = new File(MainUtils.getMediaDataPath(this)).listFiles();
		if(files == null){
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// The arguments are swapped to sort in descending order: with f1 at 100 and f2 at
				// 200, the result is positive, so the newer f2 comes first.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		for (File file : files) {
			// Subfolders are sorted but not listed.
			if(file.isFile()){
				mAdapter.add(file.getName());
			}
		}
	}
}
