/*
 * Mirrors a place listing from Yelp: name, id, rating image URLs, review count, distance and
 * links, plus a nested Location holding address lines and a latitude/longitude Coordinate.
 */
package com.ixravan.heyyy.Utils.Models;

import java.util.Date;

/**
 * This represents a place on Yelp
 */
@SuppressWarnings("unused")
public class YelpPlace {

    public String rating_img_url_small;
    public String name;
    public Double distance;
    public String id;
    public String review_count;
    public String mobile_url;
    public String rating_img_url;
    public Location location;
    /**
     * Held as an array of string arrays rather than as CategoryBundle objects.
     */
    public String[][] categories;
    public String rating_img_url_large;
    public String image_url;

    public Date date;

    public class Location {
        public String city;
        public String postal_code;
        public String[] display_address;
        public Coordinate coordinate;
        public String[] address;
        public String state_code;

        public class Coordinate {
            public Double latitude;
            public Double longitude;
        }
    }

    public class CategoryBundle {
        public String[] content;
    }
}
