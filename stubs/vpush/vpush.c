/*
 * Stand-in for the vendor's native library "vpush", the client of the remote-app server; neither the
 * library nor the server can be had here. It has only the JNI functions that the app calls and plays
 * the server from the folder that the environment variable VPUSH_SERVER_DIR names:
 *   password          the certificate password that the server accepts (first line)
 *   resources.xml     the resource list that getRes returns (GB2312)
 *   balance/<resId>   the load-balance list of one resource
 *   icons/<name>      the icon files
 *   register          present: a device must be registered before it gets the list
 *   devices           the registered devices, "androidId userId model" a line (written here)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char lastDevice[256];	/* the device that last asked for the list */

static void serverPath(char *out, size_t size, const char *name)
{
	const char *dir = getenv("VPUSH_SERVER_DIR");
	snprintf(out, size, "%s/%s", dir ? dir : ".", name);
}

/* The whole file, or NULL; *len gets its size. */
static char *readServerFile(const char *name, long *len)
{
	char path[4096];
	serverPath(path, sizeof path, name);
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	rewind(f);
	char *data = malloc(*len + 1);
	*len = (long) fread(data, 1, *len, f);
	data[*len] = 0;
	fclose(f);
	return data;
}

/* A Java string as UTF-8; null gives "". Freed with free(). */
static char *chars(JNIEnv *env, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *copy = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static jbyteArray bytes(JNIEnv *env, const char *data, long len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

static jobject retObj(JNIEnv *env, int code, const char *str, long len, const char *error)
{
	jclass c = (*env)->FindClass(env, "com/ec/avirtualapp/model/JniRetObj");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "retCode", "I"), code);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "retStr", "[B"), bytes(env, str ? str : "", str ? len : 0));
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "retError", "[B"), bytes(env, error, strlen(error)));
	return o;
}

JNIEXPORT jobject JNICALL Java_com_ec_avirtualapp_controller_LoginActivity_loginWithCertificate(JNIEnv *env,
		jobject thiz, jstring cetPath, jstring password, jstring serverIp, jint serverPort, jint isVpn)
{
	char *cert = chars(env, cetPath), *given = chars(env, password);
	long len;
	char *kept = readServerFile("password", &len);
	FILE *f = fopen(cert, "rb");
	jobject ret;
	if (!kept)
		ret = retObj(env, 0, NULL, 0, "无法连接服务器");
	else if (!f)
		ret = retObj(env, 2, NULL, 0, "证书文件不存在");
	else {
		kept[strcspn(kept, "\r\n")] = 0;
		ret = strcmp(kept, given) == 0 ? retObj(env, 1, NULL, 0, "") : retObj(env, 2, NULL, 0, "证书密码错误");
	}
	if (f)
		fclose(f);
	free(kept);
	free(cert);
	free(given);
	return ret;
}

static int registered(const char *device)
{
	long len;
	char *devices = readServerFile("devices", &len), line[300];
	snprintf(line, sizeof line, "\n%s ", device);
	int found = devices && (strncmp(devices, line + 1, strlen(line + 1)) == 0 || strstr(devices, line));
	free(devices);
	return found;
}

JNIEXPORT jobject JNICALL Java_com_ec_avirtualapp_controller_LoginActivity_getRes(JNIEnv *env, jobject thiz,
		jstring androidId)
{
	char *device = chars(env, androidId);
	snprintf(lastDevice, sizeof lastDevice, "%s", device);
	long len;
	char *ask = readServerFile("register", &len);
	int mustRegister = ask && !registered(device);
	free(ask);
	free(device);
	if (mustRegister)
		return retObj(env, 3, NULL, 0, "device not registered");
	char *list = readServerFile("resources.xml", &len);
	jobject ret = list ? retObj(env, 1, list, len, "") : retObj(env, 2, NULL, 0, "no resource list on the server");
	free(list);
	return ret;
}

JNIEXPORT jobject JNICALL Java_com_ec_avirtualapp_controller_LoginActivity_getBalanceIp(JNIEnv *env, jobject thiz,
		jstring resId)
{
	char *id = chars(env, resId), name[512];
	snprintf(name, sizeof name, "balance/%s", id);
	long len;
	char *list = readServerFile(name, &len);
	jobject ret = retObj(env, list ? 1 : 0, list, len, "");
	free(list);
	free(id);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_ec_avirtualapp_controller_LoginActivity_getVirtualAppImg(JNIEnv *env,
		jobject thiz, jstring appImgName)
{
	char *icon = chars(env, appImgName), name[512];
	snprintf(name, sizeof name, "icons/%s", icon);
	long len = 0;
	char *data = *icon ? readServerFile(name, &len) : NULL;
	jbyteArray ret = bytes(env, data, data ? len : 0);
	free(data);
	free(icon);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_ttxc_platform_activity_DeviceRegActivity_deviceRegister(JNIEnv *env, jclass clazz,
		jstring userId, jstring modelName, jstring macAddress, jstring fixedAddr, jstring regCode, jint switchCpuId,
		jint maxLength)
{
	char *user = chars(env, userId), *model = chars(env, modelName), path[4096];
	int ok = *user != 0;
	serverPath(path, sizeof path, "devices");
	FILE *f = ok ? fopen(path, "a") : NULL;
	ok = f != NULL;
	if (f) {
		fprintf(f, "%s %s %s\n", lastDevice, user, model);
		fclose(f);
	}
	free(user);
	free(model);
	return ok;
}

/* Logs the session off: the RDP library disconnects it, and the session screen closes. */
JNIEXPORT void JNICALL Java_com_ec_avirtualapp_controller_VpassSessionActivity_logout(JNIEnv *env, jobject thiz,
		jint instance)
{
	jclass rdp = (*env)->FindClass(env, "com/freerdp/freerdpcore/services/LibFreeRDP");
	(*env)->CallStaticVoidMethod(env, rdp, (*env)->GetStaticMethodID(env, rdp, "disconnect", "(I)V"), instance);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "finish", "()V"));
}
