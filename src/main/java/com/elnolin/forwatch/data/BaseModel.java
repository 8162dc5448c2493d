package com.elnolin.forwatch.data;

import java.io.Serializable;

/**
 * BaseModel
 **/
public abstract class BaseModel implements Serializable {

}
