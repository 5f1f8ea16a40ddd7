/*
 * Exposes image operations to the host web view through its jsmethod_ entry points: compressing
 * one or many images, rotating or mirroring, rounding corners, resizing and Base64 encoding. Each
 * call turns the script's path into a real path, then decodes the image or hands the file to a
 * compression library. Output is written into an imageTools folder under the app's files
 * directory, and the caller gets a map of results. Most work runs on one single-thread executor,
 * so queued tasks run one at a time in the order they were submitted. Every reply fills the same
 * LinkedHashMap field, sends it through MouleUtil.successResult and then clears it.
 */
package com.dorrobex.imagetools;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dorrobex.imagetools.utils.BitmapUtil;
import com.dorrobex.imagetools.utils.ImageUtil;
import com.dorrobex.imagetools.utils.LogUtil;
import com.nanchen.compresshelper.CompressHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ImageToolsModule extends UZModule {

    /**
     * Reply map shared by every method; each reply clears it after sending, so keys put for one
     * reply, such as "error", are not carried into the next.
     */
    private LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
    /**
     * Output directory for every saved or compressed image; getFilePath creates it when it is
     * missing.
     */
    private final String filePath = context().getFilesDir().getPath()+ File.separator+"imageTools";
    /**
     * Quality chosen by the last compressLocalImage call, set from a level preset or from an
     * explicit "quality" option.
     */
    private int quality = 60;
    /**
     * One worker thread, so tasks from different calls queue up and never run at the same time.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public ImageToolsModule(UZWebView webView) {
        super(webView);
    }

    private UZModuleContext cornerRadiusContext;

    private UZModuleContext changeSizeContext;

    public void jsmethod_compression(final UZModuleContext uzModuleContext){
        String path = uzModuleContext.optString("path");
        // Scale from 0 to 1 that sets the quality; PNG output also uses it to cap each side of the
        // image.
        double value = uzModuleContext.optDouble("value",0.8);
        final String fileType = uzModuleContext.optString("fileType","jpeg");

        final String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        LogUtil.logd("[compression] realPath === "+ realPath);
        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        // The cast truncates: the default 0.8 gives 80, but 0.29 * 100 is 28.999999999999996 in
        // double arithmetic and becomes 28.
        final int quality = (int) (value * 100);

        // If the image can't be decoded, the call answers with the compression error.
        if (bitmap == null){
            linkedHashMap.put("error", "压缩失败");
            MouleUtil.successResult(uzModuleContext, linkedHashMap);
            linkedHashMap.clear();
            return;
        }
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Paths under android_asset cannot be opened as java.io.File, so the already
                // decoded bitmap is re-encoded instead; the suffix follows the source extension
                // and fileType is ignored.
                if (realPath.contains("android_asset")) {
                    String subfixName = ".jpg";
                    if (realPath.endsWith(".png")) {
                        subfixName = ".png";
                    }
                    String result = BitmapUtil.saveImage(bitmap, getFilePath(), quality, subfixName);
                    linkedHashMap.put("path", result);
                    MouleUtil.successResult(uzModuleContext, linkedHashMap);
                    linkedHashMap.clear();
                } else {
                    try {
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if (fileType.equals("png")) {
                            format = Bitmap.CompressFormat.PNG;
                        }
                        LogUtil.logd("[jsmethod_compression] width == " + bitmap.getWidth() + "; height == " + bitmap.getHeight());

                        String filePath;
                        // CompressHelper caps each side at value times the original size, e.g.
                        // 1000x800 at 0.8 allows at most 800x640; the file is named after the
                        // current time in milliseconds.
                        if (fileType.equals("png")){
                            filePath = new CompressHelper.Builder(context())
                                        .setMaxWidth((float) (bitmap.getWidth() * value))
                                        .setMaxHeight((float) (bitmap.getHeight() * value))
                                        .setQuality(quality)
                                        .setCompressFormat(format)
                                        .setFileName("" + System.currentTimeMillis())
                                        .setDestinationDirectoryPath(getFilePath())
                                        .build()
                                        .compressToFile(new File(UZUtility.makeRealPath(realPath, getWidgetInfo())))
                                        .getAbsolutePath();

                        }else {
                            // Every fileType other than "png", including "jpg", goes through
                            // Luban; get() compresses synchronously on this worker and returns one
                            // file per loaded input, so index 0 is the only result.
                            File file = Luban.with(context()).quality(quality)
                                    .load(new File(UZUtility.makeRealPath(realPath, getWidgetInfo())))
                                    .setTargetDir(getFilePath())
                                    .get().get(0);
                            filePath = file.getPath();
                        }

                        File resultFile = new File(filePath);
                        // The rename only happens when the caller asked for "jpg" and Luban
                        // produced a .jpeg name; replace changes every ".jpeg" in the absolute
                        // path, including any in directory names.
                        if (resultFile.getName().endsWith(".jpeg") && fileType.equals("jpg")) {
                            //将文件重命名为xxx.jpg
                            String absolutePath = resultFile.getAbsolutePath();
                            String newFileNameAbsolutePath = absolutePath.replace(".jpeg", ".jpg");
                            File newFile = renameFile(absolutePath, newFileNameAbsolutePath);
                            filePath = newFile.getPath();
                            LogUtil.logd("resultFile path====" + newFile.getPath());
                        }

                        linkedHashMap.put("path", filePath);
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                    } catch (IOException | OutOfMemoryError e) {
                        linkedHashMap.put("error", "压缩失败");
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void jsmethod_compressLocalImage(final UZModuleContext moduleContext){
        final int type = moduleContext.optInt("type",0);//0:base64,1:本地图片
        final int level = moduleContext.optInt("level",0); //0:自定义模式;1:低质量;2:中等质量;3:高质量
        final String data = moduleContext.optString("imgData");
        final boolean isBackBase64 = moduleContext.optBoolean("isBackBase64",true);//默认返回base64文本

        // Level presets: 1 gives 50, 2 gives 70, 3 gives 90, and 0 or any other level gives 60.
        switch (level){
            case 0:
                quality = 60;
                break;
            case 1:
                quality = 50;
                break;
            case 2:
                quality = 70;
                break;
            case 3:
                quality = 90;
                break;
            default:
                quality = 60;
                break;
        }
        //如果有quality字段,则以quality的值为准
        if (moduleContext.get().has("quality")) {
            quality = moduleContext.optInt("quality");
        }
        // The tasks below keep this call's quality, whatever later calls write to the field.
        final int quality = this.quality;

        // Empty imgData replies at once with status false and starts no task.
        if (TextUtils.isEmpty(data)){
            compressLocalImageCallBack(null,isBackBase64,moduleContext);
            return;
        }
        if (type == 0){ //base64模式
            // A data-URL prefix, up to the first comma, is dropped; plain Base64 is decoded whole.
            final Bitmap bm = ImageUtil.base64ToBitmap(data.substring(data.indexOf(",") + 1));
            // Level 0 saves on the calling thread and accepts Base64 with or without a data-URL
            // header; other levels save on the worker.
            if (level==0){
                //保存图片到app缓存目录
                String result = BitmapUtil.saveImage(bm,getFilePath(), quality, ".jpg");
                compressLocalImageCallBack(result,isBackBase64,moduleContext);
            }else {
                // At levels other than 0 the data must carry a "base64," header, otherwise the
                // reply is a failure even though the bitmap was already decoded.
                if (data.contains("base64,")) {
                    singleThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //保存图片到app缓存目录
                            String result = BitmapUtil.saveImage(bm,getFilePath(), quality, ".jpg");
                            compressLocalImageCallBack(result,isBackBase64,moduleContext);
                        }
                    });
                }else {
                    //base64字段格式不正确
                    compressLocalImageCallBack(null,isBackBase64,moduleContext);
                }
            }
        }else { //本地图片模式
            final String realPath = makeRealPath(data);
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Asset paths are decoded and re-encoded with a suffix taken from the
                    // extension, as in compression.
                    if (realPath.contains("android_asset")) {
                        //保存图片到app缓存目录
                        String subfixName = ".jpg";
                        if (realPath.endsWith(".png")) {
                            subfixName = ".png";
                        }
                        String result = BitmapUtil.saveImage(UZUtility.getLocalImage(realPath), getFilePath(), quality, subfixName);
                        compressLocalImageCallBack(result,isBackBase64,moduleContext);
                    }else {
                        String filePath;
                        try {
                            File imgFile = new File(realPath);
                            LogUtil.logd("file.exists: "+imgFile.exists());
                            // Luban runs synchronously on the worker; any exception, including a
                            // missing file, ends in a status false reply.
                            File file = Luban.with(context()).quality(quality)
                                    .load(imgFile)
                                    .setTargetDir(getFilePath())
                                    .get().get(0);
                            filePath = file.getPath();
                        }catch (Exception e){
                            //图片读取失败
                            compressLocalImageCallBack(null,isBackBase64,moduleContext);
                            e.printStackTrace();
                            return;
                        }
                        compressLocalImageCallBack(filePath,isBackBase64,moduleContext);
                    }
                }
            });
        }
    }

    /**
     * On success the reply carries the path, the file length in bytes and, when requested, the
     * file as Base64; a null result gives status false and errMsg "imgData error". It is called
     * from the calling thread and from the worker.
     */
    private void compressLocalImageCallBack(String result,boolean isBackBase64,UZModuleContext moduleContext){
        if (result!=null){
            File file = new File(result);
            linkedHashMap.put("status", true);
            linkedHashMap.put("path",result);
            linkedHashMap.put("size",file.length());
            if (isBackBase64){
                String base64  = UZUtility.bitmapToBase64(result);
                linkedHashMap.put("base64str",base64);
            }
            MouleUtil.successResult(moduleContext,linkedHashMap);
        }else{
            linkedHashMap.put("status", false);
            linkedHashMap.put("errMsg","imgData error");
            MouleUtil.successResult(moduleContext,linkedHashMap);
        }
        linkedHashMap.clear();
    }

    /**
     * @param oldPath 源文件绝对路径
     * @param newPath 目标文件绝对路径
     * @return File目标文件
     */
    private File renameFile(String oldPath, String newPath) {
        // Either path empty returns null without touching the file system.
        if (TextUtils.isEmpty(oldPath)) {
            return null;
        }
        if (TextUtils.isEmpty(newPath)) {
            return null;
        }
        File f = new File(oldPath);
        // The boolean from renameTo is not checked, so the returned File points at newPath whether
        // or not the move succeeded.
        f.renameTo(new File(newPath));
        return new File(newPath);
    }

    public void jsmethod_orientation(final UZModuleContext uzModuleContext) {
        String path = uzModuleContext.optString("path");
        int value = uzModuleContext.optInt("value");
        String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        String type = ".jpg";
        if (realPath.endsWith(".png")){
            type = ".png";
        }
        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        LogUtil.logd("[orientation] realPath === "+ realPath);
        LogUtil.logd("[orientation] value === "+ value);

        int finalDegree = 0;
        boolean isMirrored = false;
        // Values 1, 2 and 3 rotate by 180, -90 and 90; 4 only mirrors; 5, 6 and 7 mirror and
        // rotate by 180, -90 and 90. Any other value, including 0, keeps degree 0 without
        // mirroring, so the image is only re-saved.
        switch (value) {
            case 1:
                finalDegree = 180;
                break;
            case 2:
                finalDegree = -90;
                break;
            case 3:
                finalDegree = 90;
                break;
            case 4:
                isMirrored = true;
                break;
            case 5:
                finalDegree = 180;
                isMirrored = true;
                break;
            case 6:
                finalDegree = -90;
                isMirrored = true;
                break;
            case 7:
                finalDegree = 90;
                isMirrored = true;
                break;
        }

        // Copies into final locals because the anonymous Runnable can only capture effectively
        // final variables.
        final int tempFinalDegree = finalDegree;
        final String tempType = type;
        final boolean tempIsMirrored = isMirrored;
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Saved at quality 100 with the source's suffix: .png when the path ends in .png,
                // otherwise .jpg.
                String result = BitmapUtil.saveImage(BitmapUtil.rotateBitmapByDegree(bitmap, tempFinalDegree, tempIsMirrored), getFilePath(), 100, tempType);

                LogUtil.logd("[orientation] result === "+ result);
                linkedHashMap.put("path", result);
                MouleUtil.successResult(uzModuleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });
    }

    public void jsmethod_cornerRadius(final UZModuleContext moduleContext){
        // The task answers moduleContext: a later call can replace the field before the task runs.
        cornerRadiusContext = moduleContext;
        String path = cornerRadiusContext.optString("path");
        // Radius value defaults to 5 when the option is absent.
        final int value = cornerRadiusContext.optInt("value",5);
        final Bitmap bitmap = UZUtility.getLocalImage(UZUtility.makeRealPath(path, getWidgetInfo()));

        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Always saved as PNG at quality 100, a format that can keep transparency outside
                // the rounded shape, whatever the source format.
                String result = BitmapUtil.saveImage(BitmapUtil.getOvalBitmap(bitmap,value), getFilePath(), 100, ".png");
                linkedHashMap.put("path", result);
                MouleUtil.successResult(moduleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });
    }

    public void jsmethod_changeSize(final UZModuleContext moduleContext){
        changeSizeContext = moduleContext;
        String path = changeSizeContext.optString("path");
        JSONObject size = changeSizeContext.optJSONObject("size");
        // With no size object, both sides fall back to the defaults below, giving 100x100.
        if (size == null) {
            size = new JSONObject();
        }
        final int width = size.optInt("w",100);
        final int height = size.optInt("h",100);

        String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        String type = ".jpg";
        if (realPath.endsWith(".png")){
            type = ".png";
        }

        LogUtil.logd("[changeSize] realPath === "+ realPath);

        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        final String tempType = type;
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Resized to exactly width by height and saved at quality 100, with .png only for
                // sources ending in .png.
                String result = BitmapUtil.saveImage(BitmapUtil.resizeImage(bitmap,width,height), getFilePath(), 100, tempType);
                linkedHashMap.put("path", result);
                MouleUtil.successResult(moduleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });
    }

    /**
     * Runs on the calling thread and encodes the whole file at the real path, not a re-compressed
     * copy.
     */
    public void jsmethod_getBase64(UZModuleContext moduleContext){
        String path = moduleContext.optString("path");
        String base64  = UZUtility.bitmapToBase64(UZUtility.makeRealPath(path, getWidgetInfo()));
        linkedHashMap.put("base64", base64);
        MouleUtil.successResult(moduleContext, linkedHashMap);
        linkedHashMap.clear();
    }

    public void jsmethod_compressImages(final UZModuleContext moduleContext) {
        // Absent maxSize reads as 0, so the ignoreBy threshold passed below is 0 as well.
        int maxSize = moduleContext.optInt("maxSize");
        double quality = moduleContext.optDouble("quality", 0.8);
        final JSONArray images = moduleContext.optJSONArray("images");
        moduleContext.optString("fileType", "jpeg");
        if (images != null && images.length() > 0) {
            // results are counted per call against images.length()
            final ArrayList<String> compressResults = new ArrayList<>();
            final List<String> originalImages = new ArrayList<>();
            // originalImages keeps input order, so the index given to onSuccess can look up the
            // source path.
            for (int i=0; i<images.length(); i++) {
                originalImages.add(images.optString(i));
            }
            Luban.with(context())
                    .load(originalImages)
                    .ignoreBy(maxSize*1024)
                    .quality((int)(quality*100))
                    .setTargetDir(getFilePath())
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // Returning false for empty paths and .gif files keeps Luban from
                            // compressing them.
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    })
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int i, File file) {
                            // 压缩成功后调用，返回压缩后的图片文件
                            LogUtil.logd("compressImages onSuccess: i=== " + i + "; file ===" + file);
                            // When the output path is empty, the source path at the same index is
                            // reported instead.
                            if (TextUtils.isEmpty(file.getPath())){
                                compressResults.add(originalImages.get(i));
                            }else{
                                compressResults.add(file.getPath());
                            }
                            // The reply is sent once, when the result count reaches the image
                            // count, e.g. after the third success for three images; entries are
                            // appended in callback order.
                            if (compressResults.size() == images.length()){
                                linkedHashMap.put("status",true);
                                linkedHashMap.put("compressResults",compressResults);
                                MouleUtil.successResult(moduleContext,linkedHashMap);
                                linkedHashMap.clear();
                            }
                        }

                        @Override
                        public void onError(int i, Throwable throwable) {
                            // One image that fails fails the batch, which then sends no success.
                            linkedHashMap.put("status",false);
                            linkedHashMap.put("errMsg",throwable.getMessage());
                            MouleUtil.successResult(moduleContext,linkedHashMap);
                            linkedHashMap.clear();
                        }
                    }).launch();
        }
    }

    /**
     * mkdir creates only the last folder, whose parent is the app's files directory; its boolean
     * result is not checked, and the path string is returned either way.
     */
    public String getFilePath() {
        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        return filePath;
    }
}
