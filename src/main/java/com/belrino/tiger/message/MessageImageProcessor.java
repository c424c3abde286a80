/*
 * Prepares, uploads and downloads image messages, keeping all progress in the message's
 * MessageImageContent, which collects local paths, sizes, remote paths and the web URL across
 * calls. On send, prepareMessageInfo first scales the origin image into thumbnail and full-image
 * files in the configured image folder. If the needed remote data already exists, it builds the
 * send content at once; otherwise uploadFile starts an asynchronous upload whose callback builds
 * the content and posts it to the listener through the handler. The static download runs in two
 * rounds: the thumbnail is fetched while no local thumbnail exists, and the full image on a later
 * call.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.message.MediaFileLoaderMgr.MediaFileDownloadResultListener;
import com.belrino.tiger.message.MediaFileLoaderMgr.MediaFileUploadResultListener;
import com.belrino.tiger.message.MultiMediaFileLoader.DownloadResultInfo;
import com.belrino.tiger.message.MultiMediaFileLoader.Result;
import com.belrino.tiger.message.MultiMediaFileLoader.UploadResultInfo;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageImageProcessor extends MessageProcessor {

	/**
	 * Passed as the fallback argument to the config lookup in getLocKey.
	 */
	public static final String MESSAGE_LOC_KEY_IMAGE_DEFAULT = "ImagePush";
	/**
	 * Each file handed to uploadAsync gets this type, one entry per path.
	 */
	private static final String IMAGE_MIME_TYPE = "image/jpeg";
	
	// image compression quality
	private static final int IMAGE_QUALITY = 60;
	
	// thumbnail max height and width
	private static final int THUMBNAIL_MAX_LENGTH = 200;
	
	// full image max height and width
	private static final int FULL_IMAGE_MAX_LENGTH = 960;
	
	/**
	 * These three values are only passed unchanged to MediaFileLoaderMgr.uploadAsync.
	 */
	private int appId;
	private String mid;
	private String sessionId;
	
	public MessageImageProcessor(Context context, MessageBase msg, int appId, String mid, String sessionId, final Handler handler) {
		super(context, msg, handler);
		this.appId = appId;
		this.mid = mid;
		this.sessionId = sessionId;
		
	}
	
	/**
	 * Image messages have no pre-check here, so this returns true unconditionally.
	 */
	@Override
	public boolean preProcess() {
		return true;
	}
	
	/**
	 * Returns the send content only when the remote data is already present. It returns null both
	 * when image creation fails, after marking the message FAIL, and when an upload was started.
	 * In the upload case the content arrives later through listener.onMessageSendingFinished.
	 */
	@Override
	public String prepareMessageInfo() {

		Logger.debug("prepareMessageInfo()");
		
		MessageFlurryRecorder.recordMultiMessageSentFlurry(msg);
		
		MessageImageContent content = (MessageImageContent)msg.getContent();

		//first time into prepareMessageInfo, photoFilePath is null
		if (TextUtils.isEmpty(content.getPhotoFilePath())) {
			createImages(content);
			Logger.debug("prepareMessageInfo(), jsonContent after create image = " + content.toString());
			
			if (TextUtils.isEmpty(content.getPhotoFilePath())) {
				Logger.debug("prepareMessageInfo(), full image path still empty after create images");
				
				updateSendResult(msg, MessageState.FAIL);
				MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
				return null;
			}
		}
		
		String jsonContent = null;
		
		// SIP_TO_SIP needs the thumbnail remote path, which is set by a thumbnail upload or copied
		// from the full-image upload when both share one file. Other routes need the web URL
		// returned by the upload.
		if ((RouteType.SIP_TO_SIP == msg.getRouteType() && !TextUtils.isEmpty(content.getThumbnailRemotePath()))
				|| (RouteType.SIP_TO_SIP != msg.getRouteType() && !TextUtils.isEmpty(content.getWebUrl()))) {
			jsonContent = createSendContent();
		}
		else {
			Logger.debug("prepareMessageInfo(), web url or thumbnail remote path is empty or null, going to uploadFile(), image content = " + content);
			uploadFile();
		}
		
		return jsonContent;
	}
	
	/**
	 * For SIP_TO_SIP this builds {"fullImage":{width,height,remotePath}} and adds a "thumbnail"
	 * object only when the thumbnail is a separate file. For example, a 150x120 origin yields only
	 * fullImage, because createImages reuses the thumbnail file as the photo. Other routes format
	 * the web URL with the configured pattern, and SIP_TO_NUMBER also appends a signature. Returns
	 * null if a JSON put throws.
	 */
	final String createSendContent() {

		String content;
		
		MessageImageContent msgImageContent = (MessageImageContent)msg.getContent();
		if (RouteType.SIP_TO_SIP == msg.getRouteType()) {
			JSONObject jsonSendContent = new JSONObject();

			JSONObject fullImageJSONObject = new JSONObject();
			try {
				fullImageJSONObject.put("width", msgImageContent.getPhotoWidth());
				fullImageJSONObject.put("height", msgImageContent.getPhotoHeight());
				fullImageJSONObject.put("remotePath",	msgImageContent.getPhotoRemotePath());
				jsonSendContent.put("fullImage", fullImageJSONObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}

			// when thumbnail file path is same as full image file path, only set full image info
			if (!msgImageContent.getThumbnailFilePath().equals(msgImageContent.getPhotoFilePath())) {
				JSONObject thumbImageJSONObject = new JSONObject();
				try {
					thumbImageJSONObject.put("width", msgImageContent.getThumbnailWidth());
					thumbImageJSONObject.put("height", msgImageContent.getThumbnailHeight());
					thumbImageJSONObject.put("remotePath", msgImageContent.getThumbnailRemotePath());
					jsonSendContent.put("thumbnail", thumbImageJSONObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
					return null;
				}
			}

			content = jsonSendContent.toString();
		}
		else {
			// pickString and getString are both config lookups; this one reads the URL pattern
			// that getMessageWebUrlContent fills with the web URL.
			String format = EngineTigerImpl.getInstance().getConfig().pickString(HSConfigKey.URL_WEB_MESSAGE_IMAGE_FORMAT);
			content = MessageUtils.getMessageWebUrlContent(format, msgImageContent.getWebUrl(), msg);
			if (RouteType.SIP_TO_NUMBER == msg.getRouteType()) {
				content = MessageUtils.addSipToNumberMessageSignature(content);
			}
		}

		return content;
		
	}

	/**
	 * Start downloads the message image.
	 */
	public static void download(final int appId, final String mid, final String sessionId, final MessageBase msg, final Handler handler) {

		// The first call, made while no local thumbnail exists, fetches the thumbnail into an "_t"
		// file. A later call, once that path is set, fetches the full image into an "_o" file. The
		// result is applied in the listener, which runs when MediaFileLoaderMgr reports
		// completion.
		Logger.debug("downloadImage(), msg = " + msg);

		final MessageImageContent content = (MessageImageContent)msg.getContent();

		String folderPath = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.MESSAGE_IMAGE_FOLDER_PATH);
		// Without a usable folder nothing is downloaded: the message is stored with
		// FAIL_STORAGE_PROBLEM, inserted if it has no id yet, or else its stored state is updated.
		if (TextUtils.isEmpty(folderPath) || !Utils.createFolder(folderPath)) {
			Logger.debug("downloadImage(), create image folder failed, folder path = " + folderPath);
			
			msg.setMessageState(MessageState.FAIL_STORAGE_PROBLEM);
			MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "SDCardProblem");
			
			// A negative id means the message is not stored yet; the log treats a negative insert
			// result as a message with the same uuid already present.
			if (msg.getId() < 0L) {
				if (MessageMgr.getInstance().insertMessage(msg) < 0) {
					Logger.debug("downloadImage(), insert same uuid message failed, ignore");
				} else {
					MessageFlurryRecorder.recordMessageReceivedFlurry("Mo+", msg.getContent().getContentType().toString());
				}
			} else {
				MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), MessageState.FAIL_STORAGE_PROBLEM);
			}
			
			return;
		}
		
		// A sender that supplied no thumbnail gets the full image's remote path and size copied
		// into the thumbnail fields, so the thumbnail round downloads the full image. The later
		// equality check at 207 then reuses that one file as the photo.
		if (TextUtils.isEmpty(content.getThumbnailRemotePath())){
			content.setThumbnailFilePath(content.getPhotoFilePath());
			content.setThumbnailRemotePath(content.getPhotoRemotePath());
			content.setThumbnailSize(content.getPhotoWidth(), content.getPhotoHeight());
		}
		
		// download the thumbnail if it has no local file yet, otherwise the full image
		String fullMark = TextUtils.isEmpty(content.getThumbnailFilePath()) ? "_t" : "_o";
		// No separator is inserted, so the file lands inside the folder only if the configured
		// path ends with one; e.g. "/img/" plus 12345 plus "_t" gives "/img/12345_t".
		final String localFilePath = folderPath + String.valueOf(System.currentTimeMillis()) + fullMark;
		final String remoteFilePath = TextUtils.isEmpty(content.getThumbnailFilePath()) ? content.getThumbnailRemotePath() : content.getPhotoRemotePath();
		MediaFileLoaderMgr.getInstance().downloadAsyc(appId, mid, sessionId, msg.getLocalName(), remoteFilePath, localFilePath, handler, new MediaFileDownloadResultListener() {
			
			@Override
			public void onMediaFileDownloadFinish(DownloadResultInfo result) {
				Logger.debug("onMediaFileLoadFinish(), result = " + result + ", thumbnail file path = " + content.getThumbnailFilePath());
				
				// we just download thumnail image
				if (TextUtils.isEmpty(content.getThumbnailFilePath())) {
					
					// The finally block persists the message even after an early return: a new
					// message (id <= 0) is inserted with the current time as its creation time,
					// otherwise the state set above is written to the stored row.
					try{
					
						if (Result.SUCCESS != result.result) {
							Logger.debug("onMediaFileLoadFinish(), fail to download thumnail image");
							
							msg.setMessageState(MessageState.FAIL);
							MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "S3Problem");
							return;
						}
						
						if (!content.setThumbnailFilePath(localFilePath)) {
							Logger.debug("onMediaFileLoadFinish(), fail to setLocalImagePath(thumbnail)");
							
							msg.setMessageState(MessageState.FAIL);
							MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "Other");
							return;
						}
						
						// Equal remote paths mean the thumbnail file already is the full image, so
						// the photo path points at it too and no second download is needed.
						if (content.getPhotoRemotePath().equals(content.getThumbnailRemotePath())) {
							Logger.debug("onMediaFileLoadFinish(), remote full image path is same as remote thumb nail, set local thumnail path as local full image path");
							
							if (!content.setPhotoFilePath(localFilePath)) {
								Logger.debug("onMediaFileLoadFinish(), fail to setLocalImagePath(fullImage)");
								
								msg.setMessageState(MessageState.FAIL);
								MessageFlurryRecorder.recordReceiveMessageFailedFlurry(msg, "Other");
								
								return;
							}
						}
						
						msg.setMessageState(MessageState.SUCCESS);
						
					} finally {
						if (msg.getId() <= 0) {
						
							msg.setCreateTime(System.currentTimeMillis());
							if (MessageMgr.getInstance().insertMessage(msg) < 0L) {
								Logger.debug("onMediaFileLoadFinish(), insert same uuid message failed, ignore");
								return;
							} else {
								MessageFlurryRecorder.recordMessageReceivedFlurry("Mo+", msg.getContent().getContentType().toString());
							}
							
						} else {
							MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), msg.getMessageState());
						}
					}
					
				}
				// we just downloaded full image file
				else {
					// A failed full-image download leaves the photo path unset, yet the message is
					// still marked SUCCESS; the database is updated only for a message that
					// already has an id.
					if (Result.SUCCESS == result.result) {
						if (!content.setPhotoFilePath(localFilePath)) {
							Logger.debug("onMediaFileLoadFinish(), fail to setPhotoFilePath()");
						}
					}
					
					msg.updateMediaInfo(content);
					msg.setMessageState(MessageState.SUCCESS);
					
					if (msg.getId() > 0L) {
						MessageMgr.getInstance().updateMediaInfo(msg.getId(), content);
						MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), MessageState.SUCCESS);
					}
				}
				
			}
			
		});
	
	}

	/**
	 * The full image is uploaded only if it has no remote path yet. The thumbnail is uploaded only
	 * for SIP_TO_SIP, and only when it is a separate file that is not uploaded yet. If neither
	 * applies, no upload or callback happens.
	 */
	private void uploadFile() {

		Logger.debug("uploadFile()");
		
		final MessageImageContent content = (MessageImageContent)msg.getContent();
		
		final String photoFilePath = TextUtils.isEmpty(content.getPhotoRemotePath()) ? content.getPhotoFilePath() : null;
		final String thumbnailFilePath = (RouteType.SIP_TO_SIP == msg.getRouteType()
				&& !TextUtils.isEmpty(content.getThumbnailFilePath()) 
				&& !content.getThumbnailFilePath().equals(content.getPhotoFilePath())
				&& TextUtils.isEmpty(content.getThumbnailRemotePath())) ? 
				content.getThumbnailFilePath() : null;
		
		if (TextUtils.isEmpty(photoFilePath) && TextUtils.isEmpty(thumbnailFilePath)) {
			return;
		}
		
		// Passed to uploadAsync to tell internal SIP recipients from external ones.
		final String sipUserType = RouteType.SIP_TO_SIP == msg.getRouteType() ? "internal" : "external";
		
		final String[] filePaths;
		// The photo always comes first, and the callback relies on this order: with both files,
		// results[0] is the photo and results[1] the thumbnail; with only the thumbnail, its
		// result is at index 0.
		if (RouteType.SIP_TO_SIP == msg.getRouteType()) {
			if (!TextUtils.isEmpty(thumbnailFilePath) && !TextUtils.isEmpty(photoFilePath)) {
				filePaths = new String[] {photoFilePath, thumbnailFilePath};
			} else if (!TextUtils.isEmpty(photoFilePath)){
				filePaths = new String[] {photoFilePath};
			} else{
				filePaths = new String[] {thumbnailFilePath};
			}
		}
		else {
			// Outside SIP_TO_SIP the thumbnail path is always null, so the photo is the uploaded
			// file and its result becomes the web URL.
			if (!TextUtils.isEmpty(photoFilePath)) {
				filePaths = new String[] {photoFilePath};
			} else{
				filePaths = new String[] {thumbnailFilePath};
			}
		}
		
		String[] mimeTypes = 2 == filePaths.length ? 
				new String[] {IMAGE_MIME_TYPE, IMAGE_MIME_TYPE} :
					new String[] {IMAGE_MIME_TYPE};
		
		MediaFileLoaderMgr.getInstance().uploadAsync(appId, mid, sessionId, sipUserType, msg.getRemoteName(), filePaths, mimeTypes, handler, new MediaFileUploadResultListener() {

			@Override
			public void onMediaFileUploadFinish(UploadResultInfo result) {
				
				Logger.debug("onMediaFileLoadFinish(), result = " + result);
				
				if (Result.SUCCESS != result.result) {
					Logger.debug("onMediaFileLoadFinish(), fail to upload full image");
					
					updateSendResult(msg, MessageState.FAIL);
					MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "S3Problem");
					return;
				}
				
				// Position in the result array of the next file to read; it moves to 1 only after
				// a photo result was consumed.
				int webUrlIndex = 0;
				if (RouteType.SIP_TO_SIP == msg.getRouteType()) {
					if (!TextUtils.isEmpty(photoFilePath)) {
						if (!content.setPhotoRemotePath(result.remoteFilePathesOrWebUrls[webUrlIndex])) {
							Logger.debug("onMediaFileLoadFinish(), setRemoteImagePath(fullImage) failed");
							
							updateSendResult(msg, MessageState.FAIL);
							MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
							return;
						}
						
						// When the thumbnail shares the photo's file, it gets the same remote
						// path, so the SIP_TO_SIP check in prepareMessageInfo passes.
						if (!TextUtils.isEmpty(content.getThumbnailFilePath()) && content.getThumbnailFilePath().equals(content.getPhotoFilePath())) {
							Logger.debug("onMediaFileLoadFinish(), copy full image remote file to thumbnail remote path, image content = " + content);
							if (!content.setThumbnailRemotePath(result.remoteFilePathesOrWebUrls[0])) {
								Logger.debug("onMediaFileLoadFinish(), setRemoteImagePath(thumnail) failed");
								
								updateSendResult(msg, MessageState.FAIL);
								MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
								return;
							}
						}
						
						webUrlIndex = 1;
					}
					
					if (!TextUtils.isEmpty(thumbnailFilePath)) {
						if (!content.setThumbnailRemotePath(result.remoteFilePathesOrWebUrls[webUrlIndex])) {
							Logger.debug("prepareMessageInfo(), setRemoteImagePath() failed");
							
							updateSendResult(msg, MessageState.FAIL);
							MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
							return;
						}
					}
				} else {
					if (!content.setWebUrl(result.remoteFilePathesOrWebUrls[0])) {
						Logger.debug("prepareMessageInfo(), setWebUrl() failed");
						
						updateSendResult(msg, MessageState.FAIL);
						MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
						return;
					}
				}
				
				// Stores the new remote paths or web URL through MessageMgr before the send
				// content is built from them.
				MessageMgr.getInstance().updateMediaInfo(msg.getId(), content);
				
				Logger.debug("onMediaFileLoadFinish(), prepare well");

				final String sendContent = createSendContent();
				if (TextUtils.isEmpty(sendContent)) {
					Logger.debug("prepareMessageInfo(), createSendContent(jsonContent) failed");
					
					updateSendResult(msg, MessageState.FAIL);
					MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
					return;
				}
				
				// The finished content reaches the listener inherited from MessageProcessor on the
				// handler's thread, not on the upload callback's thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onMessageSendingFinished(sendContent);
					}
				});
			}
			
		});
		
	}

	/**
	 * Writes a thumbnail scaled to fit 200x200 at quality 60. Only if the origin exceeds 200 in
	 * either dimension does it also write a full image scaled to fit 960x960. A 1920x1080 origin
	 * therefore gets two files, while a 150x120 origin reuses the thumbnail as the photo. Stored
	 * sizes are read back from the written files, because the output dimensions are decided by
	 * Utils.getBitmapFile. Every failure marks the send result and returns early.
	 */
	private void createImages(MessageImageContent content) {
		
		Logger.debug("createImages(), jsonContent = " + content.toString());
		
		final Uri originFilePath = content.getOriginFilePath();
		final String strOriginFilePath = originFilePath.getPath();
		
		Logger.debug("createImages(), origin file path = " + strOriginFilePath);
		if (TextUtils.isEmpty(strOriginFilePath)) {
			Logger.debug("createImages(), orig file path is empty or null");
			
			updateSendResult(msg, MessageState.FAIL);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
			return;
		}
		
		String folderPath = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.MESSAGE_IMAGE_FOLDER_PATH);
		if (TextUtils.isEmpty(folderPath) || !Utils.createFolder(folderPath)) {
			Logger.debug("createImages(), create image folder failed, folder path = " + folderPath);
			
			updateSendResult(msg, MessageState.FAIL_STORAGE_PROBLEM);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "SDCardProblem");
			return;
		}
		
		// get origin image width and height
		int[] widthAndHeight = Utils.getBitmapFileWidthAndLength(context, originFilePath);
		if (null == widthAndHeight) {
			Logger.debug("createImages(), can not get bitmap file width and length");
			
			updateSendResult(msg, MessageState.FAIL);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
			return;
		}
		
		// create thumbnail image file
		final String thumnailPath = folderPath + String.valueOf(System.currentTimeMillis()) + "_t";
		Logger.debug("createImages(), thumbnail path = " + thumnailPath);
		if (!Utils.getBitmapFile(context, originFilePath, thumnailPath, widthAndHeight[0], widthAndHeight[1], THUMBNAIL_MAX_LENGTH, THUMBNAIL_MAX_LENGTH, IMAGE_QUALITY)) {
			Logger.debug("createImages(), get thumbnail failed");
			
			updateSendResult(msg, MessageState.FAIL);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
			return;
		}
		
		// get thumbnail image file width and height
		int[] thumbnailWidthAndHeight = Utils.getBitmapFileWidthAndLength(context, Uri.fromFile(new File(thumnailPath)));
		Logger.debug("createImages(), created thumb nail width = " + thumbnailWidthAndHeight[0] + ", height = " + thumbnailWidthAndHeight[1]);
		if (!content.setThumbnailFilePath(thumnailPath) || !content.setThumbnailSize(thumbnailWidthAndHeight[0], thumbnailWidthAndHeight[1])) {
			Logger.debug("createImages(), error happens when set thumbnail file path or set thumbnail size");
			
			updateSendResult(msg, MessageState.FAIL);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
			return;
		}
		
		// original image is larger than a thumbnail
		if ( widthAndHeight[0] > THUMBNAIL_MAX_LENGTH || widthAndHeight[1] > THUMBNAIL_MAX_LENGTH ) {
			
			insertMessageToDB();
			
			// create full image file
			final String fullImagePath = folderPath + String.valueOf(System.currentTimeMillis()) + "_o";
			Logger.debug("createImages(), full image path = " + fullImagePath);
			if (!Utils.getBitmapFile(context, originFilePath, fullImagePath, widthAndHeight[0], widthAndHeight[1], FULL_IMAGE_MAX_LENGTH, FULL_IMAGE_MAX_LENGTH, IMAGE_QUALITY)) {
				Logger.debug("createImages(), get full image file failed");
				
				updateSendResult(msg, MessageState.FAIL);
				MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
				return;
			}
			
			// get full image file width and height
			widthAndHeight = Utils.getBitmapFileWidthAndLength(context, Uri.fromFile(new File(fullImagePath)));
			Logger.debug("createImages(), created full image width = " + widthAndHeight[0] + ", height = " + widthAndHeight[1]);
			if (!content.setPhotoFilePath(fullImagePath) || !content.setPhotoSize(widthAndHeight[0], widthAndHeight[1])) {
				Logger.debug("createImages(), error happens when set photo file path or set photo size");
				
				updateSendResult(msg, MessageState.FAIL);
				MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
				return;
			}
			
			MessageMgr.getInstance().updateMediaInfo(msg.getId(), content);
		}
		// just copy thumnail image parameters into full image parameters
		else {
			if (!content.setPhotoFilePath(thumnailPath) || !content.setPhotoSize(thumbnailWidthAndHeight[0], thumbnailWidthAndHeight[1])) {
				Logger.debug("createImages(), error happens when set photo file path or set photo size");
				
				updateSendResult(msg, MessageState.FAIL);
				MessageFlurryRecorder.recordSendMessageFailedFlurry(msg, "Other");
				return;
			}
			
			// Insertion happens after the photo fields are copied, so the stored row already holds
			// both paths.
			insertMessageToDB();
			
			Logger.debug("createImages(), origin image size is smaller than THUMBNAIL_MAX_LENGTH, set thumbnail parameters as full image one");
		}
		
	}
	
	/**
	 * Uses the configured loc key for image messages, with "ImagePush" as the fallback argument.
	 */
	@Override
	public String getLocKey() {
		return EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.SIP_MESSAGE_IMAGE_LOC_KEY, MESSAGE_LOC_KEY_IMAGE_DEFAULT);
	}
}
