package com.elnolin.forwatch.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.utils.Global;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the chat tests share: the chat screens, what they show, and the device's part (microphone, player, camera roll). */
final class Chats {

    // the groups of the app's address book
    static final int WATCHES = 0;
    static final int GROUPS = 1;
    static final int FRIENDS = 2;

    private Chats() {
    }

    static State.Account account(Backend backend, String nickname) throws Exception {
        return backend.addAccount(backend.newMobile(), AppHost.md5("secret1"), nickname);
    }

    static int watch(Backend backend, String name, State.Account guardian) {
        int id = backend.state.newWatchUserid();
        backend.state.addWatch(id, String.valueOf(id), backend.newMobile(), name);
        backend.state.bind(id, guardian.userid);
        return id;
    }

    /** From the start to the main screen, signed in on the chat server. */
    static Activity login(final Backend backend, final State.Account me) throws Exception {
        Activity main = AppHost.login(me.mobile, "secret1");
        assertTrue(main instanceof MainActivity);
        untilSignedIn(backend, me);
        return main;
    }

    static void untilSignedIn(final Backend backend, final State.Account me) throws Exception {
        AppHost.until("signed in on the chat server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.sockets.online(me.userid) && Global.isChangeServerSuccess();
            }
        });
    }

    /** The chat server drops the app's connection (the network went); waits until the app knows. */
    static void drop(Backend backend, State.Account me) throws Exception {
        backend.sockets.drop(me.userid);
        AppHost.until("the app lost the chat server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Global.isChangeServerSuccess();
            }
        });
    }

    /** The address book (talk tab, second page), once this group of it shows the name. */
    static ExpandableListView addressBook(Activity main, final int group, final String name) throws Exception {
        AppHost.click(main, R.id.main_tab_talk);
        AppHost.click(main, R.id.radio1);
        final ExpandableListView book = (ExpandableListView) main.findViewById(R.id.explistview);
        AppHost.until(name + " in the address book", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int child = index(book, group, name);
                // and the list has taken the change (a row is clicked at its place in the list)
                long packed = ExpandableListView.getPackedPositionForChild(group, child);
                return child >= 0 && book.getExpandableListPosition(book.getFlatListPosition(packed)) == packed;
            }
        });
        return book;
    }

    private static int index(ExpandableListView book, int group, String name) {
        for (int i = 0; i < book.getExpandableListAdapter().getChildrenCount(group); i++) {
            // null: the list shrank since the count (the socket thread refreshes it)
            View row = book.getExpandableListAdapter().getChildView(group, i, false, null, book);
            if (row != null && AppHost.texts(row).trim().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The chat with a friend, a watch or a group, opened from the address book (a friend's through its detail). */
    static ChatActivity openChat(Activity main, int group, String name) throws Exception {
        ExpandableListView book = addressBook(main, group, name);
        int flat = book.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, index(book, group, name)));
        book.performItemClick(null, flat, 0);
        AppHost.idle();
        Activity next = AppHost.next();
        if (next instanceof FriendDetailActivity) {
            AppHost.click(next, R.id.send_message);
            next = AppHost.next();
        }
        assertTrue(String.valueOf(next), next instanceof ChatActivity);
        return (ChatActivity) next;
    }

    /**
     * Waits for the clock's next second: chats keep times to the second and list messages of the
     * same second in no set order.
     */
    static void nextSecond() throws Exception {
        final long second = System.currentTimeMillis() / 1000;
        AppHost.until("the next second", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() / 1000 > second;
            }
        });
    }

    static void say(ChatActivity chat, String text) {
        AppHost.type(chat, R.id.chat_edit_box, text);
        AppHost.click(chat, R.id.send_btn);
    }

    static ListView list(Activity chat) {
        return (ListView) chat.findViewById(R.id.chat_main);
    }

    static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The message rows as a person sees them. */
    static List<View> rows(Activity chat) {
        ListView list = list(chat);
        ListAdapter adapter = adapter(list);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /**
     * One message row: "> " sent or "< " received (with the sender's name in a group), then the
     * text, "gif express_N_g", "voice N\"" or "picture"; a sent one that is still going ends in
     * " …", a failed one in " !".
     */
    static String bubble(View row) {
        boolean in = row.findViewById(R.id.rl_recv).getVisibility() == View.VISIBLE;
        if (!in && row.findViewById(R.id.rl_send_right).getVisibility() != View.VISIBLE) {
            return ((TextView) row.findViewById(R.id.tv_sendtime)).getText().toString();
        }
        StringBuilder s = new StringBuilder(in ? "< " : "> ");
        TextView nick = (TextView) row.findViewById(R.id.nicname);
        if (in && nick.getVisibility() == View.VISIBLE) {
            s.append(nick.getText()).append(": ");
        }
        TextView text = (TextView) row.findViewById(in ? R.id.tv_chatcontent_left : R.id.tv_chatcontent_right);
        ImageView gif = (ImageView) row.findViewById(in ? R.id.gv_gif_left : R.id.gv_gif_right);
        TextView length = (TextView) row.findViewById(in ? R.id.rcd_time_left : R.id.rcd_time_right);
        if (gif.getVisibility() == View.VISIBLE) {
            int res = shadowOf(gif.getDrawable()).getCreatedFromResId();
            s.append("gif ").append(row.getResources().getResourceEntryName(res));
        } else if (row.findViewById(in ? R.id.tv_image_left : R.id.tv_image_right).getVisibility() == View.VISIBLE) {
            s.append("picture");
        } else if (length.getText().length() > 0) {
            s.append("voice ").append(length.getText());
        } else {
            s.append(text.getText());
        }
        ImageView state = (ImageView) row.findViewById(R.id.iv_anim_right);
        if (!in && state.getVisibility() == View.VISIBLE) {
            boolean failed = shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.fb_msg_tip;
            s.append(failed ? " !" : " …");
        }
        return s.toString();
    }

    static List<String> bubbles(Activity chat) {
        List<String> all = new ArrayList<String>();
        for (View row : rows(chat)) {
            all.add(bubble(row));
        }
        return all;
    }

    static void untilBubbles(final Activity chat, final String... expected) throws Exception {
        final List<String> want = java.util.Arrays.asList(expected);
        final List<String>[] seen = new List[1];
        boolean ok = AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                seen[0] = bubbles(chat);
                return seen[0].equals(want);
            }
        }, 10000);
        assertTrue("bubbles " + want + ", seen " + seen[0], ok);
    }

    /** The conversation list (talk tab, first page). */
    static ListView conversations(Activity main) {
        AppHost.click(main, R.id.main_tab_talk);
        AppHost.click(main, R.id.radio0);
        return (ListView) main.findViewById(R.id.msg_history_detail);
    }

    /** Each conversation: "name: last message (unread)", as the rows show them. */
    static List<String> conversationRows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView count = (TextView) row.findViewById(R.id.tv_msg_count);
            rows.add(((TextView) row.findViewById(R.id.tv_nicname)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tv_msg)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " (" + count.getText() + ")" : ""));
        }
        return rows;
    }

    /** The time label of a conversation row. */
    static String conversationTime(ListView list, int position) {
        View row = adapter(list).getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_msg_time)).getText().toString();
    }

    static void untilConversations(final ListView list, String... expected) throws Exception {
        final List<String> want = java.util.Arrays.asList(expected);
        final List<String>[] seen = new List[1];
        boolean ok = AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                seen[0] = conversationRows(list);
                return seen[0].equals(want);
            }
        }, 10000);
        assertTrue("conversations " + want + ", seen " + seen[0], ok);
    }

    /** The texts of a notification's own layout. */
    static String notificationTexts(int id) {
        Notification n = notification(id);
        if (n == null) {
            return null;
        }
        return AppHost.texts(n.contentView.apply(RuntimeEnvironment.getApplication(), null));
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    // ---- the device's part

    /** The app's process comes to the front (true) or goes behind others (false), as Android ranks it. */
    static void foreground(boolean front) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    static void screen(boolean on) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
    }

    /** An AMR-NB file of this length (20 ms frames of the 4.75 kbit/s mode), as the recorder writes it. */
    static byte[] amr(long ms) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = "#!AMR\n".getBytes();
        out.write(head, 0, head.length);
        for (long t = 0; t < ms; t += 20) {
            byte[] frame = new byte[13];
            frame[0] = 0x04;
            frame[1] = (byte) t;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    /** The length of an AMR-NB file in ms, or -1 if it is none. */
    static int amrLength(byte[] data) {
        if (data.length < 6 || !new String(data, 0, 6).equals("#!AMR\n")) {
            return -1;
        }
        int frames = 0;
        for (int i = 6; i < data.length; i += AMR_FRAME[(data[i] >> 3) & 0x0f]) {
            frames++;
        }
        return frames * 20;
    }

    /** The player's decoder: it knows a file's length from its AMR frames (nothing else plays here). */
    static void installPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                try {
                    int ms = amrLength(Files.readAllBytes(new File(path).toPath()));
                    return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
                } catch (IOException e) {
                    return null;
                }
            }
        });
    }

    /** Whether a player plays this file now (players are collected from their creation on). */
    static final List<android.media.MediaPlayer> PLAYERS = new ArrayList<android.media.MediaPlayer>();

    static void collectPlayers() {
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                PLAYERS.add(player);
            }
        });
    }

    static boolean playing(String path) {
        for (android.media.MediaPlayer p : PLAYERS) {
            if (DataSource.toDataSource(path).equals(shadowOf(p).getDataSource()) && p.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A person holds the voice button for up to {@code ms} (the app may stop the recording
     * earlier) and lets go; the microphone's recording grows in the recorder's file meanwhile.
     * Returns the file.
     */
    static File hold(ChatActivity chat, long ms) throws Exception {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // a frame: the button is laid out
        View button = chat.findViewById(R.id.chat_speaking);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        assertTrue("the voice button shows", button.getVisibility() == View.VISIBLE && button.getHeight() > 0);
        long t = android.os.SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mRcdMeter"), "mRecorder");
        ShadowMediaRecorder mic = shadowOf(recorder);
        File file = new File(mic.getOutputPath());
        for (long held = 0; held < ms && mic.getState() == ShadowMediaRecorder.STATE_RECORDING; held += 300) {
            write(file, amr(Math.min(held + 300, ms)));
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        t = android.os.SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
        return file;
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** A photo as a camera stores it: a JPEG of this size and colour. */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** "WxH" of a picture's bytes, or null if they are none. */
    static String size(byte[] picture) {
        Bitmap b = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        return b == null ? null : b.getWidth() + "x" + b.getHeight();
    }
}
