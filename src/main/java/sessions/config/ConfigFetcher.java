package sessions.config;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import java.util.Map;

import org.json.JSONObject;

/**
 * onSuccess receives the parsed JSON object and onError a message string. url holds the request
 * parameters.
 */
public interface ConfigFetcher {
    Object fetch(Map<String, String> url, Function2<? super JSONObject, ? super Continuation<? super Unit>, ? extends Object> onSuccess,
            Function2<? super String, ? super Continuation<? super Unit>, ? extends Object> onError, Continuation<? super Unit> arg);
}
