/*
 * Binds attendee rows from a user cursor: display name, numeric id, a location icon when both
 * coordinates are present, and the avatar. Only the active group's own user gets an edit button.
 * Its clicks go through one shared listener that reads the callback at click time, so
 * setOnEditClickedListener works even after rows exist.
 */
package com.dordatec.binto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.views.AvatarImage;

public class UsersAdapter extends CursorAdapter {
    private BintoGroup group;

    private View.OnClickListener onEditClickedCallback;

    public UsersAdapter(Context context, Cursor c) {
        super(context, c);
        // The active group is read once; its user id decides which row shows the edit button.
        group = BintoGroup.getActiveGroup(context);
    }

    public void setOnEditClickedListener(View.OnClickListener callback) {
        onEditClickedCallback = callback;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        BintoUser user = new BintoUser(cursor);
        vh.name.setText(user.getDisplayName());
        vh.id.setText(Integer.toString(user.getId()));
        // The icon needs both latitude and longitude. INVISIBLE keeps its space, so rows stay
        // aligned.
        if (user.getLocationLat() != null && user.getLocationLong() != null) {
            vh.location.setVisibility(View.VISIBLE);
        } else {
            vh.location.setVisibility(View.INVISIBLE);
        }
        // Other users' rows use GONE, which removes the button from the layout entirely.
        if (user.getId() == group.getUserId()) {
            vh.edit.setVisibility(View.VISIBLE);
        } else {
            vh.edit.setVisibility(View.GONE);
        }
        vh.avatar.setUser(user);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.attendance_row, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.avatar = (AvatarImage) view.findViewById(R.id.avatar);
        vh.id = (TextView) view.findViewById(R.id.attendance_row_id);
        vh.name = (TextView) view.findViewById(R.id.attendance_row_name);
        vh.location = (ImageView) view.findViewById(R.id.attendance_row_location);
        vh.edit = (ImageButton) view.findViewById(R.id.edit);
        // Every row shares one listener; the clicked view is passed on unchanged.
        vh.edit.setOnClickListener(onClick);
        view.setTag(vh);
        bindView(view, context, cursor);
        return view;
    }

    /**
     * Forwards to the current callback at click time. With no callback set, the click is ignored.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onEditClickedCallback != null) {
                onEditClickedCallback.onClick(view);
            }
        }
    };

    private class ViewHolder {
        AvatarImage avatar;
        TextView name;
        TextView id;
        ImageView location;
        ImageButton edit;
    }
}
