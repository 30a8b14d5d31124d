package res;

import tv.calmetec.lame.R;

/** The layout ids that GissMp3 reads, as aapt numbers them in R. */
public final class LayoutIds {
    public static final int setup = R.layout.setup;
    public static final int audio_values = R.layout.audio_values;
    public static final int desc_values = R.layout.desc_values;
    public static final int streaming = R.layout.streaming;
}
