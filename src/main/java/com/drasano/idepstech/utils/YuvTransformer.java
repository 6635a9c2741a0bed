package com.drasano.idepstech.utils;

import com.ipotensic.baselib.config.GlobalState;

public class YuvTransformer {
    /**
     * Packs the three planes of a w x h frame into one I420 buffer (Y, then U, then V) of
     * w*h*3/2 bytes. YUV420 is the only format.
     */
    public static byte[] yuv420To(byte[] y, byte[] u, byte[] v, int w, int h, GlobalState.YUV_FORMAT format) {
        int ySize = w * h;
        int uvSize = ySize / 4;
        byte[] out = new byte[ySize + uvSize * 2];
        System.arraycopy(y, 0, out, 0, ySize);
        System.arraycopy(u, 0, out, ySize, uvSize);
        System.arraycopy(v, 0, out, ySize + uvSize, uvSize);
        return out;
    }
}
