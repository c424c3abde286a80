/* Stand-in: the AAC (ADTS) to M4A step of the aacenc library, under the obfuscated name the code calls (a_2.a). It
 * hands on to mp4parser's isoparser (Maven Central), which packs the ADTS frames into an MP4 audio container. */
package com.todoroo.aacenc;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;

public class a_2 {
    public void a(Context context, String aacFile, String m4aFile) throws IOException {
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aacFile)));
        Container mp4 = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(m4aFile);
        try {
            mp4.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }
}
