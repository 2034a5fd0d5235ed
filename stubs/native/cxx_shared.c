/*
 * STAND-IN for libc++_shared.so (the Android NDK's shared C++ runtime) -- NOT the real
 * library.  The app calls System.loadLibrary("c++_shared") before loading libshnative; the
 * stand-in libshnative is plain C and needs no C++ runtime, so this library only has to
 * exist and load.  Built by stubs/native/build.sh.
 */

/* One dummy symbol, so that the shared object is not empty. */
int shnative_cxx_shared_stand_in = 1;
