/*
 * Drives the app's picture features under Robolectric: picking pictures from an album, taking
 * photos, cropping and uploading them, saving a shared picture to the gallery, and showing a QR
 * code. A content provider registered under the media authority stands in as the device's media
 * store, so the app's queries, inserts and file opens reach a static row list that the tests fill
 * with picture(). Most tests start the app through home() and often page(), call a page-facing
 * method with call(), then walk the activities the app starts with follow() and back(), passing
 * results down the stack by hand. Results are read from what the app sends to the page's
 * JavaScript, from toasts and dialogs, and by fetching uploaded pictures back to check their
 * sizes. Static state in the provider, the application and the image loader is reset around each
 * test.
 */
package com.evvidor.box5;

import static com.evvidor.box5.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ald.skb.ui.LdClipPicActivity;
import ali.img.ImageLoader;

/** Pictures from a page: album, camera, crop and upload; the share picture; the QR code. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * The storage pair the app requests for the album and the share picture; refuse() answers
     * both, in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Column order of every media-store row: picture() and insert() build their Object[] rows in
     * this exact order, so r[5] is the mime type and r[6] the modified time.
     */
    private static final String[] COLS = {Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.DATE_MODIFIED};

    /** The device's media store: image rows (the query keeps the mime types its selection names, newest first). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Shared by the provider and the test, and cleared in setUp. Each row's _ID equals its
         * index, because rows are only appended with rows.size() as the id, and openFile relies on
         * this to turn a URI id back into a row.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * While true, insert answers null, which the app sees as a failed save.
         */
        static boolean full;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(COLS);
            // A row is kept only if its mime type appears in double quotes inside the selection,
            // so a selection naming "image/jpeg" and "image/png" drops a gif row; a null selection
            // keeps every row. Sorting on the negated modified time puts the newest first: times
            // 300, 200, 100 come out in that order. The order argument is ignored.
            rows.stream().filter(r -> sel == null || sel.contains("\"" + r[5] + "\""))
                    .sorted(Comparator.comparingLong(r -> -(long) r[6])).forEach(c::addRow);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            if (full) return null;
            // New pictures go under Pictures/ on external storage, named by the display name the
            // app supplies.
            File f = new File(Environment.getExternalStorageDirectory(), "Pictures/" + v.getAsString(Media.DISPLAY_NAME));
            f.getParentFile().mkdirs();
            // Every inserted row gets bucket "0" and modified time 0; its id is the index it is
            // about to take.
            rows.add(new Object[]{rows.size(), f.getPath(), "0", "Pictures", f.getName(), v.getAsString(Media.MIME_TYPE), 0L});
            // rows.size() - 1 is the index just added, for example 0 on the first insert after
            // setUp.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file at the row's path in the mode the caller asks for, so the camera
            // helper can write a photo into a URI that insert handed out.
            return ParcelFileDescriptor.open(new File((String) rows.get((int) ContentUris.parseId(uri))[1]), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * Set by home(); the helpers that walk activities all read it, so home() must run first.
     */
    private AppDriver app;
    private Application ctx;
    /**
     * The upload address passed to the page methods: the base_url resource with "upload" appended.
     */
    private String upload;

    /** A new process before and after each test: the app starts from StartActivity again, with a new image loader. */
    @Before
    @After
    public void newProcess() {
        // Runs both before and after each test, so no test inherits a started flag left by
        // whatever ran before it.
        TycApplication.appStarted = false;
        // Clearing the static field means the next ImageLoader.getInstance finds no loader left
        // over from an earlier test.
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        upload = ctx.getString(R.string.base_url) + "upload";
        // The rows and the full flag are static, so each test clears them before adding its own
        // pictures.
        MediaStoreProvider.rows.clear();
        MediaStoreProvider.full = false;
        // Registers the provider under the "media" authority, the one MediaStore URIs use, so the
        // app's content resolver calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes a w x h picture to out: a JPEG unless png. */
    private static void write(OutputStream out, int w, int h, boolean png) throws Exception {
        // The quality of 90 applies only to JPEG; PNG is lossless. The stream is closed here, so
        // every caller passes a fresh one.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A picture on storage (EXIF: turned 90 degrees when rotated), listed in the media store with its bucket and time. */
    private static String picture(String bucket, String name, int w, int h, boolean rotated, long modified) throws Exception {
        // These pictures sit in DCIM/<bucket>/, apart from the Pictures/ folder that insert()
        // uses.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name);
        f.getParentFile().mkdirs();
        write(new FileOutputStream(f), w, h, name.endsWith(".png"));
        // Only the EXIF tag changes and the pixels stay w x h, so the app has to read the tag to
        // show the picture turned, for example 300x200 shown as 200x300.
        if (rotated) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        // The mime type comes from the text after the first dot, with jpg mapped to jpeg: "a.jpg"
        // gives image/jpeg and "anim.gif" gives image/gif.
        String type = "image/" + name.substring(name.indexOf('.') + 1).replace("jpg", "jpeg");
        // The bucket id is the bucket name's hash as text, so pictures with the same bucket name
        // share a bucket.
        MediaStoreProvider.rows.add(new Object[]{MediaStoreProvider.rows.size(), f.getPath(), "" + bucket.hashCode(), bucket, name, type, modified});
        return f.getPath();
    }

    /** The home tab after the privacy consent, its page loaded. */
    private Activity home() throws Exception {
        app = new AppDriver().start(null);
        until(() -> dialog() != null);
        // Agrees to the consent dialog by finding the button whose text is the privacy_agree
        // string.
        find(dialog().getWindow().getDecorView(), Button.class, ctx.getString(R.string.privacy_agree)).performClick();
        // The long idle lets the home page load before its loading cover is closed.
        app.idle(5000);
        call(app.top(), "closeLdPageLoading", true);
        return app.top();
    }

    /** A page the home tab opened in a new window (LdH5Activity), loaded. */
    private Activity page(Activity home) throws Exception {
        // The page method takes JSON; this call opens the test page pics.htm in a new window.
        call(home, "openLdNewWin", "{\"url\":\"sp5My/pics.htm\"}");
        // The short idle lets the new window become the top activity before its loading cover is
        // closed.
        call(app.idle(500).top(), "closeLdPageLoading", true);
        return app.top();
    }

    /** The top activity has finished: its result goes to the one below, as the system hands it. */
    private Activity back() {
        // The driver's activity list is kept by hand: the finished top is removed here so that
        // top() returns the activity below it.
        Activity done = app.activities.remove(app.activities.size() - 1);
        assertTrue(done.isFinishing());
        // Passes the finished activity's own intent as the request, along with its result code and
        // data. The 300 ms idle then lets the receiver start whatever it starts in reply, so that
        // activity is on top when this returns.
        shadowOf(app.top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return app.idle(300).top();
    }

    /** The camera app: writes a w x h photo (none when w is 0) where the intent says and answers OK. */
    private Activity camera(Activity caller, int w, int h) throws Exception {
        // Takes the next activity the app started, which must be the camera capture; any other
        // action fails the test.
        Intent it = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.getAction());
        Uri out = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With w of 0 no file is written, yet the answer is still OK, like a camera that saved
        // nothing.
        if (w > 0) write(ctx.getContentResolver().openOutputStream(out), w, h, false);
        // The data is null, as camera apps answer when given EXTRA_OUTPUT, so the app must read
        // the photo from the URI it chose.
        shadowOf(caller).receiveResult(it, Activity.RESULT_OK, null);
        return app.idle(300).top();
    }

    /** The user refuses the storage permission a asked for, then the way to the settings (取消). */
    private void refuse(Activity a) {
        // 351 is the request code the album path answers on in these tests, and -1 is
        // PERMISSION_DENIED for both permissions; the app then shows a dialog whose negative
        // button is pressed.
        a.onRequestPermissionsResult(351, STORAGE, new int[]{-1, -1});
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle(300);
    }

    private static AbsListView list(Activity a) {
        // Returns the first AbsListView under the window's decor view.
        return find(a.getWindow().getDecorView(), AbsListView.class, null);
    }

    private static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        // One entry per child view, as collect gathers its text; only laid-out children count.
        for (int i = 0; i < list(a).getChildCount(); i++) collect(list(a).getChildAt(i), out);
        return out;
    }

    private static void tap(AbsListView list, int pos) {
        // The child index serves as both position and id, so pos must refer to a laid-out child.
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    private static Bitmap shown(View v) {
        // Throws ClassCastException if the view is not an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    private static String size(Bitmap b) {
        // Gives strings such as "720x1080", which the tests compare.
        return b.getWidth() + "x" + b.getHeight();
    }

    private void awaitToast(String text) {
        // The assert after the wait reports the last toast if the wait gave up.
        until(() -> text.equals(toast()));
        assertEquals(text, toast());
    }

    /** The sizes of the pictures the server stored, as the uploadPic answer the page gets names them. */
    private List<String> uploaded(Activity a) throws Exception {
        // Polls the page's JavaScript until the upload answer arrives; the assert below reports
        // whatever answer came instead.
        until(() -> js(a).startsWith(UPLOADED));
        String answer = js(a);
        assertTrue(answer, answer.startsWith(UPLOADED));
        List<String> out = new ArrayList<>();
        // The JSON lies between the first '{' and the last ')', which closes the syncPageContent
        // call, as in {"code":0,"urls":[...]}.
        JSONArray urls = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf(')'))).getJSONArray("urls");
        // Each url is fetched from the server and decoded, so the list holds the stored sizes in
        // the answer's order.
        for (int i = 0; i < urls.length(); i++) out.add(size(fetch(urls.getString(i))));
        return out;
    }

    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The stream is closed by try-with-resources; decodeStream returns null for data it
            // can't read.
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * What the page is sent when nothing is uploaded: the callback with an empty string.
     */
    private static final String NOTHING = "javascript:syncPageContent('callback.uploadPic','')";
    /**
     * The start of a successful upload answer, with code 0; the rest holds the urls.
     */
    private static final String UPLOADED = "javascript:syncPageContent('callback.uploadPic',{\"code\":0,";

    /** The album the page opened, its buckets listed. */
    private Activity album() {
        Activity album = app.follow();
        // follow() returns the activity the page started; the wait lets its buckets load.
        until(() -> list(album).getChildCount() > 0);
        return album;
    }

    /** Taps the picture at pos in the first bucket; the album hands it to the page. */
    private Activity pick(Activity album, int pos) {
        // Row 0 opens the first bucket's picture list.
        tap(list(album), 0);
        Activity pics = app.follow();
        tap(list(pics), pos);
        // Picking one picture makes the list close itself; the two back() calls then hand the pick
        // to the album, and the album's answer to the page. The returned top is the crop screen
        // when the page asked for cropping.
        until(pics::isFinishing);
        back();
        return back();
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void albumPictureIsCroppedAndUploaded() throws Exception {
        // new.jpg is both the newest Camera picture and the EXIF-turned one; the gif is the newest
        // of all.
        picture("Camera", "old.jpg", 400, 300, false, 100);
        String newest = picture("Camera", "new.jpg", 300, 200, true, 300);
        picture("Shots", "s.png", 200, 200, false, 200);
        // The album's selection filters out the gif, so Shots lists one picture.
        picture("Shots", "anim.gif", 200, 200, false, 400);
        shadowOf(ctx).grantPermissions(STORAGE);
        Activity page = page(home());
        // The last argument true leads to the crop screen; 3 is the picture limit passed.
        call(page, "openLdAlbum", upload, 3, true);
        Activity album = album();
        assertEquals(Arrays.asList("Camera(2)", "Shots(1)"), rows(album));
        ImageView cover = list(album).getChildAt(0).findViewById(R.id.albumView);
        // The bucket's cover is its newest picture, identified here by the path in its tag.
        assertEquals(newest, cover.getTag());
        // The cover loads off the UI thread; once it arrives, the 300x200 file turned by EXIF is
        // taller than it is wide.
        until(() -> shown(cover).getHeight() > shown(cover).getWidth());
        assertTrue(size(shown(cover)), shown(cover).getHeight() > shown(cover).getWidth());
        Activity clip = pick(album, 0);
        // The 300x200 picture turned to 200x300, scaled to the 720-wide screen: 720 * 300 / 200 =
        // 1080.
        assertEquals("720x1080", size(shown(clip.findViewById(R.id.src_pic))));
        clip.findViewById(R.id.sure).performClick();
        back();
        // Cropping yields one square picture.
        assertEquals(Arrays.asList("480x480"), uploaded(page));
    }

    @Test
    public void albumSeveralPicturesAreUploadedInOneRequest() throws Exception {
        picture("Camera", "a.jpg", 1500, 1000, false, 3);
        picture("Camera", "b.jpg", 300, 200, false, 2);
        picture("Camera", "c.png", 100, 100, false, 1);
        Activity home = home();
        call(home, "openLdAlbum", upload, 2, false);
        // No storage permission is held yet, so opening the album only requests it.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(ctx).grantPermissions(STORAGE);
        // Answering the request with 0 (PERMISSION_GRANTED) after granting lets the app go on to
        // the album.
        home.onRequestPermissionsResult(351, STORAGE, new int[]{0, 0});
        tap(list(album()), 0);
        Activity pics = app.follow();
        View confirm = pics.findViewById(R.id.btn_right);
        confirm.performClick();
        // Confirming with nothing chosen shows a toast and keeps the list open.
        assertEquals("请选择要上传的图片", toast());
        // With a limit of 2, the taps on 0 and 1 select those pictures; the tap on 2 is refused
        // with a toast.
        for (int pos : new int[]{0, 1, 2}) tap(list(pics), pos);
        assertEquals("你最多只能选择2张图片", toast());
        // Tapping 1 again deselects it, so 2 can be selected, which leaves a.jpg and c.png chosen.
        tap(list(pics), 1);
        tap(list(pics), 2);
        confirm.performClick();
        until(pics::isFinishing);
        back();
        back();
        // a.jpg at 1500x1000 comes back halved to 750x500, and c.png comes back unchanged at
        // 100x100, in list order.
        assertEquals(Arrays.asList("750x500", "100x100"), uploaded(home));
    }

    @Test
    public void albumRefusedOrDiscarded() throws Exception {
        picture("Camera", "a.jpg", 400, 300, false, 1);
        Activity page = page(home());
        call(page, "openLdAlbum", upload, 1, true);
        refuse(page);
        // After the storage refusal the page stays on top and no album opens.
        assertEquals(page, app.top());
        // granted to the page, withdrawn before the album opens
        shadowOf(ctx).grantPermissions(STORAGE);
        call(page, "openLdAlbum", upload, 1, true);
        // The permission is withdrawn between the page's check and the album's own check, so the
        // album asks again and is refused.
        shadowOf(ctx).denyPermissions(STORAGE);
        refuse(app.follow());
        assertEquals("暂无访问权限", toast());
        // The album stays open after the refusal; finishing it by hand lets back() pass its result
        // to the page.
        app.top().finish();
        back();
        shadowOf(ctx).grantPermissions(STORAGE);
        // The page's JavaScript before a discarded crop; it must be unchanged afterwards.
        String before = js(page);
        call(page, "openLdAlbum", upload, 1, true);
        pick(album(), 0).findViewById(R.id.discard).performClick();
        assertEquals(page, back());
        assertEquals(before, js(page));
    }

    @Test
    public void cameraPhotoIsCroppedOrUploadedFromTheTab() throws Exception {
        Activity home = home();
        call(home, "openLdCamera", upload, false);
        String[] camera = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The camera path requests the camera and storage-write permissions, in this order.
        assertEquals(Arrays.asList(camera), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(ctx).grantPermissions(camera);
        home.onRequestPermissionsResult(352, camera, new int[]{0, 0});
        // Storage is not mounted yet: the capture still starts, but on its answer the app shows
        // the no-storage toast and stays on the home tab.
        assertEquals(home, camera(home, 0, 0));
        assertEquals("未找到存储卡，无法存储照片！", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        call(home, "openLdCamera", upload, false);
        // Storage is now mounted, but the camera writes nothing, so the page gets the empty
        // answer.
        camera(home, 0, 0);
        until(() -> NOTHING.equals(js(home)));
        assertEquals(NOTHING, js(home));
        call(home, "openLdCamera", upload, true);
        // With cropping on, the 400x300 photo opens the crop screen.
        Activity clip = camera(home, 400, 300);
        // Shown on the 320-wide default screen: 320 * 300 / 400 = 240.
        assertEquals("320x240", size(shown(clip.findViewById(R.id.src_pic))));
        clip.findViewById(R.id.sure).performClick();
        back();
        assertEquals(Arrays.asList("256x256"), uploaded(home));
    }

    @Test
    public void cameraPhotoFromThePageAndTheAlbum() throws Exception {
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture("Camera", "a.jpg", 400, 300, false, 1);
        Activity page = page(home());
        // With an empty upload address the photo is taken, but nothing is uploaded and the page
        // gets the empty answer.
        call(page, "openLdCamera", "", false);
        camera(page, 400, 300);
        assertEquals(NOTHING, js(page));
        call(page, "openLdCamera", upload, false);
        // Without cropping, the 1600x1200 photo is uploaded at half size, 800x600.
        camera(page, 1600, 1200);
        assertEquals(Arrays.asList("800x600"), uploaded(page));
        call(page, "openLdAlbum", upload, 1, true);
        Activity album = album();
        // The album's take-photo entry, found by its text, starts the camera from within the
        // album.
        find(album.getWindow().getDecorView(), TextView.class, "拍照").performClick();
        camera(album, 600, 400);
        // The album passes the photo on, and the crop screen follows.
        Activity clip = back();
        assertTrue(clip instanceof LdClipPicActivity);
        // 600x400 on the 320-wide screen: 320 * 400 / 600 = 213.33, cut to 213.
        assertEquals("320x213", size(shown(clip.findViewById(R.id.src_pic))));
    }

    @Test
    public void sharePictureIsSavedToTheGallery() throws Exception {
        Activity page = page(home());
        String img = ctx.getString(R.string.base_url) + "img/share.png";
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to P only while the share picture is requested, so the app takes the path
        // that asks for storage; the finally block restores the real value for the rest of the
        // test and for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            call(page, "showLdSharePic", "{\"url\":\"" + img + "\",\"btnTitle\":\"存到相册\",\"btnBgColor\":\"#112233\",\"btnFontColor\":\"#445566\"}");
            assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions));
            shadowOf(ctx).grantPermissions(STORAGE);
            page.onRequestPermissionsResult(353, STORAGE, new int[]{0, 0});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        until(() -> dialog() != null);
        Dialog d = dialog();
        // The dialog's pixel matches the server image's pixel, so the dialog shows the fetched
        // picture.
        assertEquals(fetch(img).getPixel(1, 1), shown(d.findViewById(R.id.share_img)).getPixel(1, 1));
        TextView save = d.findViewById(R.id.btn_save);
        assertEquals("存到相册", save.getText().toString());
        // The given colours carry no alpha and are shown opaque: #445566 becomes 0xff445566.
        assertEquals(0xff445566, save.getCurrentTextColor());
        assertEquals(0xff112233, ((GradientDrawable) save.getBackground()).getColor().getDefaultColor());
        // insert now answers null, so the save fails, the failure toast shows, and the dialog
        // stays open.
        MediaStoreProvider.full = true;
        save.performClick();
        awaitToast("图片保存失败");
        assertTrue(d.isShowing());
        MediaStoreProvider.full = false;
        // This time the save succeeds, and the dialog closes.
        save.performClick();
        awaitToast("图片保存成功");
        assertFalse(d.isShowing());
        // The saved picture is row 0 because the failed insert added no row; the server's image is
        // 64x64.
        assertEquals("64x64", size(BitmapFactory.decodeFile((String) MediaStoreProvider.rows.get(0)[1])));
    }

    /** An image view of the album's rows, 100 x 100 once laid out. */
    private ImageView cover(boolean laidOut) {
        ImageView v = new ImageView(ctx);
        // Without layout params the view has no size to load into.
        if (laidOut) v.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        return v;
    }

    @Test
    public void imageLoaderGoesOnAfterClearedOrFailedLoads() throws Exception {
        // a is 400x300, and b is 300x400 turned by EXIF, so each fits a 100x100 view as 100x75.
        String a = picture("Camera", "a.jpg", 400, 300, false, 1);
        String b = picture("Camera", "b.jpg", 300, 400, true, 2);
        ImageLoader loader = ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
        // the album closed (clearTasks) with its covers still asked for
        loader.clearTasks();
        // Ten loads for paths that don't exist, queued between two clearTasks calls.
        for (int i = 0; i < 10; i++) loader.displayImage(i, "gone" + i, cover(true));
        loader.clearTasks();
        // Lets pending work settle before a real load, which must still complete.
        Thread.sleep(300);
        ImageView first = cover(true);
        ImageLoader.getInstance(2, ImageLoader.Type.LIFO).displayImage(0, a, first);
        until(() -> first.getDrawable() != null);
        // 400x300 fitted into 100x100 keeps its aspect: 100x75.
        assertEquals("100x75", size(shown(first)));
        // loads that fail (views not laid out yet); getInstance has the next load measure its view again
        ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
        // Ten views with no layout params, so these loads have no size to work to.
        for (int i = 0; i < 10; i++) loader.displayImage(i, b, cover(false));
        Thread.sleep(300);
        ImageView second = cover(true);
        loader.displayImage(0, b, second);
        until(() -> second.getDrawable() != null);
        // b is read as 300x400, turned by its EXIF to 400x300, then fitted into 100x100.
        assertEquals("100x75", size(shown(second)));
    }

    @Test
    public void sharePictureDefaultsCloseAndBack() throws Exception {
        Activity page = page(home());
        // a font colour the parser refuses is the default one
        String json = "{\"url\":\"" + ctx.getString(R.string.base_url) + "img/share.png\",\"btnFontColor\":\"#fff\"}";
        call(page, "showLdSharePic", json);
        // Without the SDK_INT change, no permission is requested before the dialog.
        assertNull(shadowOf(page).getLastRequestedPermission());
        until(() -> dialog() != null);
        Dialog d = dialog();
        TextView save = d.findViewById(R.id.btn_save);
        assertEquals("保存图片", save.getText().toString());
        assertEquals(0xffffffff, save.getCurrentTextColor());
        // The defaults when only the url and a refused font colour are given: the default text,
        // white text, and this background colour.
        assertEquals(0xffde3f51, ((GradientDrawable) save.getBackground()).getColor().getDefaultColor());
        d.findViewById(R.id.btn_close_share).performClick();
        assertFalse(d.isShowing());
        call(page, "showLdSharePic", json);
        until(() -> dialog() != null);
        // Releasing the back key closes the dialog as well.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(dialog());
        // With invalid data disallowed, Robolectric's decoding gives null for bytes it can't read,
        // so the missing image fails to load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        call(page, "showLdSharePic", "{\"url\":\"" + ctx.getString(R.string.base_url) + "img/none.jpg\"}");
        awaitToast("图片加载失败");
        // The failed load shows a toast and opens no dialog.
        assertNull(dialog());
    }

    /** The text of the QR code the shown dialog holds. */
    private static String qr() throws Exception {
        // The first ImageView in the dialog is read as the code.
        Bitmap b = shown(find(dialog().getWindow().getDecorView(), ImageView.class, null));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The pixels go through ZXing's hybrid binarizer and QR reader; decode throws if no code
        // is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void qrCodeShowsTheText() throws Exception {
        Activity home = home();
        call(home, "showQrcode", "");
        // Empty text shows no dialog.
        assertNull(dialog());
        call(home, "showQrcode", "https://box5.example/邀请?id=7");
        assertEquals("https://box5.example/邀请?id=7", qr());
        dialog().dismiss();
        Activity page = page(home);
        call(page, "showQrcode", "");
        // On the new window the test idles 100 ms before each check, unlike on the home tab.
        app.idle(100);
        assertNull(dialog());
        call(page, "showQrcode", "二维码 page 2");
        app.idle(100);
        assertEquals("二维码 page 2", qr());
    }
}
