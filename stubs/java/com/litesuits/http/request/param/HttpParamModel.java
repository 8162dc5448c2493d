// Stand-in for lite-http's HttpParamModel: marks a class whose fields are a request's parameters.
package com.litesuits.http.request.param;

import java.io.Serializable;

public interface HttpParamModel extends Serializable {
}
