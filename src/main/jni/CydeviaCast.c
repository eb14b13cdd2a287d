/*
 * CydeviaCast: the cast transport of com.cydevia.cast.MirroringService (H.264 mirroring).
 *
 * The phone is the client: connectCast(ip, port, timeout) opens a TCP connection to the receiver
 * (a HUD or any cast receiver) within timeout seconds. Each packet, in both directions, is a
 * 128-byte header followed by its payload; header integers are big-endian, unused bytes zero:
 *   0  "CYDC"             4  u8 type (0 video, 1 codec config, 2 heartbeat)   5  u8 version (1)
 *   6  u16 0              8  u32 payload length   12 u32 packet number (per direction, from 1)
 *   16 u64 timestamp (us) 24 u32 codec flags      28..127 zero
 * Video and codec-config packets go out in the order writePacketToCast queued them, through a
 * bounded queue (setMaxSendPacketQueueSize: packet count and the largest payload). Every heartbeat
 * interval the phone sends a heartbeat carrying heartbeat-length zero bytes; the receiver answers
 * each heartbeat with a heartbeat packet (any payload). Anything the receiver sends counts as a
 * response; other packets are handed to onPacketReceivedFromCast(byte[] payload). No response for
 * the no-response timeout, or a send blocked that long, ends the link with
 * onCastDisconnected(true); a closed or failed link with onCastDisconnected(false).
 * onCastConnected() is called once the connection is up. disconnectCast() closes it without a
 * callback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <time.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <netdb.h>

#define HEADER_SIZE 128
#define TYPE_HEARTBEAT 2

typedef struct {
	unsigned char type;
	int size;
	jlong timestamp;
	int flags;
} Slot;

static JavaVM *g_vm;
static jmethodID g_on_connected, g_on_disconnected, g_on_received;
static jobject g_service;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static int g_fd = -1;
static int g_connected;
static int g_stopping;
static pthread_t g_sender, g_receiver;
static int g_threads;

static int g_hb_length = 25000, g_hb_interval_ms = 1000, g_no_response_s = 30;

static Slot *g_slots;
static unsigned char *g_slot_data;
static int g_slot_num, g_slot_size, g_head, g_used;
static unsigned int g_sent_number;
static long long g_last_response_ms;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put32(unsigned char *p, unsigned int v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned int get32(const unsigned char *p) {
	return ((unsigned int) p[0] << 24) | ((unsigned int) p[1] << 16) | ((unsigned int) p[2] << 8) | p[3];
}

static int send_all(int fd, const void *buf, size_t len) {
	const unsigned char *p = buf;
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return errno == EAGAIN || errno == EWOULDBLOCK ? -2 : -1;
		p += n;
		len -= (size_t) n;
	}
	return 0;
}

static int recv_all(int fd, void *buf, size_t len) {
	unsigned char *p = buf;
	while (len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= (size_t) n;
	}
	return 0;
}

static int send_packet(int fd, unsigned char type, const unsigned char *data, int size, jlong ts, int flags) {
	unsigned char h[HEADER_SIZE];
	int r;
	memset(h, 0, sizeof(h));
	memcpy(h, "CYDC", 4);
	h[4] = type;
	h[5] = 1;
	put32(h + 8, (unsigned int) size);
	put32(h + 12, ++g_sent_number);
	put32(h + 16, (unsigned int) ((unsigned long long) ts >> 32));
	put32(h + 20, (unsigned int) ts);
	put32(h + 24, (unsigned int) flags);
	if ((r = send_all(fd, h, sizeof(h))) < 0)
		return r;
	return size > 0 ? send_all(fd, data, size) : 0;
}

static JNIEnv *attach(void) {
	JNIEnv *env = NULL;
	(*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
	return env;
}

/* Ends the link from a transport thread; the first thread to see the failure reports it. */
static void link_lost(JNIEnv *env, int timeout) {
	int report;
	pthread_mutex_lock(&g_lock);
	report = g_connected && !g_stopping;
	g_connected = 0;
	if (g_fd >= 0)
		shutdown(g_fd, SHUT_RDWR);
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	if (report && g_service != NULL)
		(*env)->CallVoidMethod(env, g_service, g_on_disconnected, timeout ? JNI_TRUE : JNI_FALSE);
}

static void *sender_thread(void *arg) {
	JNIEnv *env = attach();
	unsigned char *heartbeat = NULL;
	unsigned char *buf = NULL;
	long long next_hb = now_ms() + g_hb_interval_ms;
	(void) arg;
	for (;;) {
		Slot s;
		int fd, r = 0, hb = 0, len;
		struct timespec until;
		pthread_mutex_lock(&g_lock);
		while (g_connected && g_used == 0 && now_ms() < next_hb) {
			long long wait = next_hb - now_ms();
			clock_gettime(CLOCK_REALTIME, &until);
			until.tv_sec += wait / 1000;
			until.tv_nsec += (wait % 1000) * 1000000L;
			until.tv_sec += until.tv_nsec / 1000000000L;
			until.tv_nsec %= 1000000000L;
			pthread_cond_timedwait(&g_cond, &g_lock, &until);
		}
		if (!g_connected) {
			pthread_mutex_unlock(&g_lock);
			break;
		}
		fd = g_fd;
		len = g_hb_length;
		hb = now_ms() >= next_hb;
		if (!hb) {
			s = g_slots[g_head];
			buf = realloc(buf, s.size > 0 ? s.size : 1);
			memcpy(buf, g_slot_data + (size_t) g_head * g_slot_size, s.size);
		}
		pthread_mutex_unlock(&g_lock);
		if (hb) {
			heartbeat = realloc(heartbeat, len > 0 ? len : 1);
			memset(heartbeat, 0, len > 0 ? len : 1);
			r = send_packet(fd, TYPE_HEARTBEAT, heartbeat, len, 0, 0);
			next_hb = now_ms() + g_hb_interval_ms;
		} else {
			r = send_packet(fd, s.type, buf, s.size, s.timestamp, s.flags);
			pthread_mutex_lock(&g_lock);
			if (g_used > 0) {
				g_head = (g_head + 1) % g_slot_num;
				g_used--;
			}
			pthread_mutex_unlock(&g_lock);
		}
		if (r < 0) {
			link_lost(env, r == -2);
			break;
		}
	}
	free(buf);
	free(heartbeat);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static void *receiver_thread(void *arg) {
	JNIEnv *env = attach();
	(void) arg;
	for (;;) {
		unsigned char h[HEADER_SIZE];
		struct pollfd pfd;
		unsigned int size;
		unsigned char *payload;
		int fd, r;
		pthread_mutex_lock(&g_lock);
		fd = g_connected ? g_fd : -1;
		pthread_mutex_unlock(&g_lock);
		if (fd < 0)
			break;
		pfd.fd = fd;
		pfd.events = POLLIN;
		r = poll(&pfd, 1, 200);
		if (r == 0) {
			if (now_ms() - g_last_response_ms > (long long) g_no_response_s * 1000) {
				link_lost(env, 1);
				break;
			}
			continue;
		}
		if (r < 0 || recv_all(fd, h, sizeof(h)) < 0 || memcmp(h, "CYDC", 4) != 0) {
			link_lost(env, 0);
			break;
		}
		size = get32(h + 8);
		payload = malloc(size > 0 ? size : 1);
		if (payload == NULL || recv_all(fd, payload, size) < 0) {
			free(payload);
			link_lost(env, 0);
			break;
		}
		g_last_response_ms = now_ms();
		if (h[4] != TYPE_HEARTBEAT && g_service != NULL) {
			jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
			(*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (jbyte *) payload);
			(*env)->CallVoidMethod(env, g_service, g_on_received, array);
			(*env)->DeleteLocalRef(env, array);
		}
		free(payload);
	}
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* Stops the threads and closes the socket; returns whether a link was up. */
static int close_link(void) {
	int was, threads;
	pthread_mutex_lock(&g_lock);
	was = g_connected;
	g_stopping = 1;
	g_connected = 0;
	if (g_fd >= 0)
		shutdown(g_fd, SHUT_RDWR);
	threads = g_threads;
	g_threads = 0;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	if (threads) {
		pthread_join(g_sender, NULL);
		pthread_join(g_receiver, NULL);
	}
	pthread_mutex_lock(&g_lock);
	if (g_fd >= 0)
		close(g_fd);
	g_fd = -1;
	g_used = 0;
	g_head = 0;
	pthread_mutex_unlock(&g_lock);
	return was;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void) reserved;
	g_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_MirroringService_nativeInit(JNIEnv *env, jclass cls) {
	g_on_connected = (*env)->GetMethodID(env, cls, "onCastConnected", "()V");
	g_on_disconnected = (*env)->GetMethodID(env, cls, "onCastDisconnected", "(Z)V");
	g_on_received = (*env)->GetMethodID(env, cls, "onPacketReceivedFromCast", "([B)V");
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_MirroringService_connectCast(JNIEnv *env, jobject thiz, jstring ip, jint port, jint timeout) {
	struct addrinfo hints, *res = NULL;
	char service[16];
	const char *host;
	int fd, r, one = 1, err = 0;
	socklen_t errlen = sizeof(err);
	struct pollfd pfd;
	struct timeval tv;

	if (ip == NULL || port <= 0 || port > 65535)
		return JNI_FALSE;
	close_link();
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	r = getaddrinfo(host, service, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	if (r != 0 || res == NULL)
		return JNI_FALSE;
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		freeaddrinfo(res);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&g_lock);
	g_fd = fd;
	g_stopping = 0;
	pthread_mutex_unlock(&g_lock);

	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	r = connect(fd, res->ai_addr, res->ai_addrlen);
	freeaddrinfo(res);
	if (r < 0 && errno == EINPROGRESS) {
		pfd.fd = fd;
		pfd.events = POLLOUT;
		r = poll(&pfd, 1, (timeout > 0 ? timeout : 1) * 1000) > 0
				&& getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen) == 0 && err == 0 ? 0 : -1;
	}
	pthread_mutex_lock(&g_lock);
	if (r < 0 || g_stopping) {
		if (g_fd == fd) {
			close(fd);
			g_fd = -1;
		}
		pthread_mutex_unlock(&g_lock);
		return JNI_FALSE;
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	tv.tv_sec = g_no_response_s;
	tv.tv_usec = 0;
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	if (g_service != NULL)
		(*env)->DeleteGlobalRef(env, g_service);
	g_service = (*env)->NewGlobalRef(env, thiz);
	g_connected = 1;
	g_sent_number = 0;
	g_last_response_ms = now_ms();
	g_threads = pthread_create(&g_sender, NULL, sender_thread, NULL) == 0;
	if (g_threads && pthread_create(&g_receiver, NULL, receiver_thread, NULL) != 0) {
		g_connected = 0;
		pthread_cond_broadcast(&g_cond);
		pthread_mutex_unlock(&g_lock);
		pthread_join(g_sender, NULL);
		pthread_mutex_lock(&g_lock);
		g_threads = 0;
	}
	if (!g_threads) {
		g_connected = 0;
		close(fd);
		g_fd = -1;
		pthread_mutex_unlock(&g_lock);
		return JNI_FALSE;
	}
	pthread_mutex_unlock(&g_lock);
	(*env)->CallVoidMethod(env, thiz, g_on_connected);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_MirroringService_disconnectCast(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	return close_link() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_MirroringService_isConnectedCast(JNIEnv *env, jobject thiz) {
	int c;
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	c = g_connected;
	pthread_mutex_unlock(&g_lock);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_MirroringService_setHeartBeat(JNIEnv *env, jobject thiz, jint length, jint interval, jint noResponse) {
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	g_hb_length = length > 0 ? length : 0;
	g_hb_interval_ms = interval > 0 ? interval : 1000;
	g_no_response_s = noResponse > 0 ? noResponse : 30;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_MirroringService_setMaxSendPacketQueueSize(JNIEnv *env, jobject thiz, jint num, jint size) {
	Slot *slots;
	unsigned char *data;
	(void) env;
	(void) thiz;
	if (num <= 0 || size <= 0)
		return JNI_FALSE;
	slots = calloc(num, sizeof(Slot));
	data = malloc((size_t) num * size);
	if (slots == NULL || data == NULL) {
		free(slots);
		free(data);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&g_lock);
	/* Packets still queued are dropped with the old queue. */
	free(g_slots);
	free(g_slot_data);
	g_slots = slots;
	g_slot_data = data;
	g_slot_num = num;
	g_slot_size = size;
	g_head = 0;
	g_used = 0;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_MirroringService_writePacketToCast(JNIEnv *env, jobject thiz, jbyte type, jbyteArray packet, jint size, jlong timestamp, jint flags) {
	int tail;
	(void) thiz;
	if (packet == NULL || size < 0 || size > (*env)->GetArrayLength(env, packet))
		return JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	if (!g_connected || g_slots == NULL || size > g_slot_size || g_used == g_slot_num) {
		pthread_mutex_unlock(&g_lock);
		return JNI_FALSE;
	}
	tail = (g_head + g_used) % g_slot_num;
	(*env)->GetByteArrayRegion(env, packet, 0, size, (jbyte *) (g_slot_data + (size_t) tail * g_slot_size));
	g_slots[tail].type = (unsigned char) type;
	g_slots[tail].size = size;
	g_slots[tail].timestamp = timestamp;
	g_slots[tail].flags = flags;
	g_used++;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cydevia_cast_MirroringService_getAvailableSendQueueSize(JNIEnv *env, jobject thiz) {
	int n;
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	n = g_slot_num - g_used;
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_cydevia_cast_MirroringService_getMaxSendPacketQueueSize(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	return g_slot_num;
}
