/*
 * Classifies a path by its extension into a packed code and maps such codes to MIME type strings.
 * The low four bits hold the Type and the next bits hold the Media class, so getMimeType can
 * recover the MIME index with a mask. Below Jelly Bean, only PNG and JPEG images are recognized.
 */
package com.ralnevan.android.createjs;

import android.os.Build;

public final class CreateJsFile
{
    public static class Type
    {
        static final int CSS         = 0x0;
        static final int JAVASCRIPT  = 0x1;
        static final int JPEG        = 0x2;
        static final int PNG         = 0x3;
        static final int MP3         = 0x4;
        static final int AAC         = 0x5;
        static final int OGG         = 0x6;
        static final int WOFF        = 0x7;
        static final int MAX         = 0x8;
        /**
         * All bits are set, so getMimeType masks this to 15, which is at or above MAX, and returns
         * null.
         */
        static final int UNKNOWN     = 0xFFFFFFFF;
        
        private Type()
        {}
    }

    /**
     * Media values use bits 4 and above. Every Type below MAX fits in bits 0..3, so combining them
     * with OR loses nothing.
     */
    public static class Media
    {
        static final int TEXT        = 0x00;
        static final int IMAGE       = 0x10;
        static final int AUDIO       = 0x20;
        static final int FONT        = 0x30;
        
        private Media()
        {}
    }

    public static class Extension
    {
        static final String CSS = "css";
        static final String JAVASCRIPT = "js";
        static final String JPG = "jpg";
        static final String JPEG = "jpeg";
        static final String PNG = "png";
        static final String MPEG3 = "mp3";
        static final String MPEG4 = "mp4";
        static final String OGG = "ogg";
        static final String WOFF = "woff";
        
        private Extension()
        {}
    }
    
    public CreateJsFile()
    {}
    
    // Returns the file type combined with its media class, or -1 if the extension is not handled.
    public static final int getFileType(String path)
    {
        final int dot = path.lastIndexOf('.');
        final int length = path.length();

        // The limit allows extensions of at most four characters after the dot. Matching is
        // case-sensitive, so "PNG" is not recognized.
        if (dot >= 0 && (length - dot) <= 5)
        {
            path = path.substring(dot + 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Extension.CSS.equals(path))
                {
                    return Type.CSS | Media.TEXT;
                }
                else if (Extension.JAVASCRIPT.equals(path))
                {
                    return Type.JAVASCRIPT | Media.TEXT;
                }
                else if (Extension.MPEG3.equals(path))
                {
                    return Type.MP3 | Media.AUDIO;
                }
                else if (Extension.MPEG4.equals(path))
                {
                    return Type.AAC | Media.AUDIO;
                }
                else if (Extension.OGG.equals(path))
                {
                    return Type.OGG | Media.AUDIO;
                }
                else if (Extension.WOFF.equals(path))
                {
                    return Type.WOFF | Media.FONT;
                }
            }

            if (Extension.PNG.equals(path))
            {
                // Example: "img/a.png" gives 0x3 | 0x10 = 0x13.
                return Type.PNG | Media.IMAGE;
            }
            else if (Extension.JPG.equals(path) || Extension.JPEG.equals(path))
            {
                return Type.JPEG | Media.IMAGE;
            }
        }
        
        return Type.UNKNOWN;
    }
    
    /**
     * Indexed by the Type value, so the order must follow the Type constants.
     */
    private static final String[] MIME_TYPE = new String[] {
        "text/css",
        "text/javascript",
        "image/jpeg",
        "image/png",
        "audio/mpeg",
        "audio/mp4",
        "audio/ogg",
        "application/font-woff"
    };
    
    public static final String getMimeType(int type)
    {
        // Example: 0x13 masks to 3, which gives "image/png".
        int index = type & 0x0000000F;
        return (index < Type.MAX) ? MIME_TYPE[index] : null;
    }
}
