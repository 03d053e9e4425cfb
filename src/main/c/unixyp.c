/*
 * libunixyp: the native side of com.sun.login.unix.UnixPasswd. check() looks the user up in
 * the system password database (shadow) and compares crypt() of the password with the hash.
 */
#include <jni.h>
#include <string.h>
#include <shadow.h>
#include <crypt.h>
#include "com_sun_login_unix_UnixPasswd.h"

JNIEXPORT jboolean JNICALL
Java_com_sun_login_unix_UnixPasswd_check(JNIEnv *env, jobject self, jstring juser, jstring jpass)
{
    const char *user, *pass, *hash;
    struct spwd *sp;
    jboolean ok = JNI_FALSE;

    if (juser == NULL || jpass == NULL)
	return JNI_FALSE;
    user = (*env)->GetStringUTFChars(env, juser, NULL);
    pass = (*env)->GetStringUTFChars(env, jpass, NULL);

    sp = getspnam(user);
    if (sp != NULL && sp->sp_pwdp != NULL && sp->sp_pwdp[0] != '\0') {
	hash = crypt(pass, sp->sp_pwdp);
	ok = (hash != NULL && strcmp(hash, sp->sp_pwdp) == 0) ? JNI_TRUE : JNI_FALSE;
    }

    (*env)->ReleaseStringUTFChars(env, jpass, pass);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    return ok;
}
