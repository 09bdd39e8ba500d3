/*
 * Holds one chat line's text and sender type, set once by the constructor and only read
 * afterwards.
 */
package com.example.administrator.vcsccandroid;

/**
 * One chat line: type 0 came from the agent, type 1 was sent by the customer.
 */
public class Msg {

    private String content;
    private int type;

    public Msg(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
