// Stand-in for the video portal's HTTP API (for tests and the example run): what its image, media
// and video-page hosts serve. Images are small solid-colour PNGs made here; media files are bytes
// of a known, deterministic length; a video page holds the video element that the parse script
// reads.
package tv.renvalio.portal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Images, media bytes and video pages of the stand-in portal. */
public final class PortalMedia {

    /**
     * The script that the JavaScript parse call names: run in a video page, it reports the page's
     * first section through {@code AndroidUtils.setResult} as a VideoPlayUrl.
     */
    static final String PARSE_SCRIPT = "(function(){var v=document.querySelector('video[data-section-count]');"
            + "if(v){AndroidUtils.setResult(JSON.stringify({url:v.getAttribute('src'),section:0,"
            + "sectionCount:parseInt(v.getAttribute('data-section-count'),10),title:document.title}));}})();";

    private PortalMedia() {
    }

    /** The length in bytes of a media section file. */
    public static long mediaLength(String videoId, int section) {
        return 48 * 1024 + 1024 * section + (videoId.hashCode() & 0xfff);
    }

    /** The byte at a position of a media section file. */
    public static byte mediaByte(String videoId, int section, long position) {
        return (byte) (videoId.hashCode() + section * 31 + position * 7);
    }

    /** The bytes from..to (inclusive) of a media section file. */
    static byte[] mediaBytes(String videoId, int section, long from, long to) {
        byte[] out = new byte[(int) (to - from + 1)];
        for (int i = 0; i < out.length; i++) {
            out[i] = mediaByte(videoId, section, from + i);
        }
        return out;
    }

    /** A page that shows one video, for the parse script to read. */
    static byte[] videoPage(String title, String firstSectionUrl, int sectionCount) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><video controls src=\""
                + escape(firstSectionUrl) + "\" data-section-count=\"" + sectionCount
                + "\"></video></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A PNG of one colour, its size by the image's kind (banner, ad, series poster, icon). */
    static byte[] png(String path) {
        String kind = path.replaceAll("^/([^/]*)/.*$", "$1");
        int w = 64, h = 64;
        if (kind.equals("banner")) {
            w = 480; h = 200;
        } else if (kind.equals("ad")) {
            w = 480; h = 80;
        } else if (kind.equals("series") || kind.equals("video")) {
            w = 120; h = 160;
        }
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(header);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
