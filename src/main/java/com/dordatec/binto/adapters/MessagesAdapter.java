/*
 * Binds chat rows from a message cursor. A row with message id -1 is shown as a server
 * announcement. Any other row is a user message; its bubble, avatar side and name prefix depend on
 * whether the sender is the active group's user. Sender details come from BintoCacheRepository.
 * Each ViewHolder schedules a repeating runnable on the adapter's handler. Every 10 seconds it
 * refreshes the relative time label, until the cursor is closed.
 */
package com.dordatec.binto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dordatec.binto.R;
import com.dordatec.binto.localcache.BintoCacheRepository;
import com.dordatec.binto.objects.BintoGroup;
import com.dordatec.binto.objects.BintoMessage;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.views.AvatarImage;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MessagesAdapter extends CursorAdapter {

    /**
     * Refresh interval in milliseconds: 10000 ms is 10 seconds.
     */
    private final static int TIMESTAMP_REFRESH_INTERVAL = 10000;

    private BintoGroup group;
    private BintoCacheRepository cache;

    /**
     * Bound to the looper of the thread that builds the adapter, so the posted refreshes run on
     * that thread.
     */
    private Handler handler = new Handler();

    public MessagesAdapter(Context context, Cursor c) {
        super(context, c);
        // The active group is read once here. Later changes to it are not seen by this adapter.
        group = BintoGroup.getActiveGroup(context);
        cache = new BintoCacheRepository(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        // Only the first row gets 10px top padding. Other rows reset it to 0 because recycled
        // views may carry padding from the first row.
        if (cursor.isFirst()) {
            view.setPadding(0, 10, 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }

        BintoMessage message = new BintoMessage(cursor);
        vh.message = message;
        // May be null when the sender is not cached; later branches fall back to the numeric user
        // id.
        BintoUser user = cache.getUser(message.getUserId());

        // Id -1 marks an announcement: only the announcement text and the server background are
        // shown.
        if (message.getId() == -1) {
            vh.nametext.setVisibility(View.GONE);
            vh.announcement.setVisibility(View.VISIBLE);
            vh.avatarMe.setVisibility(View.GONE);
            vh.avatarThem.setVisibility(View.GONE);
            vh.announcement.setText(message.getText());
            vh.time.setVisibility(View.GONE);
            vh.background.setBackgroundResource(R.drawable.chat_servermes);
        } else {
            // Fallback label, for example "42" for user id 42, used when the cache has no display
            // name.
            String senderName = Integer.toString(message.getUserId());
            AvatarImage avatar;
            vh.announcement.setVisibility(View.GONE);
            vh.nametext.setVisibility(View.VISIBLE);

            if (message.getUserId() == group.getUserId()) {
                vh.avatarMe.setVisibility(View.VISIBLE);
                vh.avatarThem.setVisibility(View.GONE);
                vh.avatarMe.setUser(message.getUserId());
                vh.background.setBackgroundResource(R.drawable.bubble_me);
                // Own messages are always labelled "me", whatever the cache holds.
                senderName = "me";
                avatar = vh.avatarMe;
            } else {
                vh.avatarMe.setVisibility(View.GONE);
                vh.avatarThem.setVisibility(View.VISIBLE);
                vh.avatarThem.setUser(message.getUserId());
                vh.background.setBackgroundResource(R.drawable.bubble_them);
                if (user != null) {
                    senderName = user.getDisplayName();
                }
                avatar = vh.avatarThem;
            }
            // A cached user fills the avatar from the user object; otherwise only the id is
            // passed.
            if (user != null) {
                avatar.setUser(user);
            } else {
                avatar.setUser(message.getUserId());
            }
            // The color span covers only the name. For example, "me: hi" colors characters 0 to 2,
            // and the colon and text keep the default color.
            int nickLength = senderName.length();
            SpannableString nick = new SpannableString(senderName + ": " + message.getText());
            nick.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chatUserName)), 0, nickLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.nametext.setText(nick);
            vh.time.setVisibility(View.VISIBLE);

            // Set right away so the label is correct before the first timed refresh.
            vh.updateTimeStamp();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_row, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.avatarMe = (AvatarImage) view.findViewById(R.id.chat_avatar_me);
        vh.avatarThem = (AvatarImage) view.findViewById(R.id.chat_avatar_other);
        vh.nametext = (TextView) view.findViewById(R.id.chat_user_name_text);
        vh.time = (TextView) view.findViewById(R.id.chat_time);
        vh.announcement = (TextView) view.findViewById(R.id.chat_server_message);
        vh.background = view.findViewById(R.id.chat_bubble_lo);
        view.setTag(vh);
        bindView(view, context, cursor);
        return view;
    }

    /**
     * Each holder starts its own repeating refresh on the adapter's handler, which ends once the
     * adapter's cursor is closed.
     */
    private class ViewHolder {
        private AvatarImage avatarMe;
        private AvatarImage avatarThem;
        private TextView nametext;
        private TextView time;
        private TextView announcement;
        private View background;
        private BintoMessage message;

        public ViewHolder() {
            // The first refresh is posted before bindView assigns message, so the runnable checks
            // message for null.
            handler.postDelayed(updateTimeLabel, TIMESTAMP_REFRESH_INTERVAL);
        }

        private Runnable updateTimeLabel = new Runnable() {
            public void run() {
                // Skips announcement rows, whose time label is hidden, but keeps rescheduling
                // either way until the chat closes the cursor.
                if (message != null && message.getUserId() != BintoMessage.SYSTEM_MESSAGE
                        && time.getVisibility() == View.VISIBLE) {
                    updateTimeStamp();
                }

                // The closed adapter cursor is the only thing that stops the repeat. Until then
                // every holder keeps rescheduling itself.
                if (!getCursor().isClosed()) {
                    handler.postDelayed(this, TIMESTAMP_REFRESH_INTERVAL);
                }
            }
        };

        public void updateTimeStamp() {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar.getTime gives an absolute instant, so the UTC zone does not change the
            // comparison. For a message at 12:00:30: at 12:01:10 the cutoff is 12:00:10, which is
            // before it, so the label is "Few seconds ago...". At 12:01:40 the cutoff is 12:00:40,
            // and the relative string is used.
            cal.add(Calendar.MINUTE, -1);
            Date nowMinusOneMinute = cal.getTime();

            if (nowMinusOneMinute.before(message.getTime())) {
                time.setText("Few seconds ago...");
            } else {
                // Minute resolution for recent times; past the week transition, the framework
                // shows a date instead of a relative time.
                time.setText(DateUtils.getRelativeDateTimeString(
                        background.getContext(), message.getTime().getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, 0));
            }
        }
    }
}
