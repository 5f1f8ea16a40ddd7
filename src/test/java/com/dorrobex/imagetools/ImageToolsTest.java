/*
 * Exercises the image tools module through a module host under Robolectric: each test writes a
 * small two-colour image to app storage, calls a module method by name with JSON params, and
 * checks the file or fields in the answer. Answers arrive in the host's shared list, so call notes
 * its size first and takes the next entry; callAlone gives a call its own callback for when two
 * calls overlap. Pixel checks rely on the red left half and blue right half drawn by image, and
 * byte checks on jpeg reproducing the module's JPEG output at a known quality.
 */
package com.dorrobex.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.uzmap.pkg.uzcore.uzmodule.ModuleHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {

    /**
     * The module is addressed by its fully qualified class name.
     */
    private static final String MODULE = ImageToolsModule.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ModuleHost host = new ModuleHost();

    /** The module's answer to the call, or null when none comes. */
    private JSONObject call(String method, String params) throws Exception {
        // The answer count is taken before the call, so the entry at index before is this call's
        // answer; runUntil is given a limit of 3000.
        final int before = host.answers.size();
        host.call(MODULE, method, params);
        return host.runUntil(() -> host.answers.size() > before, 3000) ? host.answers.get(before) : null;
    }

    /** Calls method with a callback of its own, which keeps the answers that come to it. */
    private List<JSONObject> callAlone(String method, String params) throws Exception {
        // A list that is safe to add to from another thread while runUntil checks it.
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        host.call(MODULE, method, params, (ret, delete) -> answers.add(ret));
        return answers;
    }

    /** A w x h image, red on its left half and blue on its right, written as name. */
    private String image(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Starts all blue, then paints columns 0 to w/2-1 red; for w of 4 that is columns 0 and 1.
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Names ending in .png are written as PNG, the rest as JPEG at quality 100, so only
            // PNG sources keep exact pixels.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    private static String mimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outMimeType gives the format actually written, whatever the
        // file's suffix says.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    /**
     * Reference bytes: the module's output must equal these when it compresses the same bitmap at
     * the same quality.
     */
    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void compression_png_scaledByValue() throws Exception {
        // value 0.5 halves both sides, so 200x100 becomes 100x50, and fileType png keeps the
        // output PNG.
        String path = call("compression", "{path:'" + image("a.png", 200, 100) + "', value:0.5, fileType:'png'}").getString("path");
        assertTrue(path.endsWith(".png"));
        Bitmap result = BitmapFactory.decodeFile(path);
        assertEquals(100, result.getWidth());
        assertEquals(50, result.getHeight());
        assertEquals("image/png", mimeType(path));
    }

    @Test
    public void compression_jpegAtValueQuality_renamedJpg_widgetAsset() throws Exception {
        String source = image("b.jpeg", 40, 20);
        // value 0.3 becomes JPEG quality 30 and fileType jpg gives a .jpg name; the bytes must
        // equal the source decoded and recompressed at 30.
        String path = call("compression", "{path:'" + source + "', fileType:'jpg', value:0.3}").getString("path");
        assertTrue(path, path.endsWith(".jpg") && new File(path).isFile());
        assertArrayEquals(jpeg(BitmapFactory.decodeFile(source), 30), Files.readAllBytes(new File(path).toPath()));

        path = call("compression", "{path:'widget://tiny.png'}").getString("path");
        assertEquals(Color.rgb(220, 30, 30), BitmapFactory.decodeFile(path).getPixel(0, 0));
    }

    @Test
    public void noImageAtPath_stillAnswered() throws Exception {
        String none = new File(app.getFilesDir(), "none.jpg").getPath();
        // compression answers with an error message, while the other three methods answer with a
        // null path; either way each call gets an answer.
        assertEquals("压缩失败", call("compression", "{path:'" + none + "'}").getString("error"));
        for (String method : new String[]{"orientation", "cornerRadius", "changeSize"}) {
            assertTrue(method, call(method, "{path:'" + none + "', value:1}").isNull("path"));
        }
    }

    @Test
    public void compressLocalImage_dataUrl_localFile_widgetAsset() throws Exception {
        byte[] png = Files.readAllBytes(new File(image("c.png", 8, 8)).toPath());
        // type 0 takes imgData as a data URL holding Base64 PNG bytes.
        JSONObject answer = call("compressLocalImage", "{type:0, imgData:'data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "'}");
        assertTrue(answer.getBoolean("status"));
        byte[] saved = Files.readAllBytes(new File(answer.getString("path")).toPath());
        // size is the saved file's byte count, and base64str decodes to exactly those bytes.
        assertEquals(saved.length, answer.getLong("size"));
        assertArrayEquals(saved, Base64.decode(answer.getString("base64str"), Base64.DEFAULT));

        // type 1 takes imgData as a file path; isBackBase64 false leaves base64str out, and the
        // output is JPEG although the input name ends in .jpg.
        answer = call("compressLocalImage", "{type:1, imgData:'" + image("d.jpg", 60, 30) + "', quality:80, isBackBase64:false}");
        assertTrue(answer.getBoolean("status"));
        assertEquals("image/jpeg", mimeType(answer.getString("path")));
        assertFalse(answer.has("base64str"));

        answer = call("compressLocalImage", "{type:1, imgData:'widget://tiny.png'}");
        // The widget asset must come out 4 pixels wide.
        assertEquals(4, BitmapFactory.decodeFile(answer.getString("path")).getWidth());
    }

    @Test
    public void compressLocalImage_imgDataError() throws Exception {
        // Empty data, Base64 that holds no image, a data URL not marked base64, bare text without
        // the data: prefix, and a missing file must each give status false and the same errMsg.
        String[] bad = {"{type:0, imgData:''}", "{type:0, imgData:'data:image/png;base64,AAAA'}",
                "{type:0, level:2, imgData:'data:image/png;base32,AAAA'}", "{type:0, level:2, imgData:'AAAA'}",
                "{type:1, imgData:'" + new File(app.getFilesDir(), "none.jpg") + "'}"};
        for (String params : bad) {
            JSONObject answer = call("compressLocalImage", params);
            assertFalse(params, answer.getBoolean("status"));
            assertEquals(params, "imgData error", answer.getString("errMsg"));
        }
    }

    @Test
    public void compressLocalImage_levelSetsQuality_qualityOverrides() throws Exception {
        byte[] png = Files.readAllBytes(new File(image("e.png", 16, 16)).toPath());
        Bitmap source = BitmapFactory.decodeByteArray(png, 0, png.length);
        String data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        // Each row is level, quality with -1 for none, and expected JPEG quality: levels 0 to 3
        // give 60, 50, 70 and 90, and an explicit quality replaces the level's value.
        int[][] cases = {{0, -1, 60}, {1, -1, 50}, {2, -1, 70}, {3, -1, 90}, {3, 75, 75}};
        for (int[] c : cases) {
            // A quality of -1 leaves the quality key out of the params.
            String quality = c[1] < 0 ? "" : ", quality:" + c[1];
            JSONObject answer = call("compressLocalImage", "{type:0, level:" + c[0] + quality + ", imgData:'" + data + "'}");
            assertArrayEquals("level " + c[0] + quality, jpeg(source, c[2]),
                    Files.readAllBytes(new File(answer.getString("path")).toPath()));
        }
    }

    @Test
    public void orientation_rotatesAndMirrors() throws Exception {
        String source = image("f.png", 4, 2);
        // value 3 turns the 4x2 image into 2x4 with red at the top left and blue at the bottom
        // left, a quarter turn clockwise.
        Bitmap rotated = BitmapFactory.decodeFile(call("orientation", "{path:'" + source + "', value:3}").getString("path"));
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
        assertEquals(Color.RED, rotated.getPixel(0, 0));
        assertEquals(Color.BLUE, rotated.getPixel(0, 3));
        // value 4 mirrors left to right without turning, putting blue in column 0 and red in
        // column 3.
        Bitmap mirrored = BitmapFactory.decodeFile(call("orientation", "{path:'" + source + "', value:4}").getString("path"));
        assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
        assertEquals(Color.RED, mirrored.getPixel(3, 0));
    }

    @Test
    public void cornerRadius_transparentCorners() throws Exception {
        String path = call("cornerRadius", "{path:'" + image("g.jpg", 20, 20) + "', value:6}").getString("path");
        // The output is PNG even from a JPEG source, which keeps the transparency that
        // getOvalBitmap leaves outside the rounded corners.
        assertEquals("image/png", mimeType(path));
        Bitmap result = BitmapFactory.decodeFile(path);
        // The corner pixel lies outside the radius-6 arc and is fully transparent; the centre is
        // opaque.
        assertEquals(0, Color.alpha(result.getPixel(0, 0)));
        assertEquals(255, Color.alpha(result.getPixel(10, 10)));
    }

    @Test
    public void changeSize_missingSideIs100() throws Exception {
        String source = image("h.png", 10, 10);
        // A side missing from size counts as 100 whatever the source size, so 10x10 becomes
        // 30x100, and no size at all gives 100x100.
        Bitmap result = BitmapFactory.decodeFile(call("changeSize", "{path:'" + source + "', size:{w:30}}").getString("path"));
        assertEquals(30, result.getWidth());
        assertEquals(100, result.getHeight());
        result = BitmapFactory.decodeFile(call("changeSize", "{path:'" + source + "'}").getString("path"));
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
    }

    @Test
    public void overlappingCalls_eachAnswersItsCaller() throws Exception {
        String big = image("l.png", 600, 600);
        String small = image("m.png", 10, 10);
        for (String method : new String[]{"cornerRadius", "changeSize"}) {
            // Both calls are in flight at once; each callback must get the result for its own
            // image, 600 or 10 pixels wide.
            List<JSONObject> first = callAlone(method, "{path:'" + big + "', size:{w:600, h:600}}");
            List<JSONObject> second = callAlone(method, "{path:'" + small + "', size:{w:10, h:10}}");
            assertTrue(method, host.runUntil(() -> !first.isEmpty() && !second.isEmpty(), 3000));
            assertEquals(600, BitmapFactory.decodeFile(first.get(0).getString("path")).getWidth());
            assertEquals(10, BitmapFactory.decodeFile(second.get(0).getString("path")).getWidth());
        }
    }

    @Test
    public void getBase64_ofFile() throws Exception {
        String path = image("i.png", 4, 4);
        String base64 = call("getBase64", "{path:'" + path + "'}").getString("base64");
        // base64 must hold the file's bytes unchanged, not a re-encoded image.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Base64.decode(base64, Base64.DEFAULT));
    }

    @Test
    public void compressImages_allReport_gifAndEmptyPassThrough() throws Exception {
        // The gif path names no file, and the images list also has an empty string.
        String gif = new File(app.getFilesDir(), "j.gif").getPath();
        JSONObject answer = call("compressImages", "{images:['" + image("k.jpg", 30, 30) + "', '" + gif + "', ''], quality:0.5}");
        assertTrue(answer.getBoolean("status"));
        JSONArray results = answer.getJSONArray("compressResults");
        List<String> all = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            all.add(results.getString(i));
        }
        // Order isn't checked, so results are removed by value: the gif path and the empty string
        // come back unchanged, and the jpg's result lies under an imageTools folder.
        assertTrue(all.toString(), all.remove(gif) && all.remove("") && all.get(0).contains("/imageTools/"));
        assertEquals(1, all.size());

        answer = call("compressImages", "{images:['" + new File(app.getFilesDir(), "none.jpg") + "']}");
        // A list whose only image can't be read gives status false.
        assertFalse(answer.getBoolean("status"));
    }
}
