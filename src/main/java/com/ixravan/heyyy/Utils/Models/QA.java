package com.ixravan.heyyy.Utils.Models;

/**
 * Represents a question with its possible answers
 */
public class QA {

    public String _id;
    public String question;
    public String gender;
    /**
     * Each option reuses Profile's answer type: only an _id and text.
     */
    public Profile.Answer.InnerAnswer[] answers;
}
