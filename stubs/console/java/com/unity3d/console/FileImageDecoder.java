/*
 * Part of the Android host stand-in (the console, and the tests that insert images): Robolectric shadows
 * no API 35 ImageDecoder.nCreate(FileDescriptor, long, boolean, Source), which MediaStore's insertImage(path)
 * takes; this one decodes the file as a stream.
 */
package com.unity3d.console;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source)
            throws IOException {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], source);
    }
}
