/*
 * Envelope of an API reply, whose payload sits under data.
 */
package com.bralerix.plugin.kika.model.app;

public class ResultData<T> {
    public T data;
}
