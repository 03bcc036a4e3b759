/*
 * Receiver for state notifications and extra report text, registered through Themis.setCallback.
 */
package com.tds.themis;

public interface ThemisCallBack
{
    void onHandleThemisState(int td, String object);

    String getExceptionMessage();

    String getExtraMessage();

    String getExtraMessageEx(String paramStr);
}
