/*
 * Describes a fresh match: its id, a match flag and the me, they and bot participants, each with
 * an id, a name and image pairs. getFakeOne builds a sample with fixed names and one shared image.
 */
package com.ixravan.heyyy.Utils.Models;

/**
 * This object represent the profile we've just matched
 */
public class ProfileMatched {
    public ProfileMatchedList profiles;
    public String _id;
    public boolean match;

    public static class ProfileMatchedList {
        public ProfileMatchedDetail me;
        public ProfileMatchedDetail they;
        public ProfileMatchedDetail bot;

        public ProfileMatchedList(ProfileMatchedDetail me,
                                  ProfileMatchedDetail they, ProfileMatchedDetail bot) {
            this.me = me;
            this.they = they;
            this.bot = bot;
        }
    }

    public static class ProfileMatchedDetail {
        public String _id;
        public String name;
        public Profile.CustomPair[] images;

        public ProfileMatchedDetail(String _id, String name,
                                    Profile.CustomPair[] images) {
            this._id = _id;
            this.name = name;
            // The array reference is stored as given, so later changes to the caller's array show
            // through here.
            this.images = images;
        }
    }

    /**
     * Both participants point to the same CustomPair instance, so editing its name through one
     * changes the other; both ids and bot are null, _id is null and match keeps its default false.
     */
    public static ProfileMatched getFakeOne() {
        ProfileMatched result = new ProfileMatched();
        Profile.CustomPair customPair = new Profile.CustomPair("ixravan.png", null);
        ProfileMatchedDetail me = new ProfileMatchedDetail(null, "Lucas", new Profile.CustomPair[]{customPair});
        ProfileMatchedDetail they = new ProfileMatchedDetail(null, "Mary", new Profile.CustomPair[]{customPair});
        result.profiles = new ProfileMatchedList(me, they, null);
        return result;
    }
}
