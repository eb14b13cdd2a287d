/*
 * adsb-parser-jni: decodes the receiver's stream for AdsbParserJava and builds its commands.
 *
 * The stream mixes two kinds of data:
 *  - NMEA 0183 sentences "$ttSSS,...*hh\r\n" (any talker: GP, GN, GL...), checksum = XOR of the
 *    characters between '$' and '*'. Used: GGA, RMC, GSA, GSV. Sentences with a bad or missing
 *    checksum are dropped.
 *  - GDL 90 frames: 0x7E | id | payload | crc lo | crc hi | 0x7E. Inside the flags 0x7E and 0x7D
 *    are sent as 0x7D, byte ^ 0x20. The CRC is the GDL 90 CRC-16-CCITT (polynomial 0x1021,
 *    initial 0) over id and payload, sent least significant byte first. Bad frames are dropped.
 *
 * Receiver -> app messages (GDL 90 ids; multi-byte values big-endian):
 *   0x00  heartbeat                               ignored
 *   0x0A  ownship report                          ignored
 *   0x14  traffic report, 27 bytes                NDK_Traffic_Status(int[27])
 *   0x50  ack: command id, status (0 = ok)        receiveAck(status == 0)
 *   0x51  firmware version: major, minor, patch   receiveFirmwareVersion(int[3])
 *   0x52  power: flags (bit0 charging), battery level in percent
 *                                                 NDK_PWR({charging, level})
 *   0x53  charging current: uint16 mA            NDK_ChargingFlag({mA})
 *   0x54  AHRS: int16 heading x10, pitch x10, G x100, roll x10, turn rate x10 (deg/s), skid x10
 *                                                 receiveAHRSStatus(float[6])
 *   0x55  FIS-B status: uint16 mask, bit i = service i (NEXRAD, SIGMETs, NOTAMs, SUA, AIRMETs,
 *         Traffic, WINDs, TAFs, CONUS, PIREPs, METARs, D-ATIS)
 *                                                 NDK_ADSB_Status(boolean[12])
 *   0x56  LED level: LED brightness, activity LED brightness
 *                                                 receiveLedBright(int[2])
 *   0x57  calibration data: int16 dX, int16 dY   receiveCalibrationData(int[2])
 *   0x58  calibration info: flags (bit0 X axis covered, bit1 Y axis covered), uint16 field
 *         strength x10                            receiveCalibrationInfo(float[2])
 *   0x59  sat-info request: current sat-info output state (0 off, 1 on)
 *                                                 NDK_SatInfoStatus(int)
 *
 * App -> receiver commands (same GDL 90 framing), each built by the function named:
 *   0x01  get firmware version                    GetFirmwareCommand
 *   0x02  set sat-info output: 1 = send GSV       SetSatInfomation
 *   0x03  cold start (answered with an ack)       SetColdStartCommand
 *   0x04  get charging current                    ChargingInfo
 *   0x05  set LEDs: LED level, activity level[, blink rate, colour...] (the bytes given)
 *                                                 SetLedCommand
 *   0x06  calibration step: 1 start, 4 level turn, 5 second turn, 6 end turn, 8 save and stop
 *                                                 SetCalibrationCommand
 *   0x07  HUD message filter: mask, bit0 AHRS, bit1 traffic
 *                                                 SetHUDMessageFilter
 *   0x0A  prepare for firmware update (answered with an ack), built in Java by
 *         BluetoothGpsManager.sendCommandToDevice
 * Each builder returns the frame's length, or -1 when the buffer is too small.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GDL_FLAG 0x7E
#define GDL_ESC 0x7D
#define FRAME_MAX 600
#define NMEA_MAX 128
#define MAX_SATS 32

enum { ST_IDLE, ST_NMEA, ST_FRAME };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_state = ST_IDLE;
static unsigned char g_frame[FRAME_MAX];
static int g_frame_len;
static int g_escape;
static char g_nmea[NMEA_MAX + 1];
static int g_nmea_len;

/* NMEA state kept between sentences */
static char g_alt_feet[16] = "";
static char g_course[16] = "0.0";
static int g_gsv_sats[MAX_SATS * 4];
static int g_gsv_count;

static unsigned short crc_table[256];
static int crc_ready;

/* rounds to the nearest integer, halves away from zero */
static long round_half(double v) {
	return v < 0 ? (long) (v - 0.5) : (long) (v + 0.5);
}

static void crc_init(void) {
	int i, b;
	for (i = 0; i < 256; i++) {
		unsigned short crc = (unsigned short) (i << 8);
		for (b = 0; b < 8; b++)
			crc = (crc & 0x8000) ? (unsigned short) ((crc << 1) ^ 0x1021) : (unsigned short) (crc << 1);
		crc_table[i] = crc;
	}
	crc_ready = 1;
}

static unsigned short gdl_crc(const unsigned char *p, int n) {
	unsigned short crc = 0;
	int i;
	if (!crc_ready)
		crc_init();
	for (i = 0; i < n; i++)
		crc = (unsigned short) (crc_table[crc >> 8] ^ (crc << 8) ^ p[i]);
	return crc;
}

/* ---------- callbacks into Java ---------- */

static void call_int_array(JNIEnv *env, jobject thiz, const char *name, const int *v, int n) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "([I)V");
	jintArray arr;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	arr = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *) v);
	(*env)->CallVoidMethod(env, thiz, m, arr);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cls);
}

static void call_float_array(JNIEnv *env, jobject thiz, const char *name, const float *v, int n) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "([F)V");
	jfloatArray arr;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	arr = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, arr, 0, n, v);
	(*env)->CallVoidMethod(env, thiz, m, arr);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cls);
}

static void call_simple(JNIEnv *env, jobject thiz, const char *name, const char *sig, jint value) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*env)->CallVoidMethod(env, thiz, m, value);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
}

static void call_bool_array(JNIEnv *env, jobject thiz, const char *name, const jboolean *v, int n) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "([Z)V");
	jbooleanArray arr;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	arr = (*env)->NewBooleanArray(env, n);
	(*env)->SetBooleanArrayRegion(env, arr, 0, n, v);
	(*env)->CallVoidMethod(env, thiz, m, arr);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cls);
}

static void call_information(JNIEnv *env, jobject thiz, const char *s[9]) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, "NDK_Update_Information",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
			"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	jstring j[9];
	int i;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	for (i = 0; i < 9; i++)
		j[i] = (*env)->NewStringUTF(env, s[i]);
	(*env)->CallVoidMethod(env, thiz, m, j[0], j[1], j[2], j[3], j[4], j[5], j[6], j[7], j[8]);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	for (i = 0; i < 9; i++)
		(*env)->DeleteLocalRef(env, j[i]);
	(*env)->DeleteLocalRef(env, cls);
}

/* ---------- NMEA ---------- */

/* Splits the sentence body (after '$', before '*') in place; returns the field count. */
static int split_fields(char *body, char **f, int max) {
	int n = 0;
	f[n++] = body;
	while (*body && n < max) {
		if (*body == ',') {
			*body = 0;
			f[n++] = body + 1;
		}
		body++;
	}
	return n;
}

/* "ddmm.mmmm" or "dddmm.mmmm" to unsigned decimal degrees text; "" when empty. */
static void nmea_to_degrees(const char *v, char *out, int size) {
	double raw, deg;
	if (v[0] == 0) {
		out[0] = 0;
		return;
	}
	raw = atof(v);
	deg = (double) (long) (raw / 100.0);
	snprintf(out, size, "%.6f", deg + (raw - deg * 100.0) / 60.0);
}

static int to_hundredths(const char *v) {
	return v[0] ? (int) round_half(atof(v) * 100.0) : 0;
}

static void handle_gga(char **f, int n) {
	/* GGA,time,lat,N,lon,E,quality,sats,hdop,alt,M,... */
	if (n < 10)
		return;
	if (f[9][0])
		snprintf(g_alt_feet, sizeof(g_alt_feet), "%ld", round_half(atof(f[9]) / 0.3048));
	else
		g_alt_feet[0] = 0;
}

static void handle_rmc(JNIEnv *env, jobject thiz, char **f, int n) {
	/* RMC,time,status,lat,N,lon,E,speed(kn),course,date,... */
	char time[20], lat[24], lon[24];
	const char *s[9];
	const char *t = f[1];
	if (n < 10)
		return;
	if (strlen(t) >= 6)
		snprintf(time, sizeof(time), "%.2s:%.2s:%s", t, t + 2, t + 4);
	else
		time[0] = 0;
	nmea_to_degrees(f[3], lat, sizeof(lat));
	nmea_to_degrees(f[5], lon, sizeof(lon));
	if (f[8][0])
		snprintf(g_course, sizeof(g_course), "%s", f[8]);
	s[0] = time;
	s[1] = lon;
	s[2] = f[6];
	s[3] = lat;
	s[4] = f[4];
	s[5] = g_course;
	s[6] = f[7][0] ? f[7] : "0.0";
	s[7] = g_alt_feet;
	s[8] = f[9];
	call_information(env, thiz, s);
}

static void handle_gsa(JNIEnv *env, jobject thiz, char **f, int n) {
	/* GSA,mode,fix,prn x12,pdop,hdop,vdop */
	int v[17];
	int i, used = 0;
	if (n < 18)
		return;
	memset(v, 0, sizeof(v));
	v[0] = to_hundredths(f[15]);
	v[1] = to_hundredths(f[17]);
	v[2] = to_hundredths(f[16]);
	v[3] = f[2][0] ? atoi(f[2]) : 1;
	for (i = 0; i < 12; i++) {
		v[5 + i] = f[3 + i][0] ? atoi(f[3 + i]) : 0;
		if (v[5 + i] > 0)
			used++;
	}
	v[4] = used;
	call_int_array(env, thiz, "NDK_Update_Position", v, 17);
}

static void handle_gsv(JNIEnv *env, jobject thiz, char **f, int n) {
	/* GSV,total,num,inview,{prn,elev,az,snr} x up to 4 */
	int total, num, i;
	int out[2 + MAX_SATS * 4];
	if (n < 4)
		return;
	total = atoi(f[1]);
	num = atoi(f[2]);
	if (num == 1)
		g_gsv_count = 0;
	for (i = 4; i + 3 < n && g_gsv_count < MAX_SATS; i += 4) {
		if (f[i][0] == 0)
			break;
		g_gsv_sats[g_gsv_count * 4] = atoi(f[i]);
		g_gsv_sats[g_gsv_count * 4 + 1] = atoi(f[i + 1]);
		g_gsv_sats[g_gsv_count * 4 + 2] = atoi(f[i + 2]);
		g_gsv_sats[g_gsv_count * 4 + 3] = atoi(f[i + 3]);
		g_gsv_count++;
	}
	if (num != total)
		return;
	out[0] = g_gsv_count;
	out[1] = g_gsv_count > 0 ? total : -1;
	memcpy(out + 2, g_gsv_sats, sizeof(int) * 4 * g_gsv_count);
	call_int_array(env, thiz, "NDK_GPGSV", out, 2 + 4 * g_gsv_count);
	g_gsv_count = 0;
}

static int hexval(char c) {
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	return -1;
}

static void handle_nmea(JNIEnv *env, jobject thiz, char *s) {
	/* s = "$....*hh" without the line end */
	char *star = strrchr(s, '*');
	char *f[40];
	unsigned char sum = 0;
	char *p;
	int n;
	if (star == NULL || hexval(star[1]) < 0 || hexval(star[2]) < 0 || star[3] != 0)
		return;
	for (p = s + 1; p < star; p++)
		sum ^= (unsigned char) *p;
	if (sum != (hexval(star[1]) << 4 | hexval(star[2])))
		return;
	*star = 0;
	if (strlen(s + 1) < 5)
		return;
	n = split_fields(s + 1, f, 40);
	p = f[0] + 2; /* skip the talker */
	if (strcmp(p, "GGA") == 0)
		handle_gga(f, n);
	else if (strcmp(p, "RMC") == 0)
		handle_rmc(env, thiz, f, n);
	else if (strcmp(p, "GSA") == 0)
		handle_gsa(env, thiz, f, n);
	else if (strcmp(p, "GSV") == 0)
		handle_gsv(env, thiz, f, n);
}

/* ---------- GDL 90 ---------- */

static int s16(const unsigned char *p) {
	return (short) ((p[0] << 8) | p[1]);
}

static int u16(const unsigned char *p) {
	return (p[0] << 8) | p[1];
}

/* Returns 1 when the frame passed the CRC. */
static int handle_frame(JNIEnv *env, jobject thiz, const unsigned char *m, int len) {
	int id, n, i, v[27];
	const unsigned char *p;
	if (len < 3)
		return 0;
	if (gdl_crc(m, len - 2) != (m[len - 2] | (m[len - 1] << 8)))
		return 0;
	id = m[0];
	p = m + 1;
	n = len - 3;
	switch (id) {
	case 0x14:
		if (n >= 27) {
			for (i = 0; i < 27; i++)
				v[i] = p[i];
			call_int_array(env, thiz, "NDK_Traffic_Status", v, 27);
		}
		break;
	case 0x50:
		if (n >= 2)
			call_simple(env, thiz, "receiveAck", "(Z)V", p[1] == 0);
		break;
	case 0x51:
		if (n >= 3) {
			v[0] = p[0];
			v[1] = p[1];
			v[2] = p[2];
			call_int_array(env, thiz, "receiveFirmwareVersion", v, 3);
		}
		break;
	case 0x52:
		if (n >= 2) {
			v[0] = p[0] & 1;
			v[1] = p[1];
			call_int_array(env, thiz, "NDK_PWR", v, 2);
		}
		break;
	case 0x53:
		if (n >= 2) {
			v[0] = u16(p);
			call_int_array(env, thiz, "NDK_ChargingFlag", v, 1);
		}
		break;
	case 0x54:
		if (n >= 12) {
			float a[6];
			a[0] = s16(p) / 10.0f;
			a[1] = s16(p + 2) / 10.0f;
			a[2] = s16(p + 4) / 100.0f;
			a[3] = s16(p + 6) / 10.0f;
			a[4] = s16(p + 8) / 10.0f;
			a[5] = s16(p + 10) / 10.0f;
			call_float_array(env, thiz, "receiveAHRSStatus", a, 6);
		}
		break;
	case 0x55:
		if (n >= 2) {
			jboolean b[12];
			int mask = u16(p);
			for (i = 0; i < 12; i++)
				b[i] = (mask >> i) & 1 ? JNI_TRUE : JNI_FALSE;
			call_bool_array(env, thiz, "NDK_ADSB_Status", b, 12);
		}
		break;
	case 0x56:
		if (n >= 2) {
			v[0] = p[0];
			v[1] = p[1];
			call_int_array(env, thiz, "receiveLedBright", v, 2);
		}
		break;
	case 0x57:
		if (n >= 4) {
			v[0] = s16(p);
			v[1] = s16(p + 2);
			call_int_array(env, thiz, "receiveCalibrationData", v, 2);
		}
		break;
	case 0x58:
		if (n >= 3) {
			float a[2];
			a[0] = (float) p[0];
			a[1] = u16(p + 1) / 10.0f;
			call_float_array(env, thiz, "receiveCalibrationInfo", a, 2);
		}
		break;
	case 0x59:
		if (n >= 1)
			call_simple(env, thiz, "NDK_SatInfoStatus", "(I)V", p[0]);
		break;
	default:
		break;
	}
	return 1;
}

static void feed(JNIEnv *env, jobject thiz, unsigned char c) {
	switch (g_state) {
	case ST_FRAME:
		if (c == GDL_FLAG) {
			/* A frame that fails its check may have been the tail of a broken one: its closing
			 * flag then opens the next frame. */
			if (g_frame_len == 0 || !handle_frame(env, thiz, g_frame, g_frame_len)) {
				g_frame_len = 0;
				g_escape = 0;
			} else {
				g_state = ST_IDLE;
			}
			return;
		}
		if (c == GDL_ESC) {
			g_escape = 1;
			return;
		}
		if (g_escape) {
			c ^= 0x20;
			g_escape = 0;
		}
		if (g_frame_len >= FRAME_MAX) {
			g_state = ST_IDLE;
			return;
		}
		g_frame[g_frame_len++] = c;
		return;
	case ST_NMEA:
		if (c == '\r' || c == '\n') {
			g_nmea[g_nmea_len] = 0;
			g_state = ST_IDLE;
			handle_nmea(env, thiz, g_nmea);
			return;
		}
		if (c == '$') {
			g_nmea_len = 0;
		} else if (c == GDL_FLAG) {
			break;
		} else if (c < 0x20 || c > 0x7E || g_nmea_len >= NMEA_MAX) {
			g_state = ST_IDLE;
			return;
		}
		g_nmea[g_nmea_len++] = (char) c;
		return;
	default:
		break;
	}
	/* idle, or an NMEA sentence cut by a flag */
	if (c == GDL_FLAG) {
		g_state = ST_FRAME;
		g_frame_len = 0;
		g_escape = 0;
	} else if (c == '$') {
		g_state = ST_NMEA;
		g_nmea_len = 0;
		g_nmea[g_nmea_len++] = '$';
	} else {
		g_state = ST_IDLE;
	}
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SendData(JNIEnv *env, jobject thiz,
		jbyteArray buffer, jint size) {
	jbyte *b;
	jint len, i;
	if (buffer == NULL)
		return 0;
	len = (*env)->GetArrayLength(env, buffer);
	if (size < len)
		len = size;
	if (len <= 0)
		return 0;
	b = (*env)->GetByteArrayElements(env, buffer, NULL);
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < len; i++)
		feed(env, thiz, (unsigned char) b[i]);
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return len;
}

/* ---------- command builders ---------- */

static int put_stuffed(unsigned char *out, int pos, unsigned char c) {
	if (c == GDL_FLAG || c == GDL_ESC) {
		out[pos++] = GDL_ESC;
		out[pos++] = c ^ 0x20;
	} else {
		out[pos++] = c;
	}
	return pos;
}

/* Frames id + payload into the Java array; returns the length or -1 when it does not fit. */
static jint build(JNIEnv *env, jbyteArray buffer, int id, const unsigned char *payload, int n) {
	unsigned char msg[64], out[2 * 64 + 4];
	unsigned short crc;
	int i, pos = 0;
	if (buffer == NULL || n < 0 || n > 60)
		return -1;
	msg[0] = (unsigned char) id;
	memcpy(msg + 1, payload, n);
	crc = gdl_crc(msg, n + 1);
	msg[n + 1] = crc & 0xFF;
	msg[n + 2] = crc >> 8;
	out[pos++] = GDL_FLAG;
	for (i = 0; i < n + 3; i++)
		pos = put_stuffed(out, pos, msg[i]);
	out[pos++] = GDL_FLAG;
	if ((*env)->GetArrayLength(env, buffer) < pos)
		return -1;
	(*env)->SetByteArrayRegion(env, buffer, 0, pos, (const jbyte *) out);
	return pos;
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_GetFirmwareCommand(JNIEnv *env, jobject thiz,
		jbyteArray buffer) {
	return build(env, buffer, 0x01, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SetSatInfomation(JNIEnv *env, jobject thiz,
		jbyteArray buffer) {
	unsigned char on = 1;
	return build(env, buffer, 0x02, &on, 1);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SetColdStartCommand(JNIEnv *env, jobject thiz,
		jbyteArray buffer) {
	return build(env, buffer, 0x03, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_ChargingInfo(JNIEnv *env, jobject thiz,
		jbyteArray buffer) {
	return build(env, buffer, 0x04, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SetLedCommand(JNIEnv *env, jobject thiz,
		jbyteArray buffer, jbyteArray values) {
	unsigned char p[8];
	int n;
	if (values == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, values);
	if (n > 8)
		n = 8;
	(*env)->GetByteArrayRegion(env, values, 0, n, (jbyte *) p);
	return build(env, buffer, 0x05, p, n);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SetCalibrationCommand(JNIEnv *env, jobject thiz,
		jbyteArray buffer, jint command) {
	unsigned char c = (unsigned char) command;
	return build(env, buffer, 0x06, &c, 1);
}

JNIEXPORT jint JNICALL Java_com_obdetia_xgps190_gpsmanager_AdsbParserJava_SetHUDMessageFilter(JNIEnv *env, jobject thiz,
		jbyteArray buffer) {
	unsigned char mask = 0x03;
	return build(env, buffer, 0x07, &mask, 1);
}
