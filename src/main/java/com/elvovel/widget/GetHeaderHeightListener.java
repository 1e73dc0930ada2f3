package com.elvovel.widget;

/**
 * Interface used to know whether the header contains a chat layout.
 */
public interface GetHeaderHeightListener {

    /**
     * This method is used to retrieve if header has chat layout.
     * @return if header has chat layout.
     */
    boolean headerHasChatLayout();
}
