/*
 * Fills a three-column grid from a photo cursor. Each cell is a square a third of the screen width
 * wide, and its thumbnail is loaded by LoadImageTask. In export mode every cell shows a checkbox;
 * toggling it adds or removes the photo id in PhotosExportSession and notifies an optional
 * listener. Each view from newView is kept so that setExportState can update the checkboxes
 * already on screen. Pending loads are kept so that notifyDataSetChanged can cancel them before
 * the cells rebind.
 */
package com.dordatec.binto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.tasks.LoadImageTask;
import com.dordatec.binto.utils.PhotosExportSession;

import java.util.ArrayList;
import java.util.List;

// adapter for the photo grid, with optional selection of photos for export
public class PhotosAdapter extends CursorAdapter {
	protected static final String TAG = "PhotosAdapter";
	/**
	 * Integer division: a 1080px screen gives 360px cells, and 1000px gives 333px, with the
	 * remainder dropped.
	 */
	private int columnWith;
	private List<LoadImageTask> tasks;
	/**
	 * Every view made by newView. setExportState walks this list to update checkboxes that
	 * bindView will not revisit.
	 */
	private List<View> views;
	private Context context;
	private Runnable onSelectionChangedListener;
	/**
	 * Created lazily by the first setExportState call. Until then getSelectedPhotosCount returns 0
	 * and bindView keeps checkboxes hidden.
	 */
	private PhotosExportSession exportSession;
	private boolean isExportingPhotos;

	public PhotosAdapter(Context context, Cursor c, int screenWidth) {
		super(context, c);
		this.context = context;
		isExportingPhotos = false;
		tasks = new ArrayList<LoadImageTask>();
		views = new ArrayList<View>();
		columnWith = screenWidth / 3;
	}

	public boolean getExportState() {
		return isExportingPhotos;
	}

	/**
	 * Turning export on clears any earlier selection; turning it off keeps the selection and only
	 * hides the checkboxes.
	 */
	public void setExportState(boolean isActive) {
		if (exportSession==null) {
			exportSession = new PhotosExportSession(context);
		}
		if (isActive) {
			exportSession.clear();
		}
		isExportingPhotos = isActive;
		for (View view : views) {
			ViewHolder vh = (ViewHolder)view.getTag();
			BintoPhoto photo = (BintoPhoto)vh.checkbox.getTag();
			if (isExportingPhotos) {
				vh.checkbox.setVisibility(View.VISIBLE);
				// The check listener is attached here, so setChecked also runs it whenever the
				// state actually changes.
				vh.checkbox.setChecked(exportSession.exists(photo.getId()));
			} else
				vh.checkbox.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "notifyDataSetChanged");
		// Cancels pending thumbnail loads before the rebind starts new ones for the current rows.
		releaseTasks();
		super.notifyDataSetChanged();
	}

	public void setOnSelectionChangedListener(Runnable listener) {
		onSelectionChangedListener = listener;
	}

	public int getSelectedPhotosCount() {
		return exportSession==null ? 0 : exportSession.getCount();
	}

	private void releaseTasks() {
		for (LoadImageTask task : tasks) {
			task.cancel();
		}
		tasks.clear();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		BintoPhoto photo = new BintoPhoto(cursor);
		LoadImageTask task = new LoadImageTask(vh.image, vh.progressbar, photo.getThumbnailUrl());
		task.execute();
		tasks.add(task);
		// The listener is detached before setChecked. Otherwise, rebinding a recycled cell to
		// another photo would write the old check state into the export session. It is reattached
		// at the end.
		vh.checkbox.setOnCheckedChangeListener(null);
		// The photo is kept in the checkbox tag; the listener and setExportState read it back from
		// there.
		vh.checkbox.setTag(photo);
		if (isExportingPhotos && exportSession!=null) {
			vh.checkbox.setVisibility(View.VISIBLE);
			vh.checkbox.setChecked(exportSession.exists(photo.getId()));
		} else
			vh.checkbox.setVisibility(View.INVISIBLE);
		vh.checkbox.setOnCheckedChangeListener(onCheckedChanged);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.photo_item, parent, false);
		// Width and height are both columnWith, which makes the cell square.
		view.setLayoutParams(new AbsListView.LayoutParams(columnWith, columnWith));
		ViewHolder vh = new ViewHolder();
		vh.checkbox = (CheckBox)view.findViewById(R.id.checkbox);
		vh.progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		vh.image = (ImageView)view.findViewById(R.id.image);
		view.setTag(vh);
		bindView(view, context, cursor);
		views.add(view);
		return view;
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			BintoPhoto photo = (BintoPhoto)buttonView.getTag();
			if (isChecked) {
				Log.d(TAG, "Marking "+photo.getId()+" for export");
				// A false return from add or remove only logs the error; the checkbox stays in its
				// new state.
				if (!exportSession.add(photo.getId())) {
					Log.e(TAG,"Failed to change sharedpreferences");
				}
			} else {
				Log.d(TAG, "Removing "+photo.getId()+" for export");
				if (!exportSession.remove(photo.getId())) {
					Log.e(TAG,"Failed to change sharedpreferences");
				}
			}
			// The selection listener is told only while export mode is on.
			if (isExportingPhotos && onSelectionChangedListener!=null) {
				onSelectionChangedListener.run();
			}
		}
	};

	class ViewHolder {
		CheckBox checkbox;
		ProgressBar progressbar;
		ImageView image;
	}
}
