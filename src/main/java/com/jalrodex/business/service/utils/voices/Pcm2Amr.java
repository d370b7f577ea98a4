package com.jalrodex.business.service.utils.voices;

import com.socks.library.KLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Voice messages are sent as the recorded WAV, so no AMR conversion takes place: the file is
 * copied.
 */
public class Pcm2Amr {

    /**
     * A failed copy is logged; the caller has no try block.
     */
    public static void copyWav(String srcWavPath, String destPath) {
        try (InputStream in = new FileInputStream(srcWavPath);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            KLog.e(e);
        }
    }
}
