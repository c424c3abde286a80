package com.belrino.tiger.message;

import java.util.Arrays;

/**
 * Outcome of upload(). remoteFilePathesOrWebUrls is filled only on SUCCESS, with one uri per file,
 * in input order.
 */
public class MultiMediaFileLoader$UploadResultInfo {
    public MultiMediaFileLoader$Result result;
    public String[] remoteFilePathesOrWebUrls;

    @Override
    public String toString() {
        String s = "";
        s += "\n result = " + result;
        // Prints "null" when no uris were set.
        s += "\n remote file pathes or web urls = " + (remoteFilePathesOrWebUrls == null ? null : Arrays.toString(remoteFilePathesOrWebUrls));
        StringBuilder sb = new StringBuilder();
        sb.append("UploadResult:");
        sb.append("\n-----------------------------------------------");
        sb.append(s);
        sb.append("\n-----------------------------------------------\n");
        return sb.toString();
    }
}
