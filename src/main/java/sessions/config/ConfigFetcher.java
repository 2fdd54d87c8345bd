package sessions.config;

import g7.p_2;

import java.util.Map;

import org.json.JSONObject;

/**
 * onSuccess receives the parsed JSON object and onError a message string. url holds the request
 * parameters.
 */
public interface ConfigFetcher {
    Object fetch(Map<String, String> url, p_2<? super JSONObject, ? super y6.d_2<? super w6.p_2>, ? extends Object> onSuccess,
            p_2<? super String, ? super y6.d_2<? super w6.p_2>, ? extends Object> onError, y6.d_2<? super w6.p_2> arg);
}
