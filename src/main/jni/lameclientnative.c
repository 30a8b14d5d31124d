/*
 * liblameclientnative: GissMp3's native client. It encodes the microphone's blocks to MP3 with
 * LAME and streams them to an Icecast server as a source.
 */
#include <jni.h>
#include <lame/lame.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define METHOD(name) Java_tv_calmetec_lame_GissMp3_##name

enum { SERVER, MOUNTPOINT, PASSWORD, NAME, DESCRIPTION, GENRE, URL, TEXT_COUNT };

static char *texts[TEXT_COUNT];
static int port, bitrate, channels, samplerate, quality;
static lame_global_flags *encoder;
/* Open from a successful connect until disconnectStreaming; a failed write leaves it open. */
static int sock = -1;

static void close_connection(void) {
	if (sock >= 0)
		close(sock);
	sock = -1;
}

JNIEXPORT void JNICALL METHOD(initStreaming)(JNIEnv *env, jclass cls, jstring server, jint pt,
		jstring mountpoint, jstring password, jint br, jint nc, jint sr, jint q, jstring sn,
		jstring sd, jstring sg, jstring su) {
	jstring values[TEXT_COUNT] = { server, mountpoint, password, sn, sd, sg, su };
	for (int i = 0; i < TEXT_COUNT; i++) {
		const char *value = (*env)->GetStringUTFChars(env, values[i], NULL);
		free(texts[i]);
		texts[i] = strdup(value);
		(*env)->ReleaseStringUTFChars(env, values[i], value);
	}
	port = pt;
	bitrate = br;
	channels = nc;
	samplerate = sr;
	quality = q;
}

JNIEXPORT void JNICALL METHOD(releaseStreaming)(JNIEnv *env, jobject thiz) {
	for (int i = 0; i < TEXT_COUNT; i++) {
		free(texts[i]);
		texts[i] = NULL;
	}
	close_connection();
}

JNIEXPORT void JNICALL METHOD(shutdownEncoder)(JNIEnv *env, jobject thiz) {
	if (encoder)
		lame_close(encoder);
	encoder = NULL;
}

/* Negative when LAME refuses the settings. */
JNIEXPORT jint JNICALL METHOD(initEncoder)(JNIEnv *env, jobject thiz) {
	METHOD(shutdownEncoder)(env, thiz);
	encoder = lame_init();
	if (!encoder)
		return -1;
	if (lame_set_in_samplerate(encoder, samplerate) < 0
			|| lame_set_num_channels(encoder, channels) < 0
			|| lame_set_brate(encoder, bitrate) < 0 || lame_set_quality(encoder, quality) < 0
			|| lame_init_params(encoder) < 0) {
		METHOD(shutdownEncoder)(env, thiz);
		return -1;
	}
	return 0;
}

/* 0 once connected to server:port, negative when nothing answers. */
JNIEXPORT jint JNICALL METHOD(connectStreaming)(JNIEnv *env, jobject thiz) {
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *found, *a;
	char service[16];
	close_connection();
	snprintf(service, sizeof service, "%d", port);
	if (!texts[SERVER] || getaddrinfo(texts[SERVER], service, &hints, &found) != 0)
		return -1;
	for (a = found; a && sock < 0; a = a->ai_next) {
		sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen) != 0)
			close_connection();
	}
	freeaddrinfo(found);
	return sock >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL METHOD(isStreaming)(JNIEnv *env, jobject thiz) {
	return sock >= 0;
}

JNIEXPORT void JNICALL METHOD(disconnectStreaming)(JNIEnv *env, jobject thiz) {
	close_connection();
}

static int send_all(const void *data, size_t length) {
	for (size_t sent = 0; sent < length;) {
		ssize_t n = send(sock, (const char *) data + sent, length - sent, MSG_NOSIGNAL);
		if (n <= 0)
			return -1;
		sent += n;
	}
	return 0;
}

/* The Basic authorization that HTTP asks for: base64 of "user:password". */
static void base64(const char *in, char *out) {
	static const char digits[] =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t length = strlen(in);
	for (size_t i = 0; i < length; i += 3) {
		unsigned long group = (unsigned char) in[i] << 16;
		if (i + 1 < length)
			group |= (unsigned char) in[i + 1] << 8;
		if (i + 2 < length)
			group |= (unsigned char) in[i + 2];
		*out++ = digits[group >> 18];
		*out++ = digits[(group >> 12) & 63];
		*out++ = i + 1 < length ? digits[(group >> 6) & 63] : '=';
		*out++ = i + 2 < length ? digits[group & 63] : '=';
	}
	*out = 0;
}

static void set_text(JNIEnv *env, jobject thiz, const char *field, const char *text) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), field,
			"Ljava/lang/String;");
	(*env)->SetObjectField(env, thiz, id, (*env)->NewStringUTF(env, text));
}

/* Sends the source request for /mountpoint, then reports the server's reply to GissMp3. */
JNIEXPORT void JNICALL METHOD(writeHeaders)(JNIEnv *env, jobject thiz) {
	size_t credentials_length = strlen(texts[PASSWORD]) + 8;
	char credentials[credentials_length], authorization[credentials_length / 3 * 4 + 8];
	char reply[256];
	size_t length = 0;
	int status = 0;
	snprintf(credentials, credentials_length, "source:%s", texts[PASSWORD]);
	base64(credentials, authorization);
	const char *format = "SOURCE /%s HTTP/1.0\r\nAuthorization: Basic %s\r\n"
			"Content-Type: audio/mpeg\r\nice-name: %s\r\nice-description: %s\r\n"
			"ice-genre: %s\r\nice-url: %s\r\nice-bitrate: %d\r\n\r\n";
	int request_length = snprintf(NULL, 0, format, texts[MOUNTPOINT], authorization,
			texts[NAME], texts[DESCRIPTION], texts[GENRE], texts[URL], bitrate);
	char request[request_length + 1];
	snprintf(request, sizeof request, format, texts[MOUNTPOINT], authorization, texts[NAME],
			texts[DESCRIPTION], texts[GENRE], texts[URL], bitrate);

	if (send_all(request, request_length) == 0) {
		while (length < sizeof reply - 1 && recv(sock, reply + length, 1, 0) == 1
				&& reply[length] != '\n')
			length++;
	}
	while (length > 0 && (reply[length - 1] == '\r' || reply[length - 1] == '\n'))
		length--;
	reply[length] = 0;
	sscanf(reply, "HTTP/%*s %d", &status);

	jclass cls = (*env)->GetObjectClass(env, thiz);
	set_text(env, thiz, "titleText", status == 200 ? "Stream accepted" : "Stream refused");
	set_text(env, thiz, "detailText", length ? reply : "No reply from the server");
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "errorState", "I"),
			status == 200);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "update",
			"(Ljava/util/Observable;Ljava/lang/Object;)V"), NULL, NULL);
}

/* Encodes length mono samples and sends the MP3 bytes; negative when that fails. */
JNIEXPORT jint JNICALL METHOD(writeAudioBlock)(JNIEnv *env, jobject thiz, jshortArray audiodata,
		jint length) {
	if (!encoder || sock < 0 || length < 0)
		return -1;
	int size = length + length / 4 + 7200;
	unsigned char *mp3 = malloc(size);
	jshort *samples = (*env)->GetShortArrayElements(env, audiodata, NULL);
	int encoded = lame_encode_buffer(encoder, samples, samples, length, mp3, size);
	(*env)->ReleaseShortArrayElements(env, audiodata, samples, JNI_ABORT);
	if (encoded > 0 && send_all(mp3, encoded) < 0)
		encoded = -1;
	free(mp3);
	return encoded;
}
