/*
 * Holds an honor record's id, count and score as plain integers, together with three string key
 * constants.
 */
package com.cyridor.app.model;

public class PTHonor {

    /**
     * The keys are public static but not final, so any code can reassign them.
     */
    public static String KeyID = "_id";
    public static String KeyCount = "count";
    public static String KeyScore = "score";

    public PTHonor() {

    }

    /**
     * The fields are public as well as having accessors, so both routes read and write the same
     * values.
     */
    public int id;
    public int count;
    public int score;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
