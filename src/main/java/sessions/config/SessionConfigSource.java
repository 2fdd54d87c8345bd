/*
 * Contract for a source of optional session settings. Each getter may return null, and refresh
 * defaults to DefaultImpls, which does nothing and returns Unit.
 */
package sessions.config;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.BoxedDuration;

public interface SessionConfigSource {

    public final class DefaultImpls {
        public static Object refresh(SessionConfigSource sessionConfigSource, Continuation<? super Unit> continuation) {
            return Unit.INSTANCE;
        }
    }

    Boolean getSessionEnabled();

    BoxedDuration getSessionRestartTimeout();

    Double getSessionSamplingRate();

    Object refresh(Continuation<? super Unit> continuation);
}
