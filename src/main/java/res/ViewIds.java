package res;

import tv.calmetec.lame.R;

/** The view ids that GissMp3 reads, as aapt numbers them in R. */
public final class ViewIds {
    public static final int server_name = R.id.server_name;
    public static final int server_port = R.id.server_port;
    public static final int mount_point = R.id.mount_point;
    public static final int stream_password = R.id.stream_password;
    public static final int abitrate_value = R.id.abitrate_value;
    public static final int achannels_value = R.id.achannels_value;
    public static final int mp3quality_value = R.id.mp3quality_value;
    public static final int arate_value = R.id.arate_value;
    public static final int stream_name = R.id.stream_name;
    public static final int stream_description = R.id.stream_description;
    public static final int stream_genre = R.id.stream_genre;
    public static final int stream_url = R.id.stream_url;
    public static final int start_button = R.id.start_button;
    public static final int server_button = R.id.server_button;
    public static final int audio_button = R.id.audio_button;
    public static final int desc_button = R.id.desc_button;
    public static final int back_button = R.id.back_button;
    public static final int mainlayout = R.id.mainlayout;
    public static final int error_text = R.id.error_text;
    public static final int error_detail = R.id.error_detail;
    public static final int url_detail = R.id.url_detail;
    public static final int title_text = R.id.title_text;
    public static final int detail_text = R.id.detail_text;
}
