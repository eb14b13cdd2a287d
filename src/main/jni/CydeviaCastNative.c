/*
 * CydeviaCastNative: the JPEG frame server of com.cydevia.cast.CydeviaCastService.
 *
 * The phone is the server; the HUD connects to it. startBroadcast(type, fps, timeoutInSecond)
 * listens on every interface at port 7981 (TCP). setIpAddress() gives the phone's own address on
 * the Wi-Fi / tethering network (the address a HUD reaches it at); it is sent in the stream header
 * and logged. enqueueJpegData() queues frames (the newest CAST_QUEUE_LEN are kept, older ones are
 * dropped); the server sends the newest unsent frame at most fps times a second. A HUD that does
 * not connect within timeoutInSecond ends the broadcast; a send that blocks that long drops the HUD,
 * after which the next HUD is awaited with the same timeout. stopBroadcast() ends it all.
 *
 * type 1 (KIVICCAST_OVER_TCP), all integers big-endian:
 *   header, once on connect:  "CAST" | u8 version (1) | u8 fps | u16 0 | 4 bytes phone IPv4
 *                             (0.0.0.0 until setIpAddress)
 *   then one record a frame:  u32 JPEG length | u32 frame number (from 1) | JPEG bytes
 * type 0 (KIVICCAST_OVER_HTTP): the HUD sends any HTTP GET; the reply is an MJPEG stream:
 *   "HTTP/1.0 200 OK", "Content-Type: multipart/x-mixed-replace; boundary=castframe", then per
 *   frame "--castframe\r\nContent-Type: image/jpeg\r\nContent-Length: N\r\n\r\n" + JPEG + "\r\n".
 * type 2 (UDP) is not served: startBroadcast returns false.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <time.h>
#include <poll.h>
#include <signal.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>

#define CAST_PORT 7981
#define CAST_QUEUE_LEN 3
#define TYPE_HTTP 0
#define TYPE_TCP 1

typedef struct {
	unsigned char *data;
	int size;
	unsigned int number;
} Frame;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static char g_tag[64] = "CydeviaCastNative";
static Frame g_queue[CAST_QUEUE_LEN];
static int g_count;
static unsigned int g_last_number;
static struct in_addr g_ip;
static int g_running;
static int g_listen_fd = -1;
static int g_client_fd = -1;
static int g_type, g_fps, g_timeout;
static pthread_t g_thread;
static int g_thread_started;

static void logi(const char *fmt, const char *arg) {
	fprintf(stderr, "%s: ", g_tag);
	fprintf(stderr, fmt, arg);
	fputc('\n', stderr);
}

static void clear_queue(void) {
	int i;
	for (i = 0; i < g_count; i++)
		free(g_queue[i].data);
	g_count = 0;
}

static int send_all(int fd, const void *buf, size_t len) {
	const unsigned char *p = buf;
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= (size_t) n;
	}
	return 0;
}

static void put32(unsigned char *p, unsigned int v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* Waits up to timeout seconds for a HUD; returns its socket or -1. */
static int accept_hud(int timeout) {
	struct pollfd pfd;
	int waited = 0;
	while (waited < timeout * 10) {
		int fd;
		pthread_mutex_lock(&g_lock);
		fd = g_running ? g_listen_fd : -1;
		pthread_mutex_unlock(&g_lock);
		if (fd < 0)
			return -1;
		pfd.fd = fd;
		pfd.events = POLLIN;
		if (poll(&pfd, 1, 100) > 0 && (pfd.revents & POLLIN)) {
			int c = accept(fd, NULL, NULL);
			if (c >= 0)
				return c;
		}
		waited++;
	}
	return -1;
}

/* Reads the HUD's HTTP request up to the blank line (or gives up after the timeout). */
static int read_http_request(int fd) {
	char buf[1024];
	int len = 0;
	while (len < (int) sizeof(buf) - 1) {
		ssize_t n = recv(fd, buf + len, sizeof(buf) - 1 - len, 0);
		if (n <= 0)
			return -1;
		len += n;
		buf[len] = 0;
		if (strstr(buf, "\r\n\r\n") || strstr(buf, "\n\n"))
			return strncmp(buf, "GET ", 4) == 0 ? 0 : -1;
	}
	return -1;
}

static int send_header(int fd) {
	if (g_type == TYPE_HTTP) {
		const char *h = "HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\n"
				"Content-Type: multipart/x-mixed-replace; boundary=castframe\r\n\r\n";
		if (read_http_request(fd) < 0)
			return -1;
		return send_all(fd, h, strlen(h));
	} else {
		unsigned char h[12] = {'C', 'A', 'S', 'T', 1, 0, 0, 0};
		h[5] = (unsigned char) g_fps;
		pthread_mutex_lock(&g_lock);
		memcpy(h + 8, &g_ip.s_addr, 4);
		pthread_mutex_unlock(&g_lock);
		return send_all(fd, h, sizeof(h));
	}
}

static int send_frame(int fd, const Frame *f) {
	if (g_type == TYPE_HTTP) {
		char h[128];
		int n = snprintf(h, sizeof(h), "--castframe\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n", f->size);
		if (send_all(fd, h, n) < 0 || send_all(fd, f->data, f->size) < 0)
			return -1;
		return send_all(fd, "\r\n", 2);
	} else {
		unsigned char h[8];
		put32(h, (unsigned int) f->size);
		put32(h + 4, f->number);
		if (send_all(fd, h, 8) < 0)
			return -1;
		return send_all(fd, f->data, f->size);
	}
}

/* Serves one HUD until it leaves, a send fails or the broadcast stops. */
static void serve_hud(int fd) {
	struct timeval tv;
	unsigned int sent = 0;
	long interval_ms = 1000 / (g_fps > 0 ? g_fps : 1);
	int one = 1;
	tv.tv_sec = g_timeout;
	tv.tv_usec = 0;
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	if (send_header(fd) < 0)
		return;
	for (;;) {
		Frame copy;
		struct timespec until;
		char probe;
		pthread_mutex_lock(&g_lock);
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_nsec += interval_ms * 1000000L;
		until.tv_sec += until.tv_nsec / 1000000000L;
		until.tv_nsec %= 1000000000L;
		while (g_running && (g_count == 0 || g_queue[g_count - 1].number == sent))
			if (pthread_cond_timedwait(&g_cond, &g_lock, &until) == ETIMEDOUT)
				break;
		if (!g_running) {
			pthread_mutex_unlock(&g_lock);
			return;
		}
		copy.size = 0;
		copy.data = NULL;
		if (g_count > 0 && g_queue[g_count - 1].number != sent) {
			copy = g_queue[g_count - 1];
			copy.data = malloc(copy.size);
			memcpy(copy.data, g_queue[g_count - 1].data, copy.size);
		}
		pthread_mutex_unlock(&g_lock);
		/* A HUD that closed the connection is seen here. */
		if (recv(fd, &probe, 1, MSG_DONTWAIT) == 0) {
			free(copy.data);
			return;
		}
		if (copy.size > 0) {
			int r = send_frame(fd, &copy);
			sent = copy.number;
			free(copy.data);
			if (r < 0)
				return;
			/* Keeps to the rate: the next frame goes out one interval later. */
			usleep(interval_ms * 1000);
		}
	}
}

static void *broadcast_thread(void *arg) {
	(void) arg;
	for (;;) {
		int fd = accept_hud(g_timeout);
		if (fd < 0)
			break;
		pthread_mutex_lock(&g_lock);
		g_client_fd = fd;
		pthread_mutex_unlock(&g_lock);
		logi("HUD connected%s", "");
		serve_hud(fd);
		pthread_mutex_lock(&g_lock);
		g_client_fd = -1;
		pthread_mutex_unlock(&g_lock);
		close(fd);
		logi("HUD left%s", "");
	}
	pthread_mutex_lock(&g_lock);
	if (g_listen_fd >= 0 && g_running) {
		logi("no HUD within the timeout: broadcast ends%s", "");
		close(g_listen_fd);
		g_listen_fd = -1;
	}
	g_running = 0;
	pthread_mutex_unlock(&g_lock);
	return NULL;
}

static void stop_broadcast(void) {
	int started;
	pthread_mutex_lock(&g_lock);
	g_running = 0;
	if (g_listen_fd >= 0) {
		shutdown(g_listen_fd, SHUT_RDWR);
		close(g_listen_fd);
		g_listen_fd = -1;
	}
	if (g_client_fd >= 0)
		shutdown(g_client_fd, SHUT_RDWR);
	started = g_thread_started;
	g_thread_started = 0;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	if (started)
		pthread_join(g_thread, NULL);
	pthread_mutex_lock(&g_lock);
	clear_queue();
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_setTag(JNIEnv *env, jobject thiz, jstring tag) {
	const char *s;
	(void) thiz;
	if (tag == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, tag, NULL);
	pthread_mutex_lock(&g_lock);
	snprintf(g_tag, sizeof(g_tag), "%s", s);
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, tag, s);
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_setIpAddress(JNIEnv *env, jobject thiz, jstring ip) {
	const char *s;
	(void) thiz;
	if (ip == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, ip, NULL);
	pthread_mutex_lock(&g_lock);
	if (inet_pton(AF_INET, s, &g_ip) != 1)
		g_ip.s_addr = 0;
	pthread_mutex_unlock(&g_lock);
	logi("phone address %s", s);
	(*env)->ReleaseStringUTFChars(env, ip, s);
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_enqueueJpegData(JNIEnv *env, jobject thiz, jbyteArray data, jint size) {
	Frame f;
	(void) thiz;
	if (data == NULL || size <= 0 || size > (*env)->GetArrayLength(env, data))
		return;
	f.data = malloc(size);
	if (f.data == NULL)
		return;
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) f.data);
	f.size = size;
	pthread_mutex_lock(&g_lock);
	if (g_count == CAST_QUEUE_LEN) {
		free(g_queue[0].data);
		memmove(g_queue, g_queue + 1, sizeof(Frame) * (CAST_QUEUE_LEN - 1));
		g_count--;
	}
	f.number = ++g_last_number;
	g_queue[g_count++] = f;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_CydeviaCastService_startBroadcast(JNIEnv *env, jobject thiz, jint type, jint fps, jint timeout) {
	struct sockaddr_in addr;
	int fd, one = 1;
	(void) env;
	(void) thiz;
	if (type != TYPE_TCP && type != TYPE_HTTP) {
		logi("stream type not served%s", "");
		return JNI_FALSE;
	}
	stop_broadcast();
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return JNI_FALSE;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(CAST_PORT);
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(fd, 2) < 0) {
		logi("cannot listen: %s", strerror(errno));
		close(fd);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&g_lock);
	g_listen_fd = fd;
	g_type = type;
	g_fps = fps > 0 ? fps : 1;
	g_timeout = timeout > 0 ? timeout : 1;
	g_running = 1;
	g_thread_started = pthread_create(&g_thread, NULL, broadcast_thread, NULL) == 0;
	if (!g_thread_started) {
		g_running = 0;
		close(fd);
		g_listen_fd = -1;
	}
	pthread_mutex_unlock(&g_lock);
	return g_thread_started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_stopBroadcast(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	stop_broadcast();
}
