package sessions.config;

import w6.p_2;

public interface SessionConfigSource {

    /**
     * Default refresh for sources with nothing to reload. It does no work and returns at once.
     */
    public final class DefaultImpls {
        public static Object refresh(SessionConfigSource sessionConfigSource, y6.d_2<? super p_2> continuation) {
            return p_2.a;
        }
    }

    Boolean getSessionEnabled();

    p7.a_2 getSessionRestartTimeout();

    Double getSessionSamplingRate();

    Object refresh(y6.d_2<? super p_2> continuation);
}
