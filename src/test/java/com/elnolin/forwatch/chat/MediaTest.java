/*
 * Tests voice and picture messages end to end, with the device's part played by test doubles.
 * setUp gives each test a fresh backend with Ann and Bob as friends, installs the AMR-aware player
 * decoder and starts collecting every new player, so playing() only sees this test's players. The
 * voice tests hold the record button through Chats.hold and compare the recording limits and
 * bubbles for a friend chat and a watch chat. The picture test registers Gallery as the media
 * store: the photo picker lists its paths, and the camera's output uri maps back to a file through
 * it.
 */
package com.elnolin.forwatch.chat;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.AppTestRunner;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.talk.ChatMsg;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Chat;
import backend.Phone;
import backend.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice and picture messages, with the device's microphone, player, camera and camera roll. */
@RunWith(AppTestRunner.class)
public class MediaTest {

    /**
     * Rebuilt by setUp before each test.
     */
    private Backend backend;
    private State.Account me;
    private State.Account bob;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.start();
        me = Chats.account(backend, "Ann");
        bob = Chats.account(backend, "Bob");
        backend.contacts.befriend(me.userid, bob.userid);
        Chats.installPlayer();
        // Clears PLAYERS first, so a player from an earlier test cannot satisfy playing().
        Chats.collectPlayers();
    }

    @Test
    public void voiceGoesBothWaysStopsAtSixtySecondsAndPlaysAsTheStoredModeSays() throws Exception {
        Phone bobs = backend.sockets.phone(bob);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        // Held for 62 s: the app ends a recording for a friend at 60 s and sends it.
        AppHost.click(chat, R.id.model_btn);
        // Chats.hold adds 300 ms of AMR frames to the recorder's file each step for as long as the
        // recorder records, so the app's stop at 60 s ends the loop before 62 s.
        File recording = Chats.hold(chat, 62000);
        Chat.Message m = bobs.message();
        assertEquals(Chat.VOICE, m.type);
        assertArrayEquals(Chats.read(recording.getPath()), m.data);
        int length = Chats.amrLength(m.data);
        // Capped at 60000 ms, with slack below for where the stop falls between the 300 ms writes.
        assertTrue(String.valueOf(length), length > 59000 && length <= 60000);
        Chats.untilBubbles(chat, "> voice 60\"");

        // Moves to a new second so the received clip lists after the sent one.
        Chats.nextSecond();
        assertEquals(0, bobs.send(me.userid, false, Chat.VOICE, Chats.amr(3000)));
        Chats.untilBubbles(chat, "> voice 60\"", "< voice 3\"");
        // A bubble's width grows with its clip: from 60dp up to chat_max_length at the longest clip (60").
        int longest = ((TextView) Chats.rows(chat).get(0).findViewById(R.id.tv_chatcontent_right)).getMinWidth();
        int shortest = ((TextView) Chats.rows(chat).get(1).findViewById(R.id.tv_chatcontent_left)).getMinWidth();
        float density = chat.getResources().getDisplayMetrics().density;
        assertTrue(shortest + " " + longest, 60 * density < shortest && shortest < longest
                && longest <= chat.getResources().getDimension(R.dimen.chat_max_length));
        // The circle shows on the received clip until it is clicked, and then turns invisible.
        assertEquals(View.VISIBLE, Chats.rows(chat).get(1).findViewById(R.id.iv_voice_circle).getVisibility());
        Chats.rows(chat).get(1).findViewById(R.id.tv_chatcontent_left).performClick();
        // The adapter's item holds the local path of the received clip, which playing() matches
        // against the collected players.
        String received = ((ChatMsg) Chats.adapter(Chats.list(chat)).getItem(1)).getData();
        assertArrayEquals(Chats.amr(3000), Chats.read(received));
        assertTrue(Chats.playing(received));
        assertEquals(View.INVISIBLE, Chats.rows(chat).get(1).findViewById(R.id.iv_voice_circle).getVisibility());

        // The earpiece, chosen in the "more" panel, is kept for the next time the chat opens.
        AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
        // A newly opened chat plays through the speaker.
        assertTrue(audio.isSpeakerphoneOn());
        AppHost.click(chat, R.id.more_btn);
        AppHost.click(chat, R.id.item_headphone_mode);
        assertEquals("语音播放模式切换为听筒播放", AppHost.toast());
        assertFalse(audio.isSpeakerphoneOn());
        // The earpiece setting puts audio in call mode; closing the chat restores the speaker and
        // normal mode, yet reopening brings the earpiece choice back.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        AppHost.close(chat);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        chat = Chats.openChat(main, Chats.FRIENDS, "Bob");
        assertFalse(audio.isSpeakerphoneOn());
        AppHost.click(chat, R.id.more_btn);
        AppHost.click(chat, R.id.item_speaker_mode);
        assertEquals("语音播放模式切换为扬声器播放", AppHost.toast());
        assertTrue(audio.isSpeakerphoneOn());
        bobs.close();
    }

    @Test
    public void aWatchChatEndsVoiceAtTenSecondsAndOffersNoPictures() throws Exception {
        // The watch is bound to Ann as its guardian, so it shows in her watch group.
        final int son = Chats.watch(backend, "小明", me);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.WATCHES, "小明");
        AppHost.click(chat, R.id.more_btn);
        // A watch chat hides the camera and photo entries; the second click closes the panel
        // again.
        assertEquals(View.GONE, chat.findViewById(R.id.ll_camera).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_photo).getVisibility());
        AppHost.click(chat, R.id.more_btn);

        AppHost.click(chat, R.id.model_btn);
        // Held for 12 s, but a watch chat stops at 10 s, as the "10\"" bubble shows.
        Chats.hold(chat, 12000);
        Chats.untilBubbles(chat, "> voice 10\"");
        // The backend queues messages meant for the watch; take removes them once the count
        // reaches one.
        AppHost.until("the watch got it", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.chat.waiting(son) == 1;
            }
        });
        Chat.Message m = backend.chat.take(son).get(0);
        assertEquals(Chat.VOICE, m.type);
        assertTrue(Chats.amrLength(m.data) <= 10000);

        Chats.nextSecond();
        // The watch sends through the backend directly, and 0 means it was accepted.
        assertEquals(0, backend.sockets.watchSends(son, me.userid, false, Chat.VOICE, Chats.amr(4000)));
        Chats.untilBubbles(chat, "> voice 10\"", "< voice 4\"");
        AppHost.close(chat);
        // After the chat closes, the conversation row shows the voice placeholder with no unread
        // count appended.
        Chats.untilConversations(Chats.conversations(main), "小明: [语音]");
    }

    @Test
    public void picturesFromTheGalleryAndTheCameraGoAndAReceivedOneOpensInTheViewer() throws Exception {
        // The photo file is registered as the only camera-roll entry, so the picker's first grid
        // cell is this photo.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p1.jpg");
        Chats.write(photo, Chats.jpeg(40, 30, Color.RED));
        Gallery.PATHS.clear();
        Gallery.PATHS.add(photo.getPath());
        // Registers Gallery under the media store's "media" authority, so the app's MediaStore
        // queries and calls reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Phone bobs = backend.sockets.phone(bob);
        Activity main = Chats.login(backend, me);
        ChatActivity chat = Chats.openChat(main, Chats.FRIENDS, "Bob");

        AppHost.click(chat, R.id.more_btn);
        AppHost.click(chat, R.id.item_popupwindows_Photo);
        Activity picker = AppHost.next();
        assertTrue(picker instanceof PhotoSelectorActivity);
        View screen = picker.getWindow().getDecorView();
        AppHost.find(screen, GridView.class).performItemClick(null, 0, 0);
        AppHost.withText(screen, "完成").performClick();
        // The picker's result is passed to the chat by hand, using the picker's own intent, result
        // code and data.
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Chat.Message m = bobs.message();
        assertEquals(Chat.PICTURE, m.type);
        assertEquals("40x30", Chats.size(m.data));
        Chats.untilBubbles(chat, "> picture");

        // The camera: Android hands back RESULT_OK once the photo is in the file the app named.
        Chats.nextSecond();
        AppHost.click(chat, R.id.more_btn);
        AppHost.click(chat, R.id.item_popupwindows_camera);
        // The camera intent is captured instead of started, so the test plays the camera by
        // writing the file itself.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's id picks the path Gallery recorded for it: p1.jpg is entry 1, so a file
        // scanned next gets id 2 and maps to PATHS.get(1).
        Chats.write(Gallery.file(out), Chats.jpeg(64, 48, Color.BLUE));
        // The result carries no data; the app must read the photo from the file it named.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        m = bobs.message();
        assertEquals(Chat.PICTURE, m.type);
        assertEquals("64x48", Chats.size(m.data));
        Chats.untilBubbles(chat, "> picture", "> picture");

        Chats.nextSecond();
        byte[] his = Chats.jpeg(20, 10, Color.GREEN);
        assertEquals(0, bobs.send(me.userid, false, Chat.PICTURE, his));
        Chats.untilBubbles(chat, "> picture", "> picture", "< picture");
        Chats.rows(chat).get(2).findViewById(R.id.tv_image_left).findViewById(R.id.iv_show_image).performClick();
        Activity viewer = AppHost.next();
        assertTrue(viewer instanceof PhotoPreviewActivity);
        @SuppressWarnings("unchecked")
        List<PhotoModel> photos = (List<PhotoModel>) viewer.getIntent().getSerializableExtra("photos");
        int position = viewer.getIntent().getIntExtra("position", -1);
        // The viewer gets every picture of the chat, so the received one is at position 2 and the
        // counter reads "3/3".
        assertEquals(2, position);
        assertArrayEquals(his, Chats.read(photos.get(position).getOriginalPath()));
        assertTrue(AppHost.texts(viewer.getWindow().getDecorView()).contains("3/3"));
        bobs.close();
    }

    /**
     * The device's media store: the camera roll's pictures, by number. Android has a file the
     * camera is to write scanned into it ("scan_file") and hands the camera its content: uri.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Static and shared by the app's calls and the test; the picture test clears it first, and
         * ids are 1-based positions in it.
         */
        static final List<String> PATHS = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "scan_file" is handled; any other method gets null.
            if (!"scan_file".equals(method)) {
                return null;
            }
            PATHS.add(arg);
            Bundle out = new Bundle();
            // The new id is the list size after the add, so a first path gets 1 and file()
            // subtracts one to find it again.
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PATHS.size()));
            return out;
        }

        /** The file a content: uri of the store stands for (where the camera writes). */
        static File file(Uri uri) {
            return new File(PATHS.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection and selection, and returns every path in the DATA column
            // in insertion order; an empty PATHS gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : PATHS) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
