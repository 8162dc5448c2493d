// Stand-in for lite-http's JsonBody: an object sent as its Gson JSON.
package com.litesuits.http.request.content;

import com.litesuits.http.data.Json;

public class JsonBody extends StringBody {

    public JsonBody(Object param) {
        super(Json.get().toJson(param), "application/json", "UTF-8");
    }
}
