package com.selreto.buddy.cm;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Runs one of the app's suspend functions to its end, as a coroutine of the app would. */
final class Coroutines {
    interface Call<T> { Object call(Continuation<? super T> c) throws Exception; }

    private Coroutines() {}

    static <T> T run(Call<T> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> {
            try {
                return call.call(c);
            } catch (Exception e) {
                throw Coroutines.<RuntimeException>rethrow(e);   // as is, as after a suspension
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E { throw (E) e; }
}
