/* libzppjni: the natives of com.galronor.android.library.photostudio.img.Zpp (filled in by the native issue). */
#include <jni.h>
