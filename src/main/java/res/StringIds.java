package res;

import tv.calmetec.lame.R;

/** The string ids that GissMp3 reads, as aapt numbers them in R. */
public final class StringIds {
    public static final int encoder_error = R.string.encoder_error;
    public static final int encoder_init_failed = R.string.encoder_init_failed;
    public static final int stream_write_failed = R.string.stream_write_failed;
}
