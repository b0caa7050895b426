/*
 * Accepts files whose absolute path ends, ignoring case, in .jpg, .gif, .png, .bmp or .jpeg. It is
 * passed to listFiles so that only image files are picked from a folder.
 */
package com.solbedex.zabaphotomosaiclite;

import java.io.File;
import java.io.FileFilter;

    class ImageFileFilter implements FileFilter {

        final ThumbnailLoader loader;

        ImageFileFilter(final ThumbnailLoader loader) {
            this.loader = loader;
        }

        public boolean accept(final File pathname) {
            boolean result = false;
            final String path = pathname.getAbsolutePath();

            // Paths shorter than four characters are rejected. The .jpeg test uses the whole
            // lowered path because that extension has five characters.
            if(path.length() >= 4){

                final String extension = path.substring(path.length()-4).toLowerCase();

                if(
                        extension.equals(".jpg") || extension.equals(".gif") || extension.equals(".png") ||
                                extension.equals(".bmp") || path.toLowerCase().endsWith(".jpeg") ){

                    result = true;
                }
            }

            return result;
        }
    }
