/*
 * Callback through which NortaLorWebApi hands back the outcome of one POST.
 */
package com.nortalor.interfaces;

public interface NortaLorWebResult {

    //服务器返回的内容，请求失败时为 null
    void result(String res);
}
