package com.cytevo.framework.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the about-us screen shows: the name line, the credits and the change log. Each credit is
 * "text|extra": extra "bold" makes a header, an http(s) link makes the text open it, and the
 * texts MARGIN and SMALL_MARGIN are spacers.
 */
public class AboutUsConfig implements Serializable {

    private final String name;
    private final String[] memberList;
    private final ArrayList<String> logList;

    public AboutUsConfig(String name, String[] memberList, ArrayList<String> logList) {
        this.name = name;
        this.memberList = memberList;
        this.logList = logList;
    }

    public String getName() {
        return name;
    }

    public String[] getMemberList() {
        return memberList;
    }

    public ArrayList<String> getLogList() {
        return logList;
    }
}
