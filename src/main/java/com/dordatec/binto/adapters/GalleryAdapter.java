/*
 * Feeds a ViewPager one page per row of a photo cursor. Each page is inflated on demand, and its
 * full-size image is loaded by a LoadImageTask. Tasks are stored by page position, so destroyItem
 * can cancel a page's load when the pager drops it, and release cancels every task still stored.
 * getPhoto and getView move the one shared cursor to the requested row.
 */
package com.dordatec.binto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoPhoto;
import com.dordatec.binto.tasks.LoadImageTask;

import java.util.HashMap;

public class GalleryAdapter extends PagerAdapter {
    private static final String TAG = "GalleryAdapter";
    private Context context;
    private Cursor cursor;
    /**
     * Running image loads, keyed by page position; entries are removed when a page is destroyed or
     * release is called.
     */
    private HashMap<Integer, LoadImageTask> tasks;

    public GalleryAdapter(Context context, Cursor c) {
        this.context = context;
        cursor = c;
        tasks = new HashMap<Integer, LoadImageTask>();
    }

    @Override
    public int getCount() {
        // One page per cursor row, so an empty cursor gives an empty pager.
        return cursor.getCount();
    }

    public BintoPhoto getPhoto(int position) {
        // Moves the shared cursor, so any other reader sees its position change.
        cursor.moveToPosition(position);
        return new BintoPhoto(cursor);
    }

    public View getView(int position) {
        System.gc();
        // inflate new layout from xml
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.photo_gallery_item, null);

        ImageView imageview = (ImageView) view.findViewById(R.id.photo_gallery_img);
        ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The bar starts hidden; LoadImageTask receives it along with the image view.
        progressbar.setVisibility(View.GONE);

        cursor.moveToPosition(position);
        BintoPhoto photo = new BintoPhoto(cursor);

        LoadImageTask task = new LoadImageTask(imageview, progressbar, photo.getUrl());
        task.execute();
        // Stored so that destroyItem can cancel this page's load.
        tasks.put(position, task);
        return view;
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        View view = getView(position);

        ((ViewPager) collection).addView(view);

        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object o) {
        if (tasks.containsKey(position)) {
            LoadImageTask runningTask = tasks.get(position);
            runningTask.cancel();
            tasks.remove(position);
        }
        ((ViewPager) collection).removeView((View) o);
    }

    /**
     * Cancels all pending loads, for use when the pager is no longer needed.
     */
    public void release() {
        for (LoadImageTask runningTask : tasks.values()) {
            runningTask.cancel();
        }
        tasks.clear();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, since instantiateItem returns the inflated view.
        return view.equals(object);
    }
}
