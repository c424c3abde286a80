/*
 * Sends and receives audio messages. Sending starts at prepareMessageInfo, which checks the
 * content and either returns the text to send or starts the missing step. For routes other than
 * SIP_TO_SIP, transferAudioFile decodes the Speex recording to PCM and re-encodes it into an M4A
 * file. uploadFile then uploads the file, stores the returned remote path or web URL, and passes
 * the text from createSendContent to the listener. Receiving goes through the static download,
 * which fetches the remote file and records the result with notifyMessageResult; msg, handler,
 * context and listener come from MessageProcessor, and several steps are posted to that handler.
 */
package com.belrino.tiger.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;
import com.purplefrog.speexjni.SpeexDecoder;
import com.purplefrog.speexjni.FrequencyBand;
import com.todoroo.aacenc.AACEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAudioProcessor extends MessageProcessor
{
    /**
     * getLocKey returns this default when the config has no SIP audio loc key.
     */
    private static final String MESSAGE_LOC_KEY_AUDIO_DEFAULT = "AudioPush";

    private static final String AUDIO_MIME_TYPE = "audio/basic";

    /**
     * These parameters match the PCM that transferAudioFile produces: 8000 Hz, mono, 16-bit
     * little-endian samples decoded from narrowband Speex. The bit rate 64000 is the first
     * argument passed to init.
     */
    private static final int AAC_ENCODER_PARAM_SAMPLE_RATE = 8000;
    private static final int AAC_ENCODER_PARAM_CHANNELS = 1;
    private static final int AAC_ENCODER_PARAM_BIT_RATE = 64000;
    private static final int AAC_ENCODER_PARAM_BITS_PER_SAMPLE = 16;

    /**
     * These identifiers are passed unchanged to every upload request.
     */
    private int appId;
    private String mid;
    private String sessionId;

    public MessageAudioProcessor(Context context, MessageBase msg,
                                 int appId, String strMid, String strSessionId, Handler handler)
    {
        super(context, msg, handler);

        this.appId = appId;
        this.mid = strMid;
        this.sessionId = strSessionId;
    }

    @Override
    public String getLocKey()
    {
        return EngineTigerImpl.getInstance().getConfig().getString(
                HSConfigContainer.HSConfigKey.SIP_MESSAGE_AUDIO_LOC_KEY, MESSAGE_LOC_KEY_AUDIO_DEFAULT);
    }

    /**
     * Builds the text sent for an already uploaded file and returns null if the JSON cannot be
     * built. Callers treat a null or empty result as failure, so this method must run only after
     * the remote path (SIP_TO_SIP) or web URL (other routes) has been stored.
     */
    final String createSendContent()
    {
        String strSendContent = null;

        do
        {
            MessageAudioContent audioContent = (MessageAudioContent) msg.getContent();

            IPhoneMgr.RouteType routeType = msg.getRouteType();

            // SIP-to-SIP peers receive JSON such as {"remotePath":"...","duration":3.5}, which
            // carries the same two fields that download() checks.
            if (IPhoneMgr.RouteType.SIP_TO_SIP == routeType)
            {
                JSONObject jsonContent = new JSONObject();

                try
                {
                    jsonContent.put("remotePath", audioContent.getRemotePath());
                    jsonContent.put("duration", audioContent.getDuration());

                    strSendContent = jsonContent.toString();
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    // Leaves strSendContent null, and uploadFile and prepareMessageInfo treat that
                    // as failure.
                    break;
                }
            }
            else
            {
                // Other routes get text built from the configured web-message audio format and the
                // uploaded file's web URL. SIP_TO_NUMBER messages also get the signature added.
                strSendContent = MessageUtils.getMessageWebUrlContent(
                        EngineTigerImpl.getInstance().getConfig().pickString(
                                HSConfigContainer.HSConfigKey.URL_WEB_MESSAGE_AUDIO_FORMAT),
                        audioContent.getWebUrl(), msg);

                if (IPhoneMgr.RouteType.SIP_TO_NUMBER == routeType)
                {
                    strSendContent = MessageUtils.addSipToNumberMessageSignature(strSendContent);
                }
            }

        } while (false);

        return strSendContent;
    }

    /**
     * Turns the local Speex recording into an M4A file for non-SIP routes. It decodes every frame
     * to PCM in memory, AAC-encodes that PCM into a temporary file, produces the M4A file, records
     * its path, then posts an upload. It runs on the handler's thread, posted by
     * prepareMessageInfo. On failure the message is marked FAIL both in memory and through
     * MessageMgr.
     */
    @SuppressLint("Assert")
    final void transferAudioFile()
    {
        Logger.log("transferAudioFile()");

        do
        {
            boolean bResult = false;

            final MessageAudioContent content = (MessageAudioContent) msg.getContent();

            String folderPath = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH);

            if (!TextUtils.isEmpty(folderPath) && Utils.createFolder(folderPath))
            {
                String audioFolderPath = EngineTigerImpl.getInstance().getConfig()
                        .getString(HSConfigContainer.HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH);
                // Both names use the current millisecond time. The AAC file is temporary and
                // removed in finally, while the M4A file is kept until its upload succeeds.
                final String strAACFilePath = audioFolderPath + String.valueOf(System.currentTimeMillis()) + MessageAudioContent.AUDIO_LOCAL_PATH_AAC_SUFFIX;
                final String strM4AFilePath = audioFolderPath + String.valueOf(System.currentTimeMillis()) + "." + MessageAudioContent.AUDIO_LOCAL_PATH_M4A_FILE_NAME_EXT;

                InputStream inputStream = null;
                ByteArrayOutputStream out = null;
                try
                {
                    // getFilePath returns "" when unset, and opening "" throws
                    // FileNotFoundException, an IOException that leads to the failure path.
                    inputStream = new FileInputStream(content.getFilePath());

                    SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.NARROW_BAND);

                    byte frameSizeByte[] = new byte[4];
                    byte pcmByte[];

                    out = new ByteArrayOutputStream();

                    // Each Speex frame is preceded by its length as a little-endian int
                    while (readFully(inputStream, frameSizeByte, frameSizeByte.length) == frameSizeByte.length)
                    {
                        // Example: header bytes 26 00 00 00 read as little-endian give frameSize
                        // 38, so the next 38 bytes form one encoded frame.
                        ByteBuffer buf = ByteBuffer.wrap(frameSizeByte);
                        buf.order(ByteOrder.LITTLE_ENDIAN);
                        int frameSize = buf.getInt();

                        byte[] frame = new byte[frameSize];
                        // readFully loops over short reads, so read is below frameSize only when
                        // the stream ended partway through the frame.
                        int read = readFully(inputStream, frame, frameSize);
                        assert read >= 0;
                        if (read < frameSize)
                        {
                            // The last frame is incomplete, so it is not decoded.
                            break;
                        }

                        // Each decoded short becomes two little-endian bytes, so 160 samples add
                        // 320 bytes to out. All the PCM stays in memory until encoding.
                        short[] pcm = decoder.decode(frame);

                        pcmByte = new byte[pcm.length * 2];

                        buf = ByteBuffer.wrap(pcmByte);
                        buf.order(ByteOrder.LITTLE_ENDIAN);
                        buf.asShortBuffer().put(pcm);

                        out.write(pcmByte);
                    }

                    // init receives the parameters and the output path. The whole PCM buffer is
                    // then encoded in one call before uninit.
                    AACEncoder localAACEncoder = new AACEncoder();
                    localAACEncoder.init(AAC_ENCODER_PARAM_BIT_RATE,
                            AAC_ENCODER_PARAM_CHANNELS,
                            AAC_ENCODER_PARAM_SAMPLE_RATE,
                            AAC_ENCODER_PARAM_BITS_PER_SAMPLE,
                            strAACFilePath);
                    localAACEncoder.encode(out.toByteArray());
                    localAACEncoder.uninit();

                    com.todoroo.aacenc.a_2 aacAdtsToM4aConverter = new com.todoroo.aacenc.a_2();
                    aacAdtsToM4aConverter.a(context, strAACFilePath, strM4AFilePath);

                    // The M4A path is recorded only after the steps above finished without an
                    // IOException, and prepareMessageInfo uses its presence to skip this
                    // conversion on a later call.
                    content.setTransferedFilePath(strM4AFilePath);

                    // Posting makes the upload start after this method returns, and the upload
                    // starts only when the content has no remote path.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (TextUtils.isEmpty(content.getRemotePath()))
                            {
                                Logger.log("prepareMessageInfo(), remote path is empty or null, start upload");

                                uploadFile();
                            }
                        }
                    });

                    bResult = true;
                }
                catch (IOException e)
                {
                    Logger.log("transferAudioFile(), IOException happen");
                    e.printStackTrace();
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // The intermediate AAC file is no longer needed
                    File file = new File(strAACFilePath);
                    if (file.isFile() && file.exists())
                    {
                        file.delete();
                    }
                }

                // On failure the state becomes FAIL on msg and in MessageMgr, and any partly
                // written M4A file is removed.
                if (!bResult)
                {
                    msg.setMessageState(MessageState.FAIL);
                    MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
                    MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), MessageState.FAIL);

                    File file = new File(strM4AFilePath);
                    if (file.isFile() && file.exists())
                    {
                        file.delete();
                    }
                }
            }
            else
            {
                Logger.log("transferAudioFile(), create audio folder failed, folder path = " + folderPath);
                // Stored too: the state was set only in memory, and the row stayed SENDING.
                updateSendResult(msg, MessageState.FAIL_STORAGE_PROBLEM);
                MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "SDCardProblem");
            }
        } while (false);
    }

    /**
     * Reads until len bytes are in b or the stream ends, and returns the count. For example, with
     * len 4 and only 2 bytes left it returns 2, and at end of stream it returns 0. It never
     * returns a negative value, because a -1 from read only stops the loop.
     */
    private static int readFully(InputStream in, byte[] b, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = in.read(b, total, len - total);
            if (n < 0)
            {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Uploads the file to send and, on success, finishes the send. SIP_TO_SIP uploads the original
     * local file tagged "internal", and other routes upload the transferred M4A tagged "external".
     * The callback stores the returned path or URL, persists the media info, builds the send
     * content and hands it to listener.onMessageSendingFinished on the handler.
     */
    final void uploadFile()
    {
        Logger.log("uploadFile()");

        final MessageAudioContent content = (MessageAudioContent) msg.getContent();

        String mediaFilePath = (IPhoneMgr.RouteType.SIP_TO_SIP == msg.getRouteType()
                ? content.getFilePath() : content.getTransferedFilePath());

        MediaFileLoaderMgr.getInstance().uploadAsync(
                appId,
                mid,
                sessionId,
                (IPhoneMgr.RouteType.SIP_TO_SIP == msg.getRouteType() ? "internal" : "external"),
                msg.getRemoteName(),
                new String[]{mediaFilePath},
                new String[]{AUDIO_MIME_TYPE},
                handler,
                new MediaFileLoaderMgr.MediaFileUploadResultListener()
                {
                    public void onMediaFileUploadFinish(MultiMediaFileLoader.UploadResultInfo uploadResultInfo)
                    {
                        Logger.log("onMediaFileLoadFinish(), result = " + uploadResultInfo);

                        do
                        {
                            // A non-SUCCESS result marks the message FAIL and stops here without
                            // storing a remote path or web URL, so a later prepareMessageInfo
                            // starts the upload again.
                            if (MultiMediaFileLoader.Result.SUCCESS != uploadResultInfo.result)
                            {
                                Logger.log("onMediaFileLoadFinish(), fail to upload audio file");
                                updateSendResult(msg, MessageState.FAIL);
                                MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "S3Problem");
                                break;
                            }

                            if (IPhoneMgr.RouteType.SIP_TO_SIP == msg.getRouteType())
                            {
                                // Only the first returned entry is used, because the request
                                // passed a one-element file array.
                                content.setRemotePath(uploadResultInfo.remoteFilePathesOrWebUrls[0]);
                            }
                            else
                            {
                                content.setWebUrl(uploadResultInfo.remoteFilePathesOrWebUrls[0]);
                            }

                            // Persisted before the send content is built, so the stored row keeps
                            // the uploaded location even if building the content fails.
                            MessageMgr.getInstance().updateMediaInfo(msg.getId(), content);

                            final String sendContent = createSendContent();

                            if (TextUtils.isEmpty(sendContent))
                            {
                                Logger.log("onMediaFileLoadFinish(), fail to create send content");
                                MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
                                updateSendResult(msg, MessageState.FAIL);
                                break;
                            }

                            // For non-SIP routes the M4A copy is deleted on a separate thread once
                            // its web URL is stored. The transferred path itself stays in the
                            // content.
                            if (IPhoneMgr.RouteType.SIP_TO_SIP != msg.getRouteType())
                            {
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!TextUtils.isEmpty(content.getTransferedFilePath()))
                                        {
                                            File file = new File(content.getTransferedFilePath());

                                            if (file.isFile() && file.exists())
                                            {
                                                file.delete();
                                            }
                                        }
                                    }
                                }).start();
                            }

                            // Posting runs the listener on the handler's thread after this
                            // callback returns.
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    listener.onMessageSendingFinished(sendContent);
                                }
                            });

                        } while (false);
                    }
                }
        );
    }

    /**
     * Returns the send content only when everything it needs is already present. Otherwise it
     * starts the missing step and returns null, and the content arrives later through
     * listener.onMessageSendingFinished. The checks run in order: a valid duration and local path,
     * then a transferred M4A file for non-SIP routes, then an uploaded remote path (SIP) or web
     * URL (other routes).
     */
    @Override
    public String prepareMessageInfo()
    {
        Logger.log("prepareMessageInfo()");

        String sendContent = null;

        do
        {
            MessageFlurryRecorder.recordMultiMessageSentFlurry(msg);

            MessageAudioContent content = (MessageAudioContent) msg.getContent();

            // A missing duration reads as NaN and a missing path as "", so content with either
            // field unset fails here.
            if (Float.isNaN(content.getDuration())
                    || TextUtils.isEmpty(content.getFilePath()))
            {
                Logger.log("prepareMessageInfo(), duration or local path is empty or null");
                updateSendResult(msg, MessageState.FAIL);
                MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
                break;
            }

            if (IPhoneMgr.RouteType.SIP_TO_SIP != msg.getRouteType()
                    && TextUtils.isEmpty(content.getTransferedFilePath()))
            {
                // transferAudioFile is posted to the handler from a new thread, and this call
                // returns null at once.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                transferAudioFile();
                            }
                        });
                    }
                }).start();

                break;
            }

            // Example: a SIP_TO_NUMBER message that has an M4A path but an empty web URL reaches
            // this point and starts the upload.
            if ((IPhoneMgr.RouteType.SIP_TO_SIP == msg.getRouteType() && TextUtils.isEmpty(content.getRemotePath()))
                    || (IPhoneMgr.RouteType.SIP_TO_SIP != msg.getRouteType() && TextUtils.isEmpty(content.getWebUrl())))
            {
                Logger.log("prepareMessageInfo(), " +
                        "http url is empty or null, or remote path is empty or null, start upload files");

                uploadFile();
                break;
            }

            sendContent = createSendContent();

        } while (false);

        return sendContent;
    }

    /**
     * Fetches a received audio message's file into the audio folder and reports the outcome
     * through notifyMessageResult. It fails early with FAIL if the duration is NaN or the remote
     * path is empty. It fails with FAIL_STORAGE_PROBLEM if the folder path is unset or the folder
     * cannot be created.
     */
    public static void download(int appId,
                                final String mid,
                                final String sessionId,
                                final MessageBase msg,
                                Handler handler)
    {
        Logger.log("download(), message = " + msg + ", handler = " + handler);

        do
        {
            final MessageAudioContent content = (MessageAudioContent) msg.getContent();

            if (Float.isNaN(content.getDuration()))
            {
                Logger.log("download(), duration is NaN");
                notifyMessageResult(msg, MessageState.FAIL, content);
                MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "Other");
                break;
            }

            final String remotePath = content.getRemotePath();

            if (TextUtils.isEmpty(remotePath))
            {
                Logger.log("download(), remote path do not exist");
                notifyMessageResult(msg, MessageState.FAIL, content);
                MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "Other");
                break;
            }

            String folderPath = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH);

            if (TextUtils.isEmpty(folderPath) || !Utils.createFolder(folderPath))
            {
                Logger.log("download(), create audio folder failed, folder path = " + folderPath);
                notifyMessageResult(msg, MessageState.FAIL_STORAGE_PROBLEM, content);
                MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "SDCardProblem");
                break;
            }

            // The name is the current millisecond time plus "_a", appended directly to folderPath,
            // so the file lands inside the folder only if folderPath ends with a separator.
            final String localFilePath = folderPath + String.valueOf(System.currentTimeMillis()) + MessageAudioContent.AUDIO_LOCAL_PATH_SUFFIX;

            com.belrino.tiger.message.MediaFileLoaderMgr.getInstance().downloadAsyc(
                    appId,
                    mid,
                    sessionId,
                    msg.getLocalName(),
                    remotePath,
                    localFilePath,
                    handler,
                    new MediaFileLoaderMgr.MediaFileDownloadResultListener()
                    {
                        public void onMediaFileDownloadFinish(MultiMediaFileLoader.DownloadResultInfo downloadResultInfo)
                        {
                            Logger.log("onMediaFileDownloadFinish(), result = " + downloadResultInfo);

                            do
                            {
                                if (MultiMediaFileLoader.Result.SUCCESS != downloadResultInfo.result)
                                {
                                    Logger.log("download(), fail to download audio file");
                                    notifyMessageResult(msg, MessageState.FAIL, content);
                                    MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "S3Problem");
                                    break;
                                }

                                // setFilePath returns false only if put throws. The downloaded
                                // path is then not recorded and the message is reported as FAIL.
                                if (!content.setFilePath(localFilePath))
                                {
                                    Logger.log("download(), fail to set file path");
                                    notifyMessageResult(msg, MessageState.FAIL, content);
                                    MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "Other");
                                    break;
                                }

                                notifyMessageResult(msg, MessageState.SUCCESS, content);

                            } while (false);
                        }
                    });
        } while (false);
    }

    /**
     * A negative id means the message has no stored row yet, so it gets a creation time and is
     * inserted, and a negative insert result is logged and ignored. Otherwise the stored state is
     * updated, and on SUCCESS the media info is updated too, which saves the new local path.
     */
    static void notifyMessageResult(MessageBase msg, MessageState messageState, MessageAudioContent content)
    {
        msg.setMessageState(messageState);

        if (msg.getId() < 0)
        {
            msg.setCreateTime(System.currentTimeMillis());

            if (MessageMgr.getInstance().insertMessage(msg) < 0)
            {
                Logger.log("notifyMessageResult(), insert same uuid message failed, ignore");
            }
            else
            {
                MessageFlurryRecorder.recordMessageReceivedFlurry("Mo+", msg.getContent().getContentType().toString());
            }
        }
        else
        {
            MessageMgr.getInstance().updateMessageState(msg.getId(),
                    msg.isOutgoing(), msg.getRouteType(), messageState);

            if (MessageState.SUCCESS == messageState)
            {
                MessageMgr.getInstance().updateMediaInfo(msg.getId(), content);
            }
        }
    }
}
