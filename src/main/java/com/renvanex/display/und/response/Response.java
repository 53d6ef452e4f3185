package com.renvanex.display.und.response;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.xutils.http.annotation.HttpResponse;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

/**
 * The ad server's answer: a result code (0 for success), a message and the data of the type
 * argument, parsed from the JSON body by JsonResponseParser.
 */
@HttpResponse(parser = Response.JsonResponseParser.class)
public class Response<T> {

    public int code;
    public String msg;
    public T data;

    public static final class JsonResponseParser implements ResponseParser<String> {

        @Override
        public void beforeRequest(UriRequest request) {
        }

        @Override
        public void afterRequest(UriRequest request) {
        }

        @Override
        public Object parse(Type resultType, Class<?> resultClass, String result) {
            return new Gson().fromJson(result, resultType);
        }
    }
}
