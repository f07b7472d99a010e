/*
 * Stand-in for the game engine libepnew.so, which can't be had here. It exports only what the
 * app calls, EpActivity.nativeText, and prints each string it receives through Java's System.out
 * as one line "nativeText: ...", with every backspace shown as \b.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_ixvira_client_EpActivity_nativeText(JNIEnv *env, jclass type, jstring bytes) {
    jsize length = (*env)->GetStringLength(env, bytes);
    const jchar *text = (*env)->GetStringChars(env, bytes, NULL);
    const char *label = "nativeText: ";
    jchar *line = malloc(sizeof(jchar) * (12 + 2 * length));
    jsize count = 0;
    while (*label) line[count++] = *label++;
    for (jsize index = 0; index < length; index++) {
        if (text[index] == '\b') {
            line[count++] = '\\';
            line[count++] = 'b';
        } else {
            line[count++] = text[index];
        }
    }
    (*env)->ReleaseStringChars(env, bytes, text);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring printed = (*env)->NewString(env, line, count);
    free(line);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), printed);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "flush", "()V"));
}
