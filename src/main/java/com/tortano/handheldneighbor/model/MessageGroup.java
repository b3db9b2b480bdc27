/*
 * Plain holder grouping a title, subtitle and content with its list of unread messages.
 */
package com.tortano.handheldneighbor.model;

import java.util.ArrayList;

public class MessageGroup {

    public String groupTitle;
    public String subtitle;
    public String content;
    public ArrayList<UnreadMessage> messages;

}
