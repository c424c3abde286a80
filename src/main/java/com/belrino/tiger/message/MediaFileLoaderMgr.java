/*
 * Runs media file downloads and uploads in the background on one shared thread pool and reports
 * each outcome to a listener. The caller's request becomes a runnable that calls
 * MultiMediaFileLoader once per attempt. On CONNECT_FAILED the runnable schedules itself again
 * after 2 seconds, and it stops when it has made three retries or when 30 seconds have passed
 * since it was created. A SUCCESS or OTHER_FAILED result, or a connection failure that has run out
 * of retries, goes to the listener. The listener runs directly on the pool thread when no Handler
 * is given; otherwise it is posted to that Handler.
 */
package com.belrino.tiger.message;

import android.os.Handler;

import com.tormerio.sync.Logger;
import com.belrino.tiger.message.MultiMediaFileLoader.DownloadResultInfo;
import com.belrino.tiger.message.MultiMediaFileLoader.UploadResultInfo;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaFileLoaderMgr {

    /**
     * The core size is the thread count actually used. With the unbounded LinkedBlockingQueue,
     * extra tasks wait in the queue instead of growing the pool toward the maximum of 10. Any
     * threads above core would end after 10 idle seconds.
     */
    private static final int THREAD_POOL_EXECUTOR_COOL_POOL_SIZE = 5;
    private static final int THREAD_POOL_EXECUTOR_MAX_POOL_SIZE = 10;

    private static MediaFileLoaderMgr instance = null;

    /**
     * Package-visible so that waitAndRetry in the runnables can resubmit a task to this same pool.
     */
    ThreadPoolExecutor threadPoolExecutor;

    private MediaFileLoaderMgr() {
        Logger.debug("MediaFileLoaderMgr()");
        threadPoolExecutor = new ThreadPoolExecutor(
                THREAD_POOL_EXECUTOR_COOL_POOL_SIZE,
                THREAD_POOL_EXECUTOR_MAX_POOL_SIZE,
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public synchronized static MediaFileLoaderMgr getInstance() {
        if (instance == null) {
            instance = new MediaFileLoaderMgr();
        }
        return instance;
    }

    /**
     * Returns at once; the download runs on a pool thread. The handler, if non-null, also decides
     * where the listener is called and how the retry delay is waited out.
     */
    public void downloadAsyc(
            int appId, String mid, String sessionId, String sid, String remoteFilePath, String localFilePath,
            Handler handler, MediaFileDownloadResultListener resultListener) {
        Logger.debug("downloadAsyc(), app id = " + appId + ", mid = " + mid + ", session id = " + sessionId
                + ", remote file path = " + remoteFilePath + ", local file path = " + localFilePath
                +  ", handler = " + handler + ", result listener = " + resultListener);
        threadPoolExecutor.execute(new MediaFileDownloadRunnable(this,
                appId, mid, sessionId, sid, remoteFilePath, localFilePath, handler, resultListener));
    }

    /**
     * Same flow as downloadAsyc, for uploads. The path and content-type arrays are stored by
     * reference, so every retry reads them as they are at that moment.
     */
    public void uploadAsync(int appId, String mid, String sessionId, String type, String targetSid,
            String[] localFilePathes, String[] contentTypes, Handler handler, MediaFileUploadResultListener resultListener) {
        Logger.debug("uploadAsync(), app id = " + appId + ", mid = " + mid + ", session id = " + sessionId
                + ", type = " + type + ", target sid = " + targetSid
                + ", local file pathes = " + Arrays.toString(localFilePathes)
                + ", content types = " + Arrays.toString(contentTypes)
                + ", handler = " + handler + ", result listener = " + resultListener);
        threadPoolExecutor.execute(new MediaFileUploadRunnable(this,
                appId, mid, sessionId, type, targetSid, localFilePathes, contentTypes, handler, resultListener));
    }

    /**
     * Holds the retry state shared by both kinds of transfer. A single runnable object is
     * resubmitted for each attempt, so tryingCount and createTime carry across attempts.
     */
    abstract static class MediaFileLoadRunnable implements Runnable {

        protected static final long RETRY_INTERVAL = 2000;
        protected static final int MAX_TRYING_COUNT = 3; // 定的时段内最大重试次数
        protected static final long MAX_TRYING_DURATION = 30000;

        final MediaFileLoaderMgr manager;
        protected Handler handler;
        protected int tryingCount;
        /**
         * Set when the runnable is built, so the 30-second window also counts time spent queued
         * and waiting between retries.
         */
        protected long createTime;

        public MediaFileLoadRunnable(MediaFileLoaderMgr manager, Handler handler) {
            this.manager = manager;
            this.handler = handler;
            this.createTime = System.currentTimeMillis();
        }

        /**
         * tryingCount counts retries already scheduled, not attempts. It is 0 on the first run and
         * reaches 3 only on the fourth run, so a failure there is reported; a task therefore makes
         * at most four attempts.
         */
        protected boolean isOverTryingCount() {
            return tryingCount >= MAX_TRYING_COUNT;
        }

        protected boolean isOvertime() {
            return (System.currentTimeMillis() > (createTime + MAX_TRYING_DURATION));
        }

        /**
         * Without a handler, this sleeps 2000 ms on the pool thread, resubmits itself and then
         * lets the current run end. An interrupt is caught and printed, and the retry is still
         * submitted. With a handler, the pool thread is freed at once and the handler's thread
         * only hands the runnable back to the pool after the delay.
         */
        protected void waitAndRetry() {
            ++tryingCount;

            if (handler == null) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                manager.threadPoolExecutor.execute(this);
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        manager.threadPoolExecutor.execute(MediaFileLoadRunnable.this);
                    }
                }, RETRY_INTERVAL);
            }
        }
    }

    static class MediaFileDownloadRunnable extends MediaFileLoadRunnable{
        MediaFileDownloadResultListener resultListener;

        private int appId;
        private String mid;
        private String sessionId;
        private String sid;
        private String remoteFilePath;
        private String localFilePath;

        public MediaFileDownloadRunnable(MediaFileLoaderMgr manager, int appId,
                String mid, String sessionId, String sid, String remoteFilePath, String localFilePath,
                Handler handler, MediaFileDownloadResultListener resultListener) {
            super(manager, handler);
            Logger.debug("MediaFileLoaderRunnable(), app id = " + appId
                    + ", mid = " + mid
                    + ", session id = " + sessionId
                    + ", sid = " + sid
                    + ", remote file path = " + remoteFilePath  + ", local file path = " + localFilePath
                    + ", result listener = " + resultListener);
            this.appId = appId;
            this.mid = mid;
            this.sessionId = sessionId;
            this.sid = sid;
            this.remoteFilePath = remoteFilePath;
            this.localFilePath = localFilePath;
            this.resultListener = resultListener;
        }

        /**
         * resultListener must be non-null by the time a result is reported. Without a handler it
         * is called on the pool thread that made the attempt.
         */
        private void notifyResult(final DownloadResultInfo resultInfo) {
            if(handler == null) {
                resultListener.onMediaFileDownloadFinish(resultInfo);
            }else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        resultListener.onMediaFileDownloadFinish(resultInfo);
                    }
                });
            }
        }

        @Override
        public void run() {
            DownloadResultInfo resultInfo = MultiMediaFileLoader.download(appId, mid, sessionId, sid, remoteFilePath, localFilePath);
            Logger.debug("run(), trying count = " + tryingCount
                    + ", load result info = " + resultInfo
                    + ", is overtime = " + isOvertime()
                    + ", is over try count = " + isOverTryingCount());
            // Only the three listed results end in a callback or a retry. Any other value ends the
            // task silently. On SUCCESS, tryingCount + 1 is the number of the successful attempt:
            // 1 on the first try, 3 after two retries. false marks it as a download.
            switch (resultInfo.result){
                case SUCCESS:
                    notifyResult(resultInfo);
                    MessageFlurryRecorder.recordSuccessMultiMediaMessageRetryCount(false, tryingCount + 1);
                    break;

                case CONNECT_FAILED:
                    // Either limit ends retrying. The last CONNECT_FAILED result is then passed to
                    // the listener unchanged.
                    if (isOvertime() || isOverTryingCount()) {
                        notifyResult(resultInfo);
                    } else {
                        waitAndRetry();
                    }
                    break;

                case OTHER_FAILED:
                    notifyResult(resultInfo);
                    break;

                default:
                    break;
            }

        }
    }

    static class MediaFileUploadRunnable extends MediaFileLoadRunnable{
        MediaFileUploadResultListener resultListener;

        private int appId;
        private String mid;
        private String sessionId;
        private String type;
        private String targetSid;
        private String[] localFilePathes;
        private String[] contentTypes;

        public MediaFileUploadRunnable(MediaFileLoaderMgr manager, int appId,
                String mid, String sessionId, String type, String targetSid, String[] localFilePathes, String[] contentTypes,
                Handler handler, MediaFileUploadResultListener resultListener) {
            super(manager, handler);
            Logger.debug("MediaFileUploaderRunnable(), app id = " + appId
                    + ", mid = " + mid + "session id = " + sessionId
                    + ", type = " + type
                    + ", local file pathes = " + Arrays.toString(localFilePathes)
                    + ", content types = " + Arrays.toString(contentTypes)
                    + ", result listener = " + resultListener);
            this.appId = appId;
            this.mid = mid;
            this.sessionId = sessionId;
            this.type = type;
            this.targetSid = targetSid;
            this.localFilePathes = localFilePathes;
            this.contentTypes = contentTypes;
            this.resultListener = resultListener;
        }

        private void notifyResult(final UploadResultInfo resultInfo) {
            if(handler == null) {
                resultListener.onMediaFileUploadFinish(resultInfo);
            }else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        resultListener.onMediaFileUploadFinish(resultInfo);
                    }
                });
            }
        }

        @Override
        public void run() {
            // The loader takes contentTypes before localFilePathes, the reverse of this class's
            // constructor order.
            UploadResultInfo resultInfo = MultiMediaFileLoader.upload(appId, mid, sessionId, type, targetSid, contentTypes, localFilePathes);
            Logger.debug("run(), trying count = " + tryingCount
                    + ", load result info = " + resultInfo
                    + ", is overtime = " + isOvertime()
                    + ", is over try count = " + isOverTryingCount());
            switch (resultInfo.result){
                case SUCCESS:
                    notifyResult(resultInfo);
                    // true marks the recorded retry count as belonging to an upload.
                    MessageFlurryRecorder.recordSuccessMultiMediaMessageRetryCount(true, tryingCount + 1);
                    break;

                // Same limits as for downloads: a fourth failed attempt, or one made more than 30
                // seconds after creation, is reported instead of retried.
                case CONNECT_FAILED:
                    if (isOvertime() || isOverTryingCount()) {
                        notifyResult(resultInfo);
                    } else {
                        waitAndRetry();
                    }
                    break;

                case OTHER_FAILED:
                    notifyResult(resultInfo);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Called at most once per request: on the pool thread when no handler was given, otherwise on
     * the handler's thread.
     */
    public interface MediaFileDownloadResultListener {
        void onMediaFileDownloadFinish(DownloadResultInfo resultInfo);
    }
    public interface MediaFileUploadResultListener {
        void onMediaFileUploadFinish(UploadResultInfo resultInfo);
    }
}
