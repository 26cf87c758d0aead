/*
 * Stand-in for libbarcode, the 2D scanner driver behind com.android.BarcodeJNI's native methods
 * (a device). Built by gcc in the Maven build and found through java.library.path.
 *
 * It reads the barcode the user has put "under the scanner": the file named by the Java system
 * property scanner.file (its bytes are the barcode; no property, no file or an empty file means
 * nothing is under the scanner). GetPlatform answers the number in scanner.platform (default 0;
 * 4 is the Motorola SE4500 platform). SetScannerStart on a scanner that is on starts a scan on a
 * thread of its own that looks every 20 ms, hands the first barcode it sees to
 * BarcodeJNI.ScanResults(byte[]) and ends; SetScannerStop, setScannerOff or 10 s without a
 * barcode end the scan with nothing delivered.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define POLL_MS 20
#define SCAN_TIMEOUT_MS 10000
#define MAX_CODE 4096
#define PARAM_COUNT 1024

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int powered;		/* setScannerOn / setScannerOff */
static int scanning;		/* a scan thread is looking */
static unsigned session;	/* bumped by every start and stop: an older scan thread ends */
static int io_level;		/* setScannerFlg */
static int params[PARAM_COUNT];	/* setScannerParameter */

struct scan {
	jobject target;
	jmethodID results;
	unsigned id;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

/* Copies the system property key into out ("" when unset). */
static void setting(JNIEnv *env, const char *key, char *out, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
						  "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, key);
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, name);
	out[0] = 0;
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(out, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
		(*env)->DeleteLocalRef(env, value);
	}
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, sys);
}

/* Reads the barcode under the scanner into code; returns its length, 0 when there is none. */
static int under_scanner(JNIEnv *env, unsigned char *code)
{
	char path[4096];
	FILE *file;
	int length;

	setting(env, "scanner.file", path, sizeof path);
	if (path[0] == 0 || (file = fopen(path, "rb")) == NULL)
		return 0;
	length = (int)fread(code, 1, MAX_CODE, file);
	fclose(file);
	return length;
}

static int still_scanning(unsigned id)
{
	int live;
	pthread_mutex_lock(&lock);
	live = scanning && session == id;
	pthread_mutex_unlock(&lock);
	return live;
}

static void *scan_thread(void *arg)
{
	struct scan *scan = arg;
	JNIEnv *env;
	unsigned char code[MAX_CODE];
	int waited, length, deliver;

	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	for (waited = 0; waited < SCAN_TIMEOUT_MS && still_scanning(scan->id); waited += POLL_MS) {
		length = under_scanner(env, code);
		if (length > 0) {
			pthread_mutex_lock(&lock);
			deliver = scanning && session == scan->id;
			if (deliver)
				scanning = 0;
			pthread_mutex_unlock(&lock);
			if (deliver) {
				jbyteArray data = (*env)->NewByteArray(env, length);
				(*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *)code);
				(*env)->CallVoidMethod(env, scan->target, scan->results, data);
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
				(*env)->DeleteLocalRef(env, data);
			}
			break;
		}
		usleep(POLL_MS * 1000);
	}
	pthread_mutex_lock(&lock);
	if (session == scan->id)
		scanning = 0;
	pthread_mutex_unlock(&lock);
	(*env)->DeleteGlobalRef(env, scan->target);
	free(scan);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void stop_scan(void)
{
	pthread_mutex_lock(&lock);
	scanning = 0;
	session++;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_android_BarcodeJNI_setScannerFlg(JNIEnv *env, jobject self, jint values)
{
	pthread_mutex_lock(&lock);
	io_level = values;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_android_BarcodeJNI_setScannerOn(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	powered = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_android_BarcodeJNI_setScannerOff(JNIEnv *env, jobject self)
{
	stop_scan();
	pthread_mutex_lock(&lock);
	powered = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_android_BarcodeJNI_GetPlatform(JNIEnv *env, jobject self)
{
	char value[32];
	setting(env, "scanner.platform", value, sizeof value);
	return atoi(value);
}

JNIEXPORT jint JNICALL Java_com_android_BarcodeJNI_setScannerParameter(JNIEnv *env, jobject self,
									jint id, jint value)
{
	if (id < 0 || id >= PARAM_COUNT)
		return -1;
	pthread_mutex_lock(&lock);
	params[id] = value;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Sends bytes to the scanner: all of them are taken while it is on, none (-1) while it is off. */
JNIEXPORT jint JNICALL Java_com_android_BarcodeJNI_write(JNIEnv *env, jobject self, jbyteArray data)
{
	int on;
	pthread_mutex_lock(&lock);
	on = powered;
	pthread_mutex_unlock(&lock);
	if (!on || data == NULL)
		return -1;
	return (*env)->GetArrayLength(env, data);
}

JNIEXPORT void JNICALL Java_com_android_BarcodeJNI_SetScannerStart(JNIEnv *env, jobject self)
{
	struct scan *scan;
	pthread_t thread;
	pthread_attr_t attr;
	jclass cls;

	pthread_mutex_lock(&lock);
	if (!powered || scanning) {
		pthread_mutex_unlock(&lock);
		return;
	}
	scanning = 1;
	session++;
	scan = malloc(sizeof *scan);
	scan->id = session;
	pthread_mutex_unlock(&lock);

	cls = (*env)->GetObjectClass(env, self);
	scan->results = (*env)->GetMethodID(env, cls, "ScanResults", "([B)V");
	(*env)->DeleteLocalRef(env, cls);
	scan->target = (*env)->NewGlobalRef(env, self);
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&thread, &attr, scan_thread, scan) != 0) {
		(*env)->DeleteGlobalRef(env, scan->target);
		free(scan);
		stop_scan();
	}
	pthread_attr_destroy(&attr);
}

JNIEXPORT void JNICALL Java_com_android_BarcodeJNI_SetScannerStop(JNIEnv *env, jobject self)
{
	stop_scan();
}
