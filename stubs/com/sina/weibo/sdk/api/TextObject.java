// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: the text of a
// message.
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
