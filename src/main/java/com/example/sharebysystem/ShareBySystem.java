package com.example.sharebysystem;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ShareBySystem extends UZModule {

    /**
     * Path prefixes that makeRealPath turns into local paths; shareFile rejects any other prefix
     * that does not start with http.
     */
    private static final String WIDGET = "widget://";
    private static final String FS = "fs://";
    private static final String CACHE = "cache://";
    private static final String VIDEO = "video/";
    private static final String AUDIO = "audio/";
    private static final String IMAGE = "image/";

    /**
     * Saved paths of downloaded files for the current shareFile call. It is a Vector because
     * download threads add to it concurrently. shareFile clears it on entry and reads it only
     * after the downloads have ended.
     */
    List<String> rets = new Vector<String>();
    public ShareBySystem(UZWebView webView) {
        super(webView);
    }

    /**
     * 分享文本
     */
    public void jsmethod_openShareText(UZModuleContext context) {
        Map<String, Object> m = new HashMap<String, Object>();
        // The text goes into the intent; the title only labels the chooser.
        String text = context.optString("text");
        String title = context.optString("title");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,text);
        startActivity(Intent.createChooser(intent, title));
        // state true is sent as soon as the chooser starts, before the user picks any target.
        m.put("state",true);
        resMsg(m,context,true);
    }

    /**
     * 判断文件是否位于指定目录内
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator stops a sibling such as ".../ShareSystemX" from matching
        // ".../ShareSystem". Canonical paths resolve ".." segments, so a name like "../x" lands
        // outside the folder and fails the check.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 返回信息
     */
    private void resMsg(Map<String,Object> m,UZModuleContext context, boolean success) {
        // Copies every map entry into one JSON object and hands it to the success or error
        // callback; the trailing true is passed through to the context unchanged.
        JSONObject ret = new JSONObject();
        try {
            for (Map.Entry<String,Object> entry : m.entrySet()) {
                ret.put(entry.getKey(), entry.getValue());
            }
            if (success) {
                context.success(ret,true);
            } else {
                context.error(null, ret, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件分享
     * @param context
     * @param type
     * @param paths
     */
    private void shareFile(UZModuleContext context, String type, List<JSONObject> paths) {
        // Clearing rets stops files downloaded by an earlier call from being shared again.
        rets.clear();
        boolean isErr = false;
        Map<String,Object> m = new HashMap<String,Object>();
        // Empty input fails at once. The audio and video entry points pass an empty list when
        // their path is blank.
        if (null == paths || paths.size() == 0) {
            m.put("msg", "参数为空");
            resMsg(m,context,false);
            return ;
        }
        //本地文件地址分享
        List<String> localPaths = new ArrayList<String>();
        //网络分享图片地址
        List<JSONObject> webPaths = new ArrayList<JSONObject>();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0;i< paths.size();i++) {
            JSONObject o = paths.get(i);
            String path = null;
            try {
                // A missing or null path aborts the whole call, even when earlier entries were
                // valid.
                if (o.isNull("path")) {
                    m.put("msg", "path 参数为空");
                    resMsg(m, context, false);
                    return;
                }
                path = o.getString("path");
            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (path.startsWith(WIDGET)) {
                path = makeRealPath(path).replace("file://","");
            } else if(path.startsWith(WIDGET) || path.startsWith(FS) || path.startsWith(CACHE)) {
                path = makeRealPath(path);
            } else if (path.toLowerCase().startsWith("http")){
                webPaths.add(o);
                continue;
            } else {
                m.put("errPath",path);
                m.put("msg","地址上传错误");
                isErr = true;
                break;
            }
            File f = new File(path);
            // A local file must exist, and its MIME type must start with the requested prefix. For
            // example, a file typed image/png passes for "image/" but fails for "audio/".
            if (!f.exists()) {
                m.put("errPath",path);
                m.put("msg","文件不存在");
                isErr = true;
                break;
            } else {
                String mimeType = UZCoreUtil.getMimeType(path);
                if (!mimeType.startsWith(type)) {
                    m.put("errPath",path);
                    m.put("msg", "上传文件类型错误，请检查参数");
                    isErr = true;
                    break;
                }
                uris.add(Uri.fromFile(f));
            }

        }

        // Errors from the local pass are reported before any download starts.
        if (isErr) {
            resMsg(m,context,false);
            return;
        }

        //下载网络地址文件
        if (webPaths.size() > 0) {
            // start() blocks on the latch until every download task has finished, so rets is
            // complete before the loop below reads it. A download that throws is never added to
            // rets, so an image is left out of the share without an error.
            ThreadTask task = new ThreadTask(context,webPaths.size(),webPaths);
            task.start();
        }

        // Downloaded files go through the same existence and MIME checks as local ones. A remote
        // file whose saved path maps to another MIME type is rejected here.
        for (String path: rets) {
            File f = new File(path);
            if (!f.exists()) {
                m.put("errPath",path);
                m.put("msg","文件不存在");
                isErr = true;
                break;
            } else {
                Log.d("", path);
                String mimeType = UZCoreUtil.getMimeType(path);
                if (!mimeType.startsWith(type)) {
                    m.put("errPath",path);
                    m.put("msg","上传文件类型错误，请检查参数");
                    isErr = true;
                    break;
                }
                uris.add(Uri.fromFile(f));
            }

        }
        if (isErr) {
            resMsg(m,context,false);
            return;
        }
        // Audio and video have a single path, so an empty list means its download failed.
        if (type != IMAGE && uris.isEmpty()) {
            m.put("errPath",webPaths.get(0).optString("path"));
            m.put("msg","文件不存在");
            resMsg(m,context,false);
            return;
        }
        Intent intent = new Intent();
        intent.setType(type + "*");
        //图片可能选中了多张
        if (type == IMAGE) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        intent.putExtra("Kdescription", "");
        startActivity(Intent.createChooser(intent,"分享标题"));
        // Success means only that the chooser was shown, not that the user shared anything.
        m.put("state",true);
        resMsg(m,context,true);
    }

    /**
     * 分享多张图片
     */
    public void jsmethod_openShareImge(UZModuleContext context) {
        Map<String,Object> m = new HashMap<String,Object>();
        List<JSONObject> paths = new ArrayList<JSONObject>();
        // optJSONArray gives null when paths is absent. The loop condition covers that, and
        // shareFile then reports empty input.
        JSONArray arr = context.optJSONArray("paths");
        try {
            for (int i = 0;arr != null && i<arr.length();i++) {
                JSONObject s = arr.getJSONObject(i);
                paths.add(s);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        shareFile(context, IMAGE, paths);
    }

    /**
     * 分享音频
     */
    public void jsmethod_openShareAudio(UZModuleContext context) {
        List<JSONObject> paths = new ArrayList<JSONObject>();
        // Audio takes one path and an optional filename, wrapped in the same JSON shape the image
        // array uses, so shareFile treats both alike.
        String path = context.optString("path");
        String filename = context.optString("filename");
        // A blank path leaves the list empty, so shareFile replies with its empty-parameter error.
        if (path != null && !path.trim().isEmpty()) {
            try {
                JSONObject o = new JSONObject();
                o.put("filename",filename).put("path",path);
                paths.add(o);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        shareFile(context, AUDIO, paths);
    }
    /**
     * 分享视频
     */
    public void jsmethod_openShareVideo(UZModuleContext context) {
        // Same as the audio entry point except for the video/ type prefix.
        List<JSONObject> paths = new ArrayList<JSONObject>();
        String path = context.optString("path");
        String filename = context.optString("filename");
        if (path != null && !path.trim().isEmpty()){
            try {
                JSONObject o = new JSONObject();
                o.put("filename",filename).put("path",path);
                paths.add(o);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        shareFile(context, VIDEO, paths);
    }

    /**
     * Downloads each remote entry on its own pool thread into the cache ShareSystem folder and
     * adds the saved paths to rets. threadCountLatch sets both the pool size and the latch count.
     * It must equal paths.size(): a larger value makes start wait forever, and a smaller one lets
     * start return early.
     */
    private class ThreadTask
    {
        private int threadCountLatch = 0;
        private UZModuleContext context;
        private List<JSONObject> paths = new ArrayList<JSONObject>();

        public ThreadTask(UZModuleContext context, int threadCountLatch, List<JSONObject> paths)
        {
            this.context = context;
            this.threadCountLatch = threadCountLatch;
            this.paths = paths;
        }

        public void start()
        {
            // One latch count per download. Each task counts down after its finally block, even
            // when it failed, so await returns once every task has ended.
            final CountDownLatch latch = new CountDownLatch(this.threadCountLatch);
            ExecutorService executorServicePool = Executors.newFixedThreadPool(threadCountLatch);
            for (int i = 0; i < this.paths.size(); i++)
            {
                final JSONObject o = this.paths.get(i);
                executorServicePool.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        URL url;
                        URLConnection con;
                        OutputStream out = null;
                        InputStream ins = null;
                        String path = null;
                        String fileName = null;
                        String extName = null;
                        String rootDir = null;
                        String savedPath = null;
                        File created = null;
                        try {
                            path = o.getString("path");
                            // Without a usable filename, the last URL segment is used, so
                            // ".../img/p.png" gives "p.png".
                            if (o.isNull("filename") || "".equals(o.getString("filename"))) {
                                fileName = path.substring(path.lastIndexOf("/") + 1);
                            } else {
                                fileName = o.getString("filename");
                            }


                            url = new URL(path);
                            con = url.openConnection();
                            con.getContentLength();

                            // savedPath is built by plain string concatenation onto this resolved
                            // folder path.
                            rootDir = context.makeRealPath("cache://ShareSystem/");
                            File dir = new File(rootDir);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // extName keeps the dot, comes from the last URL segment only, and is
                            // appended after fileName unless fileName ends with it. For example,
                            // filename "a" with a URL ending "p.png" saves as "a.png".
                            extName = path.lastIndexOf(".") > path.lastIndexOf("/")
                                    ? path.substring(path.lastIndexOf(".")) : "";
                            savedPath = rootDir
                                    + (fileName.endsWith(extName) ? fileName : fileName + extName);
                            File file = new File(savedPath);
                            // A filename with path segments such as "../x" resolves outside the
                            // folder and raises this IOException, which the catch below only logs.
                            if (!isInsideDir(dir, file)) {
                                throw new IOException("文件路径无效: " + savedPath);
                            }
                            // 已下载过的文件直接复用
                            if (file.exists()) {
                                Log.d("", "文件已经存在");
                            } else {
                                file.createNewFile();
                                // created is set only for a file this task made, so the catch
                                // below never deletes a reused file.
                                created = file;
                                int byteRead = 0;
                                ins = con.getInputStream();
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream.
                                byte[] tmp = new byte[1024];
                                out = new FileOutputStream(file);
                                while ((byteRead = ins.read(tmp)) != -1) {
                                    out.write(tmp,0,byteRead);
                                }
                            }
                            // This line runs only after a complete copy or a reuse, so rets never
                            // holds the path of a failed download.
                            rets.add(savedPath);
                        }catch(Exception e) {
                            e.printStackTrace();
                            // A partial download is removed, so a later share does not reuse it.
                            if (null != created) {
                                created.delete();
                            }
                        }finally {
                            try {
                                if (null != out) {
                                    out.close();
                                }
                                if (null != ins) {
                                    ins.close();
                                }
                            }catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        latch.countDown();
                    }
                });
            }
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // The pool is shut down after every task has counted down, which lets its threads end.
            executorServicePool.shutdown();


        }
    }

    /**
     * Copies each asset path from the app's AssetManager into the same cache folder and adds the
     * saved paths to rets. It uses the same latch and pool sizing rule as ThreadTask.
     */
    @Deprecated
    private class ThreadWidgetTask
    {
        private int threadCountLatch = 0;
        private UZModuleContext context;
        private List<String> paths = new ArrayList<String>();

        public ThreadWidgetTask(UZModuleContext context, int threadCountLatch, List<String> paths)
        {
            this.context = context;
            this.threadCountLatch = threadCountLatch;
            this.paths = paths;
        }

        public void start()
        {
            final AssetManager assetManager = ShareBySystem.this.context().getAssets();
            final CountDownLatch latch = new CountDownLatch(this.threadCountLatch);
            ExecutorService executorServicePool = Executors.newFixedThreadPool(threadCountLatch);
            for (int i = 0; i < this.paths.size(); i++)
            {
                final String path = this.paths.get(i);
                executorServicePool.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputStream ins = null;
                        OutputStream out = null;
                        String rootDir = null;
                        String realName = null;
                        String savedPath = null;
                        try {
                            rootDir = context.makeRealPath("cache://ShareSystem/");
                            File dir = new File(rootDir);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // realName keeps the leading slash, so "img/a.png" gives "/a.png",
                            // which is then appended to rootDir.
                            realName = path.substring(path.lastIndexOf("/"));
                            savedPath = rootDir + realName;
                            File file = new File(savedPath);
                            if (!isInsideDir(dir, file)) {
                                throw new IOException("文件路径无效: " + savedPath);
                            }
                            // 已复制过的文件直接复用
                            if (file.exists()) {
                                Log.d("", "文件已经存在");
                            } else {
                                file.createNewFile();
                                int byteRead = 0;
                                // AssetManager.open takes a path relative to the app's assets
                                // folder.
                                ins = assetManager.open(path);
                                byte[] tmp = new byte[1024];
                                out = new FileOutputStream(file);
                                while ((byteRead = ins.read(tmp)) != -1) {
                                    out.write(tmp,0, byteRead);
                                }
                            }
                            // The saved path is added whether the copy is new or was already
                            // there.
                            rets.add(savedPath);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }finally {
                            try {
                                if (null != out) {
                                    out.close();
                                }
                                if (null != ins) {
                                    ins.close();
                                }
                            }catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        latch.countDown();
                    }
                });
            }
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
