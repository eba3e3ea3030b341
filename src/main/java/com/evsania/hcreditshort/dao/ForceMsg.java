/*
 * Stores a forced prompt's title, content and promptrate integer through the three-argument
 * constructor; the empty one serves Sugar when loading.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 强制提示消息
 */
public class ForceMsg extends SugarRecord {

    public String content;
    public int promptrate;
    public String title;

    public ForceMsg() {
    }

    public ForceMsg(String content, int promptRate, String title) {
        this.content = content;
        this.promptrate = promptRate;
        this.title = title;
    }
}
