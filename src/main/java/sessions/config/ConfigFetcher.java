package sessions.config;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import java.util.Map;

import org.json.JSONObject;

/**
 * onSuccess receives the parsed JSON object and onError a message string.
 */
public interface ConfigFetcher {
    Object fetch(Map<String, String> requestParameters, Function2<? super JSONObject, ? super Continuation<? super Unit>, ? extends Object> onSuccess,
            Function2<? super String, ? super Continuation<? super Unit>, ? extends Object> onError, Continuation<? super Unit> continuation);
}
