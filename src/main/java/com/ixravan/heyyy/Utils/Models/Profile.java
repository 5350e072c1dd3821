/*
 * Holds a user profile as public fields: identity, interest, age with an age filter range, social
 * handles, last-seen and distance-filter values. CustomPair joins a name with an fb_id and is
 * reused for course, school, location, images and languages, while Answer nests a chosen answer
 * and its question. The static helpers turn an array of pairs into a parallel array of one of its
 * two fields.
 */
package com.ixravan.heyyy.Utils.Models;

// This object is a profile
public class Profile {

    public String _id;
    public String interested;
    public String name;

    public Integer age;
    public Integer age_filter_min;
    public Integer age_filter_max;

    public CustomPair course;
    public CustomPair school;
    public CustomPair location;
    public CustomPair[] images;
    public CustomPair[] languages;
    public Answer[] answers;

    public String snapchat;
    public String instagram;
    public String twitter;
    public String facebook;

    public Integer last_seen;
    public String[] fb_events;
    public Integer distance_filter;


    //***************************************************************
    // Inner classes
    //***************************************************************
    public static class CustomPair {
        public String name;
        public String fb_id;

        public CustomPair(String name, String fb_id) {
            this.name = name;
            this.fb_id = fb_id;
        }
    }

    /**
     * Answer and its nested classes are non-static inner classes, so building one with new needs
     * an enclosing Profile instance.
     */
    public class Answer {
        public String _id;
        public String custom_answer;
        public InnerAnswer answer;
        public Question question;

        public class InnerAnswer {
            public String _id;
            public String answer;
        }

        public class Question {
            public String _id;
            public String question;
            public String gender;
            public String[] answers;
        }
    }


    //***************************************************************
    // Extract single fields from pair arrays
    //***************************************************************
    public static String[] extractName(CustomPair[] origin) {
        // The result has the same length and order as origin, so two pairs give two names at
        // indexes 0 and 1; a null array or element throws NullPointerException.
        String[] result = new String[origin.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = origin[i].name;
        }
        return result;
    }

    public static String[] extractFbId(CustomPair[] origin) {
        // Works like extractName but copies fb_id, so a pair without fb_id yields null at that
        // index.
        String[] result = new String[origin.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = origin[i].fb_id;
        }
        return result;
    }

}
