/*
 * parser-air: the native part of the library. It seals and reads the band's frames, parses the
 * sleep buffer and computes the check values of the firmware update.
 */
#include <jni.h>
#include <string.h>

#define PARSER(name) Java_com_drariro_air_ble_Parser_##name
#define DFU(name) Java_com_drariro_air_ble_AirDfuAndroid_##name

/* CRC-16/CCITT-FALSE over len bytes, continued from crc (0x1021, most significant bit first). */
static int ccitt(int crc, const jbyte *data, int len) {
	for (int i = 0; i < len; i++) {
		crc ^= (data[i] & 0xFF) << 8;
		for (int bit = 0; bit < 8; bit++) {
			crc = (crc & 0x8000) ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		crc &= 0xFFFF;
	}
	return crc;
}

/* Reads a big-endian value of n bytes at off; 0 when the frame is shorter. */
static jint field(JNIEnv *env, jbyteArray frame, int off, int n) {
	jbyte b[4];
	if (frame == NULL || (*env)->GetArrayLength(env, frame) < off + n) {
		return 0;
	}
	(*env)->GetByteArrayRegion(env, frame, off, n, b);
	jint value = 0;
	for (int i = 0; i < n; i++) {
		value = (value << 8) | (b[i] & 0xFF);
	}
	return value;
}

/* A copy of the frame with the CRC of all but its last two bytes written into those two bytes. */
JNIEXPORT jbyteArray JNICALL PARSER(encrypt)(JNIEnv *env, jobject self, jbyteArray frame) {
	jsize len = (*env)->GetArrayLength(env, frame);
	if (len < 2) {
		return NULL;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
	int crc = ccitt(0xFFFF, bytes, len - 2);
	jbyteArray sealed = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, sealed, 0, len - 2, bytes);
	(*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
	jbyte check[2] = { (jbyte) (crc >> 8), (jbyte) crc };
	(*env)->SetByteArrayRegion(env, sealed, len - 2, 2, check);
	return sealed;
}

/*
 * The licence asset is encrypted with the maker's key, which this project does not hold. This
 * stand-in decodes nothing: it always throws, so every licence is refused.
 */
JNIEXPORT jbyteArray JNICALL PARSER(Aes)(JNIEnv *env, jobject self, jbyteArray data, jint cry) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
			"licence key not available");
	return NULL;
}

/* The total frame length from bytes 6-7. */
JNIEXPORT jint JNICALL PARSER(getSecretCode)(JNIEnv *env, jobject self, jbyteArray frame) {
	return field(env, frame, 6, 2);
}

JNIEXPORT jint JNICALL PARSER(getCurrentStep)(JNIEnv *env, jobject self, jbyteArray frame) {
	return field(env, frame, 14, 4);
}

JNIEXPORT jint JNICALL PARSER(getCurrentCal)(JNIEnv *env, jobject self, jbyteArray frame) {
	return field(env, frame, 18, 4);
}

JNIEXPORT jint JNICALL PARSER(getCurrentDis)(JNIEnv *env, jobject self, jbyteArray frame) {
	return field(env, frame, 22, 4);
}

JNIEXPORT jint JNICALL PARSER(getCurrentBat)(JNIEnv *env, jobject self, jbyteArray frame) {
	return field(env, frame, 26, 1);
}

/* The length of the raw records with their count byte: 1 + 20 per record. */
JNIEXPORT jint JNICALL PARSER(getDetailCode)(JNIEnv *env, jobject self, jbyteArray frame) {
	return 1 + 20 * field(env, frame, 10, 1);
}

static void setByte(JNIEnv *env, jclass cls, jobject obj, const char *name, int value) {
	(*env)->SetByteField(env, obj, (*env)->GetFieldID(env, cls, name, "B"), (jbyte) value);
}

static void setInt(JNIEnv *env, jclass cls, jobject obj, const char *name, int value) {
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/* One Raw for each 20-byte record from byte 11 that the frame holds. */
JNIEXPORT jobjectArray JNICALL PARSER(getRawSteps)(JNIEnv *env, jobject self, jbyteArray frame) {
	jclass rawClass = (*env)->FindClass(env, "com/drariro/air/ble/Raw");
	jmethodID init = (*env)->GetMethodID(env, rawClass, "<init>", "()V");
	int count = field(env, frame, 10, 1);
	int held = ((*env)->GetArrayLength(env, frame) - 11) / 20;
	if (count > held) {
		count = held < 0 ? 0 : held;
	}
	jobjectArray raws = (*env)->NewObjectArray(env, count, rawClass, NULL);
	for (int r = 0; r < count; r++) {
		jbyte rec[20];
		jint step[4], calories[4];
		(*env)->GetByteArrayRegion(env, frame, 11 + 20 * r, 20, rec);
		for (int q = 0; q < 4; q++) {
			step[q] = ((rec[4 + 2 * q] & 0xFF) << 8) | (rec[5 + 2 * q] & 0xFF);
			calories[q] = ((rec[12 + 2 * q] & 0xFF) << 8) | (rec[13 + 2 * q] & 0xFF);
		}
		jobject raw = (*env)->NewObject(env, rawClass, init);
		setInt(env, rawClass, raw, "year", 2000 + (rec[0] & 0xFF));
		setInt(env, rawClass, raw, "month", rec[1] & 0xFF);
		setInt(env, rawClass, raw, "day", rec[2] & 0xFF);
		setInt(env, rawClass, raw, "hour", rec[3] & 0xFF);
		jintArray steps = (*env)->NewIntArray(env, 4);
		jintArray cals = (*env)->NewIntArray(env, 4);
		(*env)->SetIntArrayRegion(env, steps, 0, 4, step);
		(*env)->SetIntArrayRegion(env, cals, 0, 4, calories);
		(*env)->SetObjectField(env, raw, (*env)->GetFieldID(env, rawClass, "step", "[I"), steps);
		(*env)->SetObjectField(env, raw, (*env)->GetFieldID(env, rawClass, "calories", "[I"), cals);
		(*env)->SetObjectArrayElement(env, raws, r, raw);
		(*env)->DeleteLocalRef(env, raw);
		(*env)->DeleteLocalRef(env, steps);
		(*env)->DeleteLocalRef(env, cals);
	}
	return raws;
}

#define SLOTS 360
#define SLOT_MINUTES 4
#define AWAKE 0
#define LIGHT 1
#define DEEP 2

/* A slot's movement count: 0 deep sleep, 1 to 19 light sleep, 20 or more (0xFF: no data) awake. */
static int stage(jbyte slot) {
	int moves = slot & 0xFF;
	return moves == 0 ? DEEP : moves < 20 ? LIGHT : AWAKE;
}

/* The night in 360 four-minute slots from 12:00 to 12:00, from the first to the last sleeping slot. */
JNIEXPORT jobject JNICALL PARSER(getSleepParser)(JNIEnv *env, jobject self, jbyteArray buffer) {
	jclass sleepClass = (*env)->FindClass(env, "com/drariro/air/ble/Sleep");
	jobject sleep = (*env)->NewObject(env, sleepClass, (*env)->GetMethodID(env, sleepClass, "<init>", "()V"));
	jbyte slots[SLOTS];
	memset(slots, 0xFF, sizeof slots);
	jsize len = (*env)->GetArrayLength(env, buffer);
	(*env)->GetByteArrayRegion(env, buffer, 0, len < SLOTS ? len : SLOTS, slots);

	int first = -1, last = -1;
	for (int i = 0; i < SLOTS; i++) {
		if (stage(slots[i]) != AWAKE) {
			if (first < 0) {
				first = i;
			}
			last = i;
		}
	}
	if (first < 0) {
		return sleep;
	}
	int light = 0, deep = 0, wakes = 0;
	jbyte show[SLOTS * SLOT_MINUTES];
	for (int i = first; i <= last; i++) {
		int s = stage(slots[i]);
		if (s == LIGHT) {
			light += SLOT_MINUTES;
		} else if (s == DEEP) {
			deep += SLOT_MINUTES;
		} else if (stage(slots[i - 1]) != AWAKE) {
			wakes++;
		}
		memset(show + (i - first) * SLOT_MINUTES, s, SLOT_MINUTES);
	}
	int start = (12 * 60 + first * SLOT_MINUTES) % (24 * 60);
	int end = (12 * 60 + (last + 1) * SLOT_MINUTES) % (24 * 60);
	int score = (light + 2 * deep) / 6;
	score = (score > 100 ? 100 : score) - 5 * wakes;
	int shown = (last - first + 1) * SLOT_MINUTES;

	setByte(env, sleepClass, sleep, "sleepHour", start / 60);
	setByte(env, sleepClass, sleep, "sleepMin", start % 60);
	setByte(env, sleepClass, sleep, "wakeHour", end / 60);
	setByte(env, sleepClass, sleep, "wakeMin", end % 60);
	setByte(env, sleepClass, sleep, "wakeCount", wakes);
	setInt(env, sleepClass, sleep, "lightTime", light);
	setInt(env, sleepClass, sleep, "deepTime", deep);
	setInt(env, sleepClass, sleep, "sleepScore", score < 0 ? 0 : score);
	setInt(env, sleepClass, sleep, "sleepShowRawi", shown);
	(*env)->SetBooleanField(env, sleep, (*env)->GetFieldID(env, sleepClass, "isSleepValid", "Z"),
			light + deep >= 180);
	jbyteArray raw = (*env)->GetObjectField(env, sleep,
			(*env)->GetFieldID(env, sleepClass, "sleepShowRaw", "[B"));
	(*env)->SetByteArrayRegion(env, raw, 0, shown, show);
	return sleep;
}

/* CRC-16/ARC (reflected, 0xA001) over len bytes from off, continued from crc. */
JNIEXPORT jint JNICALL DFU(checkAirI)(JNIEnv *env, jobject self, jint crc, jbyteArray data, jint off, jint len) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (int i = off; i < off + len; i++) {
		crc ^= bytes[i] & 0xFF;
		for (int bit = 0; bit < 8; bit++) {
			crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return crc & 0xFFFF;
}

/* CRC-16/CCITT (0x1021, most significant bit first) over len bytes from off, continued from crc. */
JNIEXPORT jint JNICALL DFU(checkAirII)(JNIEnv *env, jobject self, jint crc, jbyteArray data, jint off, jint len) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	crc = ccitt(crc & 0xFFFF, bytes + off, len);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return crc;
}
