package com.ixravan.heyyy.Utils.Models;

import java.sql.Date;

/**
 * Object holding all necessary stuff to represent a Conversation with message
 */
// This is a JSON representation of a Conversation Object
public class Conversations {

    // The profiles taking part in the conversation
    public Profiles profiles;
    // This is the list of all JSON messages that are in a conversation
    public Messages[] messages;
    /**
     * Boxed Booleans, so each of these three can be null when unset; read below is primitive and
     * starts false.
     */
    public Boolean accepted;
    public Date updated_at;
    public Boolean can_ask;
    //Tells whether I need to reply
    public Boolean haveToReply;

    public boolean read;

    public static class Messages {
        public Date date;
        public String message;
        public String sender;
        /**
         * Both flags start false, so a message built locally counts as sent until one is set.
         */
        public boolean transmissionFailed = false;
        public boolean sending = false;
    }

    public class Profiles {
        public ConversationProfile me;
        public ConversationProfile they;
        public ConversationProfile bot;

        public class ConversationProfile {
            public String _id;
            public String name;
            public boolean bot;
            public Profile.CustomPair[] images;
        }
    }
}
