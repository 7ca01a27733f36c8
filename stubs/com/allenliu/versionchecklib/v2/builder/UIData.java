// Stand-in: CheckVersionLib's update-dialog data (the update text shown to the user).
package com.allenliu.versionchecklib.v2.builder;

public class UIData {
    private final String content;

    public UIData(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
