package z0;

import i0.u_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import n0.f_2;

/**
 * Stands in for the player library's progressive media source. It decodes no picture: a
 * YUV4MPEG2 stream gives size and length (header W, H, F and the frame count); anything else has
 * unknown length and no size.
 */
public final class I_2 extends a_2 {
    private I_2(f_2.a_2 factory, u_2 item) {
        super(factory, item);
    }

    @Override
    public long[] load() throws IOException {
        byte[] data = read();
        int headerEnd = 0;
        while (headerEnd < data.length && data[headerEnd] != '\n') headerEnd++;
        String header = new String(data, 0, headerEnd, StandardCharsets.US_ASCII);
        if (!header.startsWith("YUV4MPEG2 ")) return new long[] {TIME_UNSET, 0, 0};
        long width = 0, height = 0, rate = 25, scale = 1;
        for (String field : header.split(" ")) {
            String value = field.substring(1);
            if (field.startsWith("W")) width = Long.parseLong(value);
            if (field.startsWith("H")) height = Long.parseLong(value);
            if (field.startsWith("F")) {
                rate = Long.parseLong(value.split(":")[0]);
                scale = Long.parseLong(value.split(":")[1]);
            }
        }
        // Each frame: "FRAME\n", a full luma plane and two quarter (4:2:0) chroma planes.
        long frameBytes = 6 + width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        long frames = (data.length - headerEnd - 1) / frameBytes;
        return new long[] {frames * 1000 * scale / rate, width, height};
    }

    public static final class b_2 {
        private final f_2.a_2 factory;

        public b_2(f_2.a_2 factory) {
            this.factory = factory;
        }

        public I_2 b(u_2 item) {
            return new I_2(factory, item);
        }
    }
}
