package com.belrino.tiger.message;

/**
 * Outcome of download(). Only the status is carried; the file itself goes to the caller's local
 * path.
 */
public class MultiMediaFileLoader$DownloadResultInfo {
    public MultiMediaFileLoader$Result result;

    @Override
    public String toString() {
        String s = "";
        s += "\n result = " + result;
        StringBuilder sb = new StringBuilder();
        sb.append("DownloadResult:");
        sb.append("\n-----------------------------------------------");
        sb.append(s);
        sb.append("\n-----------------------------------------------\n");
        return sb.toString();
    }
}
